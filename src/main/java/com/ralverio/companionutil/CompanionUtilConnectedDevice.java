package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Save and get the info of connected device.
 */
public class CompanionUtilConnectedDevice {
	private static final String PREFERENCE_NAME = "com.ralverio.companionutil.connected_device";
	private static final String KEY_NAME = "key_connected_device";

	/**
	 * Save the info of connected device, for get to return.
	 * @param activity Activity
	 * @param uri      connected device info
	 */
	@SuppressLint("CommitPrefEdits")
	static void set(final Activity activity, final String uri) {
		final SharedPreferences sp = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		sp.edit().putString(KEY_NAME, uri).commit();
	}

	/**
	 * Fetch the info of connected device.
	 * @param  activity Activity
	 * @return          Info of connected device. If not found, empty.
	 */
	static String get(final Activity activity) {
		// get and clear must use the same preference file name to act on the same data.
		final SharedPreferences sp = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		return sp.getString(KEY_NAME, "");
	}

	/**
	 * Clear the info of connected device.
	 * @param activity Activity
	 */
	@SuppressLint("CommitPrefEdits")
	static void clear(final Activity activity) {
		final SharedPreferences sp = activity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		// commit writes synchronously, so the value is gone once this returns.
		sp.edit().clear().commit();
	}
}
