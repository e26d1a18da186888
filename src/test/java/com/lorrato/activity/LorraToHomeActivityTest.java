package com.lorrato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrato.Feed;
import com.lorrato.R;
import com.lorrato.stub.FeedServer;
import com.quavilio.commons.HttpRobolectricRunner;
import com.quavilio.commons.MainLooper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(HttpRobolectricRunner.class)
public class LorraToHomeActivityTest {

	public static final String LIVE = "http://shoutcast.barcelonatv.stream.flumotion.com/barcelonatv/live.mp3.m3u";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FeedServer server;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 100));
		server = Feed.serve(folder.getRoot(), null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void startsWithThePlayerAndTheHomeFeed() throws Exception {
		final LorraToHomeActivity activity = Robolectric.buildActivity(LorraToHomeActivity.class).setup().get();
		TextView loading = (TextView) activity.findViewById(R.id.player_loading);
		assertEquals(activity.getString(R.string.connecting_label), loading.getText().toString());
		assertEquals(View.VISIBLE, loading.getVisibility());

		final ListView recents = (ListView) activity.findViewById(R.id.programs_list);
		MainLooper.idleUntil(() -> recents.getAdapter().getCount() == 2);
		final LinearLayout featured = (LinearLayout) activity.findViewById(R.id.featured_items_container);
		assertEquals(2, featured.getChildCount());
		MainLooper.idleUntil(() -> ((ImageView) featured.getChildAt(1)).getDrawable() != null);

		assertEquals("Live: Afternoon magazine", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
		assertEquals("Next up: Night music", ((TextView) activity.findViewById(R.id.player_nextup)).getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.INVISIBLE, loading.getVisibility());
		assertTrue(activity.findViewById(R.id.play_btn).isSelected());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(0));
	}

}
