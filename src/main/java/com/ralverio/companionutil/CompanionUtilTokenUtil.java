/*
 * Passes strings through two native functions, sceConvert and sceInvert, from a library loaded
 * when the class is first initialised; if the load fails, the class cannot initialise.
 */
package com.ralverio.companionutil;

import android.content.Context;

public class CompanionUtilTokenUtil {

	private static final String TAG = CompanionUtilTokenUtil.class
			.getSimpleName();

	private Context mContext;

	static {
		System.loadLibrary("scecompanionutil");
	}

	public CompanionUtilTokenUtil(Context context) {
		mContext = context;
	}

	public static String convert(String src) {
		String dest = sceConvert(src);
		// Only a fixed word is logged, never the input or the result.
		CompanionUtilLogUtil.i(TAG + ":convert", "converted");
		return dest;
	}

	public static native String sceConvert(String accesstoken);

	public static String invert(String src) {
		String dest = sceInvert(src);
		CompanionUtilLogUtil.i(TAG + ":invert", "inverted");
		return dest;
	}

	public static native String sceInvert(String accesstoken);
}
