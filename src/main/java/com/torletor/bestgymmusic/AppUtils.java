package com.torletor.bestgymmusic;

import android.content.Context;

/**
 * App-wide look-ups.
 */
final class AppUtils {

	private AppUtils() {
	}

	/** @return the app's primary colour */
	static int getAppColor(Context context) {
		return ThemeAttributes.getColor(context, R.attr.colorPrimary);
	}

	/** @return the app's name as the launcher shows it */
	static String getAppName(Context context, int appColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
