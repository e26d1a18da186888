/*
 * Checks that a preferences loader hands back the app's default SharedPreferences instance and
 * that saving an edit through the loader makes it run its background load again.
 */
package com.quavilio.commons.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.quavilio.commons.HttpRobolectricRunner;
import com.quavilio.commons.LocalServer;
import com.quavilio.commons.MainLooper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpRobolectricRunner.class)
public class SharedPreferencesLoaderTest {

	@Test
	public void deliversPreferencesAndLoadsAgainWhenPersisted() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		AtomicInteger loads = new AtomicInteger();
		// Counts each background load, so the test can tell the first load from the reload.
		SharedPreferencesLoader loader = new SharedPreferencesLoader(activity) {
			@Override
			public void postLoadInBackground(SharedPreferences prefs) {
				loads.incrementAndGet();
			}
		};
		SharedPreferences prefs = LocalServer.load(activity, loader);
		assertSame(PreferenceManager.getDefaultSharedPreferences(activity), prefs);
		loader.persist(prefs.edit().putString("k", "v"));
		// Waits for a count of 2: the first load plus the reload set off by persist.
		MainLooper.idleUntil(() -> loads.get() == 2);
		assertEquals("v", prefs.getString("k", null));
	}

}
