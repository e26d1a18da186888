package com.quavilio.commons.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

	/**
	 * A file or folder of that name in the app's cache directory.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

}
