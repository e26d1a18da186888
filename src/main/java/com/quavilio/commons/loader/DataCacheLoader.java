package com.quavilio.commons.loader;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;

import com.quavilio.commons.cache.DataCache;
import com.quavilio.commons.cache.task.CacheAsyncTask;

import java.io.File;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a memory and disk cache around DataLoader. Memory is checked on the calling thread in
 * onStartLoading, disk in the background before getData, and newly loaded data is stored back
 * under getDataId().
 */
public abstract class DataCacheLoader<T> extends DataLoader<T> implements CacheAsyncTask.OnCacheAsyncTaskCallbacks {

	public static final String           DATA_CACHE_DIR = "dataCache";

	private static final Logger          LOG            = LoggerFactory.getLogger(DataCacheLoader.class);

	protected DataCache<T>               dataCache;
	protected DataCache.DataCacheParams  dataCacheParams;

	protected boolean                    cacheEnabled;
	protected long                       cacheExpires;
	protected boolean                    cacheDiskExpired;
	protected DataCacheExpired<T>        dataCacheExpired;

	public static class DataLoaderCacheParams extends DataCache.DataCacheParams {

		/**
		 * Create a set of data cache parameters that can be provided to
		 * {@link HttpDataLoader#HttpDataLoader(FragmentActivity, DataCache.DataCacheParams)}.
		 * 
		 * @param context The context to use.
		 * @param uniqueName A unique cache directory name to append to the app's cache directory. Can not be null or empty.
		 */
		public DataLoaderCacheParams(Context context, String uniqueName) {
			super(context, uniqueName);
		}

		/**
		 * Sets the target disk cache directory. If <code>diskCacheDir</code> is specified it will take precedence over
		 * {@link #uniqueName} and the resulting {@link #diskCacheDir} will be that exact File.
		 * 
		 * @param diskCacheDir The target cache directory.
		 */
		public DataLoaderCacheParams(File diskCacheDir) {
			super(diskCacheDir);
		}
	}

	/**
	 * @param <T>
	 */
	public interface DataCacheExpired<T> {

		/**
		 * Used to specify the expiration date
		 * 
		 * @param loader
		 *        The {@link Loader} that owns this callback.
		 * @param data
		 *        The cached data found.
		 * @param cacheExpired
		 *        The expired date of the cache.
		 * @return if true then data it is re-downloaded, not, get the cached data.
		 */
		boolean onDataCacheExpired(Loader<T> loader, T data, long cacheExpired);

	}

	/**
	 * @param activity
	 */
	public DataCacheLoader(FragmentActivity activity) {
		this(activity, new DataLoaderCacheParams(activity, DATA_CACHE_DIR));
	}

	/**
	 * @param activity
	 * @param dataCacheParams
	 */
	public DataCacheLoader(FragmentActivity activity, DataCache.DataCacheParams dataCacheParams) {
		super(activity);

		this.dataCacheParams = dataCacheParams;
	}

	@Override
	protected void onStartLoading() {
		// The cache must exist before the memory lookup below, since getDataFromMemCache returns
		// null while dataCache is null.
		if (isCacheEnabled()) {
			initDataCache();
		}

		if (isCacheEnabled()) {
			final T data = getDataFromMemCache();
			if (data != null) {
				LOG.debug("[memCache] cache hit!");
				// With data set, super.onStartLoading delivers it at once instead of starting a
				// load.
				this.data = data;
			}
		}

		super.onStartLoading();
	}

	@Override
	public T preLoadInBackground() {
		T data = super.preLoadInBackground();

		// Disk is consulted only when nothing was already held in the data field.
		if ((data == null) && isCacheEnabled()) {
			data = getDataFromDiskCache();
			if (data != null) {
				LOG.debug("[diskCache] cache hit!");
			}
		}

		return data;
	}

	@Override
	public void postLoadInBackground(T data) {
		super.postLoadInBackground(data);

		// Null results are never stored. Data that came from the disk cache also reaches here and
		// is added again.
		if ((data != null) && isCacheEnabled()) {
			LOG.debug("cache was stored!");

			storeDataOnCache(data);
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
	}

	@Override
	protected void onReset() {
		super.onReset();
	}

	/**
	 * Initiates a {@link DataCache} object and then pre-initializes the disk cache in
	 * {@link #onInitDiskCacheInternal()}.
	 */
	protected void initDataCache() {
		LOG.debug(" " + getId());

		if (dataCache == null) {
			// Created only once per loader; disk setup then runs asynchronously.
			this.dataCache = DataCache.getInstance(activity.getSupportFragmentManager(), dataCacheParams);

			// Initialize the disk cache on a background thread.
			new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_INIT_DISK_CACHE);
		}
	}

