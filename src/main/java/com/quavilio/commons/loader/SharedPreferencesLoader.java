/*
 * Loads the app's default SharedPreferences through DataLoader and loads again whenever a
 * preference changes. getData registers this loader as a change listener. Each change calls
 * onContentChanged, which forces a load while the loader is started, or else marks the content for
 * the next onStartLoading. onReset removes the listener. persist saves an editor without blocking
 * the caller, by apply on newer platforms or commit on a new thread on older ones.
 */
package com.quavilio.commons.loader;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedPreferencesLoader extends DataLoader<SharedPreferences>
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final Logger        LOG = LoggerFactory.getLogger(SharedPreferencesLoader.class);

	/**
	 * @param activity
	 */
	public SharedPreferencesLoader(FragmentActivity activity) {
		super(activity);
	}

	/* (non-Javadoc)
	 * @see com.quavilio.commons.loader.DataLoader#getData()
	 */
	@Override
	protected SharedPreferences getData() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		return sharedPreferences;
	}

	@Override
	protected void onReset() {
		super.onReset();

		// A reset loader no longer hears of changes.
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	public void persist(final SharedPreferences.Editor editor) {
		LOG.debug("persist");

		// apply exists from Gingerbread on; before that only the blocking commit exists, so it
		// runs on its own thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			new Thread() {
				@Override
				public void run() {
					editor.commit();
				}
			}.start();
		}
	}

	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		LOG.debug("onSharedPreferenceChanged");

		onContentChanged();
	}

}
