/*
 * Wraps one SharedPreferences file, named by CONFIG_NAME, behind a lazily created singleton. The
 * preferences and editor are static and set only when the editor is still null. Each setter writes
 * through the shared editor and commits synchronously, returning whether the commit succeeded.
 * Each getter reads with the caller's default.
 */
package com.util;

import android.content.Context;
import android.content.SharedPreferences;

/***
 * SharePeference 辅助类
 * 
 */
public class SharedPreferenceUtil {
	private static SharedPreferenceUtil instance;
	public static boolean ICON_IS_OK=false;
	public static String CONFIG_NAME = "com.kuailaixue";
	private static SharedPreferences preference = null;
	private static SharedPreferences.Editor edit = null;

	public static SharedPreferenceUtil getInstance(Context context) {
		// The check is not synchronized, so only single-threaded first calls are guaranteed one
		// instance.
		if (instance == null) {
			instance = new SharedPreferenceUtil(context);
		}
		return instance;
	}

	private SharedPreferenceUtil(Context context) {
		// The static editor survives destory, so a later instance reuses the preferences opened
		// first, even if CONFIG_NAME has since changed.
		if (edit == null) {
			preference = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
			edit = preference.edit();
		}
		init();
	}

	private static void init() {
		
	}

	public void destory() {
		instance = null;
	}

	public boolean setBoolean(String name, boolean value) {
		edit.putBoolean(name, value);
		// commit writes to disk before returning and gives false when the write fails; the same
		// holds for every setter below.
		return edit.commit();
	}

	public boolean setFloat(String name, float value) {
		edit.putFloat(name, value);
		return edit.commit();
	}

	public boolean setInt(String name, int value) {
		edit.putInt(name, value);
		return edit.commit();
	}

	public boolean setLong(String name, long value) {
		edit.putLong(name, value);
		return edit.commit();
	}

	public boolean setString(String name, String value) {
		edit.putString(name, value);
		return edit.commit();
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		// Getters read from the same preferences object the editor commits to, so a value set
		// above is visible immediately.
		return preference.getBoolean(name, defaultValue);
	}

	public float getFloat(String name, float defaultValue) {
		return preference.getFloat(name, defaultValue);
	}

	public int getInt(String name, int defaultValue) {
		return preference.getInt(name, defaultValue);
	}

	public long getLong(String name, long defaultValue) {
		return preference.getLong(name, defaultValue);
	}

	public String getString(String name, String defaultValue) {
		return preference.getString(name, defaultValue);
	}
}
