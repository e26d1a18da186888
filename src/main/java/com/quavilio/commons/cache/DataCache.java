package com.quavilio.commons.cache;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.quavilio.commons.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A memory cache and a disk cache of loaded data, kept by key. One instance per cache directory
 * lives in a retained fragment of the given FragmentManager, so it outlives configuration changes.
 * The disk keeps data that is Serializable, a file per key; other data stays in memory only.
 *
 * @param <T>
 */
public class DataCache<T> {

	private static final Logger LOG = LoggerFactory.getLogger(DataCache.class);

	private static final String TAG = "DataCache:";

	private static final int MEM_CACHE_SIZE = 32;

	private final LruCache<String, T> memoryCache = new LruCache<String, T>(MEM_CACHE_SIZE);

	private final DataCacheParams cacheParams;

	private final Object diskCacheLock = new Object();
	private boolean diskCacheStarting = true;
	private boolean diskCacheOpen;

	public static class DataCacheParams {

		public String uniqueName;
		public File diskCacheDir;

		/**
		 * @param context
		 * @param uniqueName A folder of that name in the app's cache directory.
		 */
		public DataCacheParams(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
			this.diskCacheDir = FileUtils.getDiskCacheDir(context, uniqueName);
		}

		/**
		 * @param diskCacheDir
		 */
		public DataCacheParams(File diskCacheDir) {
			this.diskCacheDir = diskCacheDir;
		}
	}

	/**
	 * Holds a cache across configuration changes.
	 */
	public static class RetainFragment extends Fragment {

		Object object;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		/**
		 * The fragment kept under that tag, added the first time.
		 */
		static RetainFragment find(FragmentManager fragmentManager, String tag) {
			RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
			if (retainFragment == null) {
				retainFragment = new RetainFragment();
				fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
			}
			return retainFragment;
		}

	}

	private DataCache(DataCacheParams cacheParams) {
		this.cacheParams = cacheParams;
	}

	/**
	 * The cache kept for that directory in the FragmentManager, created the first time.
	 */
	@SuppressWarnings("unchecked")
	public static <T> DataCache<T> getInstance(FragmentManager fragmentManager, DataCacheParams cacheParams) {
		RetainFragment retainFragment = RetainFragment.find(fragmentManager, TAG + cacheParams.diskCacheDir.getAbsolutePath());
		if (retainFragment.object == null) {
			retainFragment.object = new DataCache<T>(cacheParams);
		}

		return (DataCache<T>) retainFragment.object;
	}

	/**
	 * Opens the disk cache. Called on a background thread; disk reads wait until it is done.
	 */
	public void initDiskCache() {
		synchronized (diskCacheLock) {
			diskCacheOpen = cacheParams.diskCacheDir.isDirectory() || cacheParams.diskCacheDir.mkdirs();
			diskCacheStarting = false;
			diskCacheLock.notifyAll();
		}
	}

	public T getFromMemCache(String key) {
		return (key != null) ? memoryCache.get(key) : null;
	}

	/**
	 * Reads the disk; called on a background thread.
	 */
	@SuppressWarnings("unchecked")
	public T getFromDiskCache(String key) {
		synchronized (diskCacheLock) {
			waitForDiskCache();

			File file = getFile(key);
			if (file == null || !file.isFile()) {
				return null;
			}

			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				return (T) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				LOG.error(e.getMessage(), e);
				return null;
			} finally {
				close(in);
			}
		}
	}

	/**
	 * Keeps the data in memory and, when it is Serializable, on disk. An entry already on disk is
	 * written again only when replaceOnDisk is set (the one there has expired).
	 */
	public void addToCache(String key, T data, boolean replaceOnDisk) {
		if (key == null || data == null) {
			return;
		}

		memoryCache.put(key, data);

		if (data instanceof Serializable) {
			synchronized (diskCacheLock) {
				waitForDiskCache();

				File file = getFile(key);
				if (file != null && (replaceOnDisk || !file.exists())) {
					ObjectOutputStream out = null;
					try {
						out = new ObjectOutputStream(new FileOutputStream(file));
						out.writeObject(data);
					} catch (IOException e) {
						LOG.error(e.getMessage(), e);
					} finally {
						close(out);
					}
				}
			}
		}
	}

	/**
	 * Empties memory and disk.
	 */
	public void clearCache() {
		memoryCache.evictAll();

		synchronized (diskCacheLock) {
			File[] files = cacheParams.diskCacheDir.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Each entry is written to disk when it is added, so nothing is left to write.
	 */
	public void flush() {
		LOG.debug("flush");
	}

	/**
	 * Closes the disk cache until initDiskCache opens it again; memory stays.
	 */
	public void close() {
		synchronized (diskCacheLock) {
			diskCacheOpen = false;
		}
	}

	private void waitForDiskCache() {
		while (diskCacheStarting) {
			try {
				diskCacheLock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * The key's file, or null while the disk cache is closed.
	 */
	private File getFile(String key) {
		if (!diskCacheOpen) {
			return null;
		}

		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
			return new File(cacheParams.diskCacheDir, new BigInteger(1, digest).toString(16));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

}
