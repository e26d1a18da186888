package com.quavilio.commons.cache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

/**
 * A memory cache of loaded images, sized in kilobytes and kept across configuration changes in a
 * retained fragment. Images are kept in memory only: there is no disk tier.
 */
public class ImageCache {

	private static final String TAG = "ImageCache:";

	private LruCache<String, BitmapDrawable> memoryCache;

	public static class ImageCacheParams {

		public String uniqueName;
		public int memCacheSize = 5 * 1024;
		public boolean memoryCacheEnabled = true;
		/**
		 * There is no disk tier, so images are never written to disk either way.
		 */
		public boolean diskCacheEnabled;

		public ImageCacheParams(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
		}

		/**
		 * Sizes the memory cache as a share of the VM's memory, 0.1f for a tenth.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private ImageCache(ImageCacheParams cacheParams) {
		if (cacheParams.memoryCacheEnabled) {
			memoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {
				@Override
				protected int sizeOf(String key, BitmapDrawable value) {
					return Math.max(1, value.getBitmap().getByteCount() / 1024);
				}
			};
		}
	}

	/**
	 * The cache kept under that name in the FragmentManager, created the first time.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
		DataCache.RetainFragment retainFragment = DataCache.RetainFragment.find(fragmentManager, TAG + cacheParams.uniqueName);
		if (retainFragment.object == null) {
			retainFragment.object = new ImageCache(cacheParams);
		}

		return (ImageCache) retainFragment.object;
	}

	public BitmapDrawable getBitmapFromMemCache(String url) {
		return (memoryCache != null) ? memoryCache.get(url) : null;
	}

	public void addBitmapToCache(String url, BitmapDrawable value) {
		if (memoryCache != null) {
			memoryCache.put(url, value);
		}
	}

	public void clearCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}
	}

}
