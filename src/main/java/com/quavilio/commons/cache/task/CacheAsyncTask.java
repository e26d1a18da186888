/*
 * Runs one cache operation per execution. The first execute argument is one of the MESSAGE_ codes,
 * and doInBackground sends it to the matching method of the callbacks object passed to the
 * constructor. The task keeps no cache state of its own; the callbacks owner does the actual work.
 */
package com.quavilio.commons.cache.task;

import android.os.AsyncTaskImproved;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheAsyncTask extends AsyncTaskImproved<Object, Void, Void> {

	public static final int MESSAGE_CLEAR = 0;
	public static final int MESSAGE_INIT_DISK_CACHE = 1;
	public static final int MESSAGE_FLUSH = 2;
	public static final int MESSAGE_CLOSE = 3;

	private OnCacheAsyncTaskCallbacks callbacks;

	private static final Logger LOG = LoggerFactory.getLogger(CacheAsyncTask.class);

	public CacheAsyncTask(OnCacheAsyncTaskCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	protected Void doInBackground(Object... params) {
		// params[0] must be an Integer. A missing first argument or an argument of another type
		// throws, and a code outside 0–3 matches no case, so nothing happens.
		switch ((Integer) params[0]) {
		case MESSAGE_INIT_DISK_CACHE:
			LOG.debug("initDiskCacheInternal");
			callbacks.onInitDiskCacheInternal();
			break;
		case MESSAGE_FLUSH:
			LOG.debug("flushCacheInternal");
			callbacks.onFlushCacheInternal();
			break;
		case MESSAGE_CLOSE:
			LOG.debug("closeCacheInternal");
			callbacks.onCloseCacheInternal();
			break;
		case MESSAGE_CLEAR:
			LOG.debug("clearCacheInternal");
			callbacks.onClearCacheInternal();
			break;
		}
		return null;
	}

	public interface OnCacheAsyncTaskCallbacks {

		void onInitDiskCacheInternal();

		void onFlushCacheInternal();

		void onCloseCacheInternal();

		void onClearCacheInternal();

	}

}
