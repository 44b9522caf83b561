package com.CynoFen;

import android.content.Context;

/**
 * The screen the app runs on.
 */
final class ScreenUtils {
	private ScreenUtils() {
	}

	/**
	 * A tablet is a screen at least 600dp wide in its smallest width.
	 */
	static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
