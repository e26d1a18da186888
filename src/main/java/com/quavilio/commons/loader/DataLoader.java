package com.quavilio.commons.loader;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;

import com.quavilio.commons.util.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <T>
 */
public abstract class DataLoader<T> extends AsyncTaskLoader<T> {

	/**
	 * Subclasses supply getData. A load runs preLoadInBackground, then getData only if that
	 * returned null, then postLoadInBackground.
	 */
	private static final Logger         LOG        = LoggerFactory.getLogger(DataLoader.class);

	protected FragmentActivity          activity;
	protected T                         data;
	protected ErrorMessage              errorMessage;

	private final InterestingConfigChanges mLastConfig         = new InterestingConfigChanges();

	public static class ErrorMessage {

		public static final int ERROR = 1000;
		public static final int TIMEOUT = 1100;
		public static final int CONNECTION = 1200;

		public static final String NETWORK_NOT_AVAILABLE = "Network is not available";

		private int    code;
		private String message;

		/**
		 * @param code
		 * @param message
		 */
		public ErrorMessage(int code, String message) {
			super();
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		/**
		 * @param code
		 */
		public void setCode(int code) {
			this.code = code;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * @param message
		 */
		public void setMessage(String message) {
			this.message = message;
		}

		public String getMessageKey() {
			String key = "error_key";

			switch (code) {
				case ERROR:
					key = "error_key";
					break;
				case TIMEOUT:
					key = "error_timeout_key";
					break;
				case CONNECTION:
					key = "error_connection_key";
					break;
			}

			return key;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return code + " - " + message;
		}

	}

	/**
	 * Helper for determining if the configuration has changed in an interesting way so we need
	 * to reload the data.
	 */
	private static class InterestingConfigChanges {
		final Configuration mLastConfiguration = new Configuration();
		int                 mLastDensity;
		boolean             mLastNetworkState;

		boolean applyNewConfig(Context context) {
			final boolean currentNetworkState = NetworkUtils.isNetworkAvailable(context);
			final int configChanges = mLastConfiguration.updateFrom(context.getResources().getConfiguration());
			// Fields start at density 0 and network false, so the first call normally reports a
			// change and triggers a load.
			final boolean densityChanged = (mLastDensity != context.getResources().getDisplayMetrics().densityDpi);
			final boolean networkStatusChanged = (mLastNetworkState != currentNetworkState);

			// Only density, network availability, locale, UI mode and screen layout count. Other
			// configuration changes do not force a reload.
			if (densityChanged || networkStatusChanged
					|| (configChanges & (ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_UI_MODE
							| ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
				// Stored only when a change is reported. mLastConfiguration is already updated by
				// updateFrom above either way.
				mLastNetworkState = currentNetworkState;
				mLastDensity = context.getResources().getDisplayMetrics().densityDpi;

				if (densityChanged) {
					LOG.debug("configuration of density has changed");
				} else if (networkStatusChanged) {
					LOG.debug("configuration of network has changed");
				} else {
					LOG.debug("configuration has changed");
				}

				return true;
			}

			return false;
		}
	}

	/**
	 * @param activity
	 */
	public DataLoader(FragmentActivity activity) {
		super(activity);

		this.activity = activity;
	}

	@Override
	protected void onStartLoading() {
		LOG.debug(" " + getId());

		// A held result is delivered without checking configuration changes.
		if (data != null) {
			LOG.debug("deliver data now!");

			// If we currently have a result available, deliver it immediately.
			deliverResult(data);
		} else {
			boolean configChange = mLastConfig.applyNewConfig(getContext());

			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			if (takeContentChanged() || data == null || configChange) {
				LOG.debug("forceLoad");

				forceLoad();
			}
		}
	}

	/**
	 * This method trying to load data before starting background thread loader.
	 */
	public T preLoadInBackground() {
		LOG.debug(" " + getId());

		return data;
	}

	@Override
	public T loadInBackground() {
		LOG.debug(" " + getId());

		T data = preLoadInBackground();

		if (data == null) {
			data = getData();
			if (data != null) {
				LOG.debug("data was downloaded!");
			}
		}

		// Called even when data is null, so overrides must handle null.
		postLoadInBackground(data);

		return data;
	}

	/**
	 * @param newData
	 */
	public void postLoadInBackground(T newData) {
		LOG.debug(" " + getId());
	}

	@Override
	public void deliverResult(T newData) {
		LOG.debug(" " + getId());

		if (isReset()) {
			// An async query came in while the loader is stopped, we
			// need to release resources of the queried data
			LOG.debug("isReset");

			if (newData != null) {
				onReleaseResources(newData);
			}
			return;
		}

		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		T oldData = this.data;
		this.data = newData;

		if (isStarted()) {
			LOG.debug("isStarted");
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			super.deliverResult(newData);
		}

		// Invalidate the old data as we don't need it any more.
		if ((oldData != null) && (oldData != newData)) {
			onReleaseResources(oldData);
		}
	}

	@Override
	protected void onStopLoading() {
		LOG.debug(" " + getId());

		// The Loader is in a stopped state, so we should attempt to cancel the
		// current load (if there is one).
		cancelLoad();
	}

	public void onCanceled(T data) {
		LOG.debug(" " + getId());

		// Receives the result of a canceled load, which is never delivered.
		super.onCanceled(data);

		// The load has been canceled, so we should release the resources
		// associated with 'data'.
		onReleaseResources(data);
	}

	@Override
	protected void onReset() {
		LOG.debug(" " + getId());

		super.onReset();

		// Ensure the loader has been stopped.
		onStopLoading();

		// At this point we can release the resources associated with 'data' if needed.
		if (this.data != null) {
			onReleaseResources(this.data);
			// Cleared so the next start begins a fresh load.
			this.data = null;
		}
	}

	/**
	 * Helper function to take care of releasing resources associated with an actively loaded data set.
	 * 
	 * @param data
	 */
	protected void onReleaseResources(T data) {
		LOG.debug(" " + getId());

		/*
		 * For a simple List<> there is nothing to do. For something like a Cursor, we
		 * would close it in this method. All resources associated with the Loader
		 * should be released here.
		 */

	}

	/**
	 * Receives a progress update.
	 * 
	 * @param progress
	 *      The current progress.
	 */
	public void publishProgress(float progress) {
		// do nothing
	}

	public ErrorMessage getErrorMessage() {
		return errorMessage;
	}

	public FragmentActivity getActivity() {
		return activity;
	}

	/**
	 * Download data.
	 */
	protected abstract T getData();

}
