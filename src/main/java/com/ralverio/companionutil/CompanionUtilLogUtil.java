package com.ralverio.companionutil;

import android.util.Log;

/**
 * Writes the library's log lines to android.util.Log.
 */
public final class CompanionUtilLogUtil {

	/**
	 * No instances: every method is static and passes tag and message straight to
	 * android.util.Log.
	 */
	private CompanionUtilLogUtil() {
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
