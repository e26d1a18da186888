/*
 * Loads one PNG from LocalServer through ImageFetcher with a memory cache, checks the decoded
 * size, then loads the same URL again without a second request.
 */
package com.quavilio.commons.image;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.quavilio.commons.HttpRobolectricRunner;
import com.quavilio.commons.LocalServer;
import com.quavilio.commons.MainLooper;
import com.quavilio.commons.cache.ImageCache;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpRobolectricRunner.class)
public class ImageFetcherTest {

	@Test
	public void loadsAnImageAtSizeThroughTheMemoryCache() throws Exception {
		LocalServer server = new LocalServer();
		try (InputStream in = getClass().getResourceAsStream("/feed/img/1.png")) {
			server.body = in.readAllBytes();
		}
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Asks for 100 x 30; the 320 x 96 image is halved while the result stays at least that
		// large: 160 x 48 still is, 80 x 24 would not be.
		ImageFetcher fetcher = new ImageFetcher(activity, 100, 30);
		fetcher.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams(activity, "img"));
		List<BitmapDrawable> told = new ArrayList<>();
		fetcher.setOnImageLoadedListener((view, value) -> told.add(value));
		ImageView view = new ImageView(activity);
		fetcher.loadImage(server.url(), view);
		MainLooper.idleUntil(() -> told.size() == 1);
		assertEquals(160, told.get(0).getBitmap().getWidth());
		assertEquals(48, told.get(0).getBitmap().getHeight());

		fetcher.setOnImageLoadedListener(null);
		fetcher.loadImage(server.url(), view);
		// The cached drawable is set straight away on the second load, and the server saw a single
		// request.
		assertSame(told.get(0), view.getDrawable());
		assertEquals(1, server.hits);
		server.stop();
	}

}
