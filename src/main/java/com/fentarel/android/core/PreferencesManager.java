/*
 * Wraps the default SharedPreferences. Each getter returns the stored value or the given default,
 * and each setter writes one key with commit, which saves synchronously and blocks the calling
 * thread until the write is done.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application's settings, kept in the default shared preferences
 * @category Core
 */
public class PreferencesManager {

	private final SharedPreferences _preferences;

	public PreferencesManager(Context context) {
		_preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return _preferences.getBoolean(key, defaultValue);
	}

	public void setBoolean(String key, boolean value) {
		_preferences.edit().putBoolean(key, value).commit();
	}

	/**
	 * SharedPreferences throws ClassCastException when the key holds a value of another type.
	 */
	public int getInt(String key, int defaultValue) {
		return _preferences.getInt(key, defaultValue);
	}

	public void setInt(String key, int value) {
		_preferences.edit().putInt(key, value).commit();
	}

	public String getString(String key, String defaultValue) {
		return _preferences.getString(key, defaultValue);
	}

	public void setString(String key, String value) {
		_preferences.edit().putString(key, value).commit();
	}
}
