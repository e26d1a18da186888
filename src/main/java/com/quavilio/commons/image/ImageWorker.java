package com.quavilio.commons.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTaskImproved;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.quavilio.commons.cache.ImageCache;

/**
 * Loads images into ImageViews off the main thread, through the memory cache. Subclasses say how
 * an image is got in processBitmap.
 */
public abstract class ImageWorker {

	protected Resources resources;

	private ImageCache imageCache;
	private Bitmap loadingBitmap;
	private OnImageLoadedListener onImageLoadedListener;

	private volatile boolean exitTasksEarly;
	private boolean pauseWork;
	private final Object pauseWorkLock = new Object();

	public interface OnImageLoadedListener {

		/**
		 * Called on the main thread with the loaded image; the listener puts it into the view.
		 */
		void onImageLoadedListener(ImageView imageView, BitmapDrawable value);

	}

	protected ImageWorker(Context context) {
		this.resources = context.getResources();
	}

	/**
	 * Shows the cached image at once, or the loading image while it is got in the background.
	 */
	public void loadImage(String url, ImageView imageView) {
		if (url == null) {
			return;
		}

		BitmapDrawable value = (imageCache != null) ? imageCache.getBitmapFromMemCache(url) : null;
		if (value != null) {
			onImageLoaded(imageView, value);
		} else {
			if (loadingBitmap != null) {
				imageView.setImageBitmap(loadingBitmap);
			}
			new BitmapWorkerTask(url, imageView).execute();
		}
	}

	public void setLoadingImage(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(resources, resId);
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		imageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	public void setOnImageLoadedListener(OnImageLoadedListener onImageLoadedListener) {
		this.onImageLoadedListener = onImageLoadedListener;
	}

	/**
	 * While set, loads still pending are dropped.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	/**
	 * While set, background loads wait before they start.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (pauseWorkLock) {
			this.pauseWork = pauseWork;
			if (!pauseWork) {
				pauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Images are kept in memory only, so nothing is left to write.
	 */
	public void flushCache() {
	}

	public void closeCache() {
		if (imageCache != null) {
			imageCache.clearCache();
		}
	}

	/**
	 * Gets the image for the url on a background thread, or null.
	 */
	protected abstract Bitmap processBitmap(String url);

	private void onImageLoaded(ImageView imageView, BitmapDrawable value) {
		if (onImageLoadedListener != null) {
			onImageLoadedListener.onImageLoadedListener(imageView, value);
		} else {
			imageView.setImageDrawable(value);
		}
	}

	private class BitmapWorkerTask extends AsyncTaskImproved<Void, Void, BitmapDrawable> {

		private final String url;
		private final ImageView imageView;

		BitmapWorkerTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			synchronized (pauseWorkLock) {
				while (pauseWork && !exitTasksEarly) {
					try {
						pauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}

			Bitmap bitmap = exitTasksEarly ? null : processBitmap(url);
			if (bitmap == null) {
				return null;
			}

			BitmapDrawable value = new BitmapDrawable(resources, bitmap);
			if (imageCache != null) {
				imageCache.addBitmapToCache(url, value);
			}
			return value;
		}

		@Override
		protected void onPostExecute(BitmapDrawable value) {
			if (value != null && !exitTasksEarly) {
				onImageLoaded(imageView, value);
			}
		}
	}

}
