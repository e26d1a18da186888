/*
 * Drives the home screen under Robolectric against the feed served from a temporary folder, with
 * the shadow media player given each stream's duration and preparation delay. Most tests call
 * start, which builds the activity and waits for the feed, then prepare to let the player finish
 * preparing. Assertions read views, the shadow player, notifications, the Wi-Fi lock count and
 * started intents to follow live play, podcast play, the menu screens and the feed error dialog.
 */
package com.lorrato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrato.Feed;
import com.lorrato.R;
import com.lorrato.stub.FeedServer;
import com.lorrato.utils.NavigationUtils;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(HttpRobolectricRunner.class)
public class LorraToHomeActivityTest {

	public static final String LIVE = "http://shoutcast.barcelonatv.stream.flumotion.com/barcelonatv/live.mp3.m3u";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FeedServer server;

	private LorraToHomeActivity activity;

	@Before
	public void setUp() throws Exception {
		// Each MediaInfo gives duration and preparation delay in milliseconds: the live stream
		// lasts an hour, the recent 30 minutes, and both finish preparing 100 ms after they start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Feed.RECENT_STREAM), new ShadowMediaPlayer.MediaInfo(1800000, 100));
		server = Feed.serve(folder.getRoot(), null);
	}

	@After
	public void tearDown() {
		// failedFeedShowsErrorDialogWhoseRetryLoadsAgain stops the server itself and clears this
		// field, so tearDown has to skip it.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Starts the activity as the launcher does and waits for the feed.
	 */
	public static LorraToHomeActivity start(Intent intent) throws Exception {
		// setup runs the activity through create, start and resume; the feed arrives from a
		// background load, so the looper is idled until both recents are in the list.
		// LorraToAlarmTest reuses this.
		final LorraToHomeActivity activity = Robolectric.buildActivity(LorraToHomeActivity.class, intent).setup().get();
		MainLooper.idleUntil(() -> ((ListView) activity.findViewById(R.id.programs_list)).getAdapter().getCount() == 2);
		return activity;
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	private void prepare() {
		// 100 ms matches the preparation delay registered in setUp, so afterwards the shadow
		// players have prepared and the activity has reacted to it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private boolean notified() {
		// True while any notification is posted; the tests expect one while a stream plays and
		// none after a pause or the end of a podcast.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0;
	}

	@Test
	public void startsConnectingThenPlaysLiveWithTheHomeFeed() throws Exception {
		final ShadowMediaPlayer[] player = { null };
		// Keeps the shadow of the player the activity creates, so its state can still be checked
		// after the activity is destroyed.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		ActivityController<LorraToHomeActivity> controller = Robolectric.buildActivity(LorraToHomeActivity.class).setup();
		activity = controller.get();
		assertEquals("Connecting…", text(R.id.player_loading).getText().toString());
		assertEquals(View.VISIBLE, text(R.id.player_loading).getVisibility());

		final ListView recents = (ListView) activity.findViewById(R.id.programs_list);
		MainLooper.idleUntil(() -> recents.getAdapter().getCount() == 2);
		View row = recents.getAdapter().getView(0, null, recents);
		assertEquals("01.12.2026", ((TextView) row.findViewById(R.id.recent_date)).getText().toString());
		assertEquals("Morning show", ((TextView) row.findViewById(R.id.recent_title)).getText().toString());
		// From the feed's schedule: Afternoon magazine spans the current time and Night music
		// starts an hour later, so they fill the live and next-up lines.
		assertEquals("Live: Afternoon magazine", text(R.id.player_title).getText().toString());
		assertEquals("Next up: Night music", text(R.id.player_nextup).getText().toString());

		final LinearLayout featured = (LinearLayout) activity.findViewById(R.id.featured_items_container);
		assertEquals(2, featured.getChildCount());
		// Featured images load in the background, so the test waits until the second one has a
		// drawable.
		MainLooper.idleUntil(() -> ((ImageView) featured.getChildAt(1)).getDrawable() != null);
		// Decoded at the thumbnail's size (140 x 42 here): the 320 x 96 image is halved once
		assertEquals(160, ((BitmapDrawable) ((ImageView) featured.getChildAt(1)).getDrawable()).getBitmap().getWidth());
		featured.getChildAt(0).performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://radio.example/one", link.getDataString());

		prepare();
		assertEquals(View.INVISIBLE, text(R.id.player_loading).getVisibility());
		assertTrue(activity.findViewById(R.id.play_btn).isSelected());
		assertTrue(notified());

		// The program now on is read again every 2 minutes
		text(R.id.player_title).setText("");
		// The title was blanked first, so seeing it again after two minutes shows the refresh
		// rewrote it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals("Live: Afternoon magazine", text(R.id.player_title).getText().toString());

		// Closing the screen releases the player and ends the refresh
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		// Duration.ZERO means the main looper has nothing left scheduled, so the refresh was not
		// posted again after destroy.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void playButtonPausesAndPlaysTheLiveStream() throws Exception {
		activity = start(null);
		prepare();
		View play = activity.findViewById(R.id.play_btn);
		AnimationDrawable antenna = (AnimationDrawable) activity.findViewById(R.id.player_antenna).getBackground();
		assertTrue(antenna.isRunning());
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// Playing holds one Wi-Fi lock, which the pause below releases.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());

		play.performClick();
		assertFalse(play.isSelected());
		assertFalse(antenna.isRunning());
		assertFalse(notified());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());

		play.performClick();
		assertTrue(play.isSelected());
		assertTrue(antenna.isRunning());
		assertTrue(notified());
	}

	@Test
	public void recentPlaysAsPodcastUntilLive() throws Exception {
		activity = start(null);
		// Tapped while the live stream is still connecting
		ListView recents = (ListView) activity.findViewById(R.id.programs_list);
		// A null view is enough for performItemClick; position 0 is the first recent, which takes
		// over from live playback even before the live stream has prepared.
		recents.performItemClick(null, 0, 0);
		assertEquals("Loading…", text(R.id.player_loading).getText().toString());
		assertEquals("Morning show", text(R.id.player_title).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.live_btn).getVisibility());
		assertEquals(View.GONE, text(R.id.player_nextup).getVisibility());
		SeekBar seekbar = (SeekBar) activity.findViewById(R.id.player_seekbar);
		assertEquals(View.VISIBLE, seekbar.getVisibility());

		prepare();
		// The seek bar's maximum is the 1800000 ms duration registered for the recent in setUp.
		assertEquals(1800000, seekbar.getMax());
		// A step of the seek bar by the user seeks the podcast there
		seekbar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Unless set otherwise, the seek bar's key step is a twentieth of its maximum: 1800000 /
		// 20 = 90000, so one right press moves the podcast to at least 90000 ms.
		assertTrue(seekbar.getProgress() >= 90000);
		// Played to its end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		// 30 minutes of looper time reach the podcast's end, which leaves the play button
		// unselected and the notification removed.
		assertFalse(activity.findViewById(R.id.play_btn).isSelected());
		assertFalse(notified());

		// The live button swaps back to the live stream, hiding the seek bar and itself, and play
		// resumes once the stream prepares.
		activity.findViewById(R.id.live_btn).performClick();
		assertEquals("Live", text(R.id.player_title).getText().toString());
		assertEquals(View.GONE, seekbar.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.live_btn).getVisibility());
		prepare();
		assertTrue(activity.findViewById(R.id.play_btn).isSelected());
	}

	@Test
	public void menuOpensTheAppsScreenAndBackReturnsHome() throws Exception {
		activity = start(null);
		// The apps screen replaces the home content in content_container, so the programs list is
		// out of the view tree until back is pressed.
		shadowOf(activity).clickMenuItem(R.id.action_apps);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.content_container);
		assertEquals("More apps from the station.", ((TextView) content.getChildAt(0)).getText().toString());
		assertNull(activity.findViewById(R.id.programs_list));

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.programs_list));
	}

	@Test
	public void failedFeedShowsErrorDialogWhoseRetryLoadsAgain() throws Exception {
		// With the server gone the feed load fails and an Error dialog appears; its positive
		// button retries, which fails again and shows a new dialog, and the negative button closes
		// that one.
		server.stop();
		server = null;
		activity = Robolectric.buildActivity(LorraToHomeActivity.class).setup().get();
		MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(first).getTitle().toString());

		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(second.isShowing());
	}

	@Test
	public void loadHomeViewOpensTheHomeActivity() throws Exception {
		activity = start(null);
		// loadHomeView starts the home activity for a result even when called from the home
		// activity itself.
		NavigationUtils.getInstance().loadHomeView(activity);
		assertEquals(LorraToHomeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

}
