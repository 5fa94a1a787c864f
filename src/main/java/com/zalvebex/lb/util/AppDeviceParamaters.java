package com.zalvebex.lb.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Device parameters used by the SDK: the screen size, and the decode-style members of the hidden strings.
 */
public class AppDeviceParamaters {

	public static String decode(String str) {
		return str;
	}

	public static String decodeString(String str) {
		return str;
	}

	public static String k(String str) {
		return str;
	}

	public static String unscrambleString(String str) {
		return str;
	}

	/**
	 * Returns the width and height of the screen in pixels.
	 */
	public static int[] getScreenWidthHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
