/*
 * Keeps app settings in the private SharedPreferences file "setting", through static getters and
 * setters. Init must run before any other method, or m_preferences is still null. Each Put call
 * commits at once and ignores the boolean that commit() returns.
 */
package cn.zh.personal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 系统设置(SharedPreferences "setting"); MyApplication.onCreate 先调用 Init
 */
public class SetMgr {

	private static SharedPreferences m_preferences;

	public static void Init(Context context) {
		// The application context is stored, so the static reference does not keep the passed
		// Activity alive.
		m_preferences = context.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	public static boolean GetBoolean(String key, boolean defValue) {
		return m_preferences.getBoolean(key, defValue);
	}

	public static void PutBoolean(String key, boolean value) {
		m_preferences.edit().putBoolean(key, value).commit();
	}

	public static String GetString(String key, String defValue) {
		return m_preferences.getString(key, defValue);
	}

	public static void PutString(String key, String value) {
		m_preferences.edit().putString(key, value).commit();
	}
}
