/*
 * Keeps the preferences handle in a static field, so initSharedPreferences must run before any get
 * or set, which otherwise fail on a null field.
 */
package com.fenterix.fenterix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values, in one SharedPreferences file. An absent key reads "", 0 or false.
 */
public class SharedPreferencesUtils {
	private static SharedPreferences preferences;

	public static void initSharedPreferences(Context context) {
		preferences = context.getSharedPreferences("fenterix", Context.MODE_PRIVATE);
	}

	/**
	 * Each getter must match the type the key was stored with; SharedPreferences throws
	 * ClassCastException otherwise.
	 */
	public static String getStringDate(String key) {
		return preferences.getString(key, "");
	}

	public static long getLongDate(String key) {
		return preferences.getLong(key, 0);
	}

	public static boolean getBooleanDate(String key) {
		return preferences.getBoolean(key, false);
	}

	public static void setStringDate(String key, String value) {
		// commit writes to disk before returning, on the caller's thread.
		preferences.edit().putString(key, value).commit();
	}

	public static void setLongDate(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	public static void setBooleanDate(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
