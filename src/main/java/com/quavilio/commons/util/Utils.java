package com.quavilio.commons.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

	/**
	 * Package of the Google Play services app.
	 */
	private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static boolean hasValue(String value) {
		return value != null && value.length() > 0;
	}

	/**
	 * The app's versionCode, or 0 when the package can't be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Whether the Google Play services app is installed.
	 */
	public static boolean checkPlayServices(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