	protected T getDataFromMemCache() {
		T data = null;

		if (dataCache != null) {
			data = dataCache.getFromMemCache(getDataId());
			if (isDataCacheExpired(data)) {
				LOG.debug("data cache is expired!");
				data = null;
			}
		}

		return data;
	}

	protected T getDataFromDiskCache() {
		T data = null;

		if (dataCache != null) {
			data = dataCache.getFromDiskCache(getDataId());
			if (isDataCacheExpired(data)) {
				LOG.debug("data cache is expired!");

				// Remembered so the next storeDataOnCache passes it to addToCache.
				cacheDiskExpired = true;
				data = null;
			}
		}

		return data;
	}

	protected boolean isDataCacheExpired(final T data) {
		boolean isExpired = false;

		if (data != null) {
			// A supplied callback takes precedence over handleDataCacheExpired. Null data never
			// counts as expired.
			isExpired = (dataCacheExpired != null) ? (dataCacheExpired.onDataCacheExpired(this, data, cacheExpires))
					: (handleDataCacheExpired(data, cacheExpires));
		}

		return isExpired;
	}

	/**
	 * By default every cached entry counts as expired, so cache hits are only used if a subclass
	 * overrides this or a callback is given.
	 */
	protected boolean handleDataCacheExpired(final T data, long cacheExpires) {
		return true;
	}

	/**
	 * @param data
	 */
	protected void storeDataOnCache(final T data) {
		if ((dataCache != null) && (data != null)) {
			dataCache.addToCache(getDataId(), data, cacheDiskExpired);
		}
	}

	/**
	 * Executed in a background thread to pre-initialize the disk cache. Calls {@link DataCache#initDiskCache()}.
	 */
	@Override
	public void onInitDiskCacheInternal() {
		LOG.debug(" " + getId());

		if (dataCache != null) {
			dataCache.initDiskCache();
		}
	}

	/**
	 * Executed in a background thread to clear the cache. Calls {@link DataCache#clearCache()}.
	 */
	@Override
	public void onClearCacheInternal() {
		LOG.debug(" " + getId());

		if (dataCache != null) {
			dataCache.clearCache();
		}

	}

	/**
	 * Executed in a background thread to flush the cache. Calls {@link DataCache#flush()}.
	 */
	@Override
	public void onFlushCacheInternal() {
		LOG.debug(" " + getId());

		if (dataCache != null) {
			dataCache.flush();
		}
	}

	/**
	 * Executed in a background thread to close the disk cache. Calls {@link DataCache#close()}.
	 */
	@Override
	public void onCloseCacheInternal() {
		LOG.debug(" " + getId());

		if (dataCache != null) {
			dataCache.close();
			// Dropping the reference lets the next initDataCache create and initialize a new
			// instance.
			dataCache = null;
		}
	}

	/**
	 * Used to clear the data caches associated with this {@link Loader}.
	 */
	public void clearCache() {
		new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_CLEAR);
	}

	/**
	 * Used to flush the data caches associated with this {@link Loader}.
	 */
	public void flushCache() {
		new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_FLUSH);
	}

	/**
	 * Used to close the data caches associated with this {@link Loader}.
	 */
	public void closeCache() {
		new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_CLOSE);
	}

	public DataCache.DataCacheParams getDataCacheParams() {
		return dataCacheParams;
	}

	/**
	 * @param dataCacheParams
	 */
	public DataLoader<T> setDataCacheParams(DataCache.DataCacheParams dataCacheParams) {
		this.dataCacheParams = dataCacheParams;

		return this;
	}

	protected boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * @param cacheEnabled
	 */
	public DataLoader<T> setCacheEnabled(boolean cacheEnabled) {
		return setCacheEnabled(cacheEnabled, 0);
	}

	/**
	 * @param cacheEnabled
	 * @param cacheExpires
	 */
	public DataLoader<T> setCacheEnabled(boolean cacheEnabled, long cacheExpires) {
		return setCacheEnabled(cacheEnabled, cacheExpires, null);
	}

	/**
	 * @param cacheEnabled
	 * @param cacheExpires
	 * @param dataCacheExpired
	 */
	public DataLoader<T> setCacheEnabled(boolean cacheEnabled, long cacheExpires, DataCacheExpired<T> dataCacheExpired) {
		this.cacheEnabled = cacheEnabled;
		this.dataCacheExpired = dataCacheExpired;
		// Stores a cutoff timestamp, not a duration, fixed at the time of this call: now 1,000,000
		// ms with 60,000 ms gives 940,000. A duration of 0 makes the cutoff now.
		this.cacheExpires = Calendar.getInstance().getTimeInMillis() - cacheExpires;

		return this;
	}

	/**
	 * Key used for both the memory and the disk cache.
	 */
	protected abstract String getDataId();

}
