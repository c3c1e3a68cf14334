package jp.co.velbemex.android.agediary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Small helpers on the default SharedPreferences.
 */
public final class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * Reads a boolean from the default preferences.
	 * 
	 * @return the stored value, or false when the key is not set
	 */
	public static boolean getPrefBoolean(Context context, String key) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(key, false);
	}

	/**
	 * Stores a boolean in the default preferences.
	 */
	public static void putPrefBoolean(Context context, String key, boolean value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putBoolean(key, value).commit();
	}
}
