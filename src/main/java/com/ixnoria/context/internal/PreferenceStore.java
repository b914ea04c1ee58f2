/*
 * Wraps the app's default SharedPreferences in a process-wide singleton so typed values can be
 * written and read by key. init must run once before getInstance. Every put commits at once, and
 * every get returns the caller's default when the key is absent.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Store for values that should persist across application restarts, backed by
 * the default shared preferences.
 */
public class PreferenceStore {
    static final String logTag = PreferenceStore.class.getSimpleName();
	private final SharedPreferences preferences;
	private final Context appContext;

	/**
	 * Null until init runs, and getInstance throws IllegalStateException while it is null.
	 */
	private static PreferenceStore instance = null;

	public static void init(Context context) {
        Preconditions.requireNonNull(context, "context");
		// Initialize the instance for this singleton class
		if (instance == null) {
			instance = new PreferenceStore(context);
		}
	}

	public static PreferenceStore getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Not initialized yet.");
		}
		return instance;
	}

	private PreferenceStore(Context context) {
		appContext = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	public void putBoolean(String keyName, boolean value) {
        Preconditions.requireNonNull(keyName, "key");
		// commit writes synchronously on the calling thread, so the value is persisted before the
		// method returns; every put method follows this pattern.
		preferences.edit().putBoolean(keyName, value).commit();
	}

	public void putInt(String keyName, int value) {
        Preconditions.requireNonNull(keyName, "key");
		preferences.edit().putInt(keyName, value).commit();
	}

	public void putLong(String keyName, long value) {
        Preconditions.requireNonNull(keyName, "key");
		preferences.edit().putLong(keyName, value).commit();
	}

	public void putString(String keyName, String value) {
        Preconditions.requireNonNull(keyName, "key");
        // Unlike the primitive setters, this one rejects a null value instead of storing it.
        Preconditions.requireNonNull(value, "value");
		preferences.edit().putString(keyName, value).commit();
	}

	public boolean getBoolean(String keyName, boolean defaultValue) {
        Preconditions.requireNonNull(keyName, "key");
		return preferences.getBoolean(keyName, defaultValue);
	}

	public int getInt(String keyName, int defaultValue) {
        Preconditions.requireNonNull(keyName, "key");
		return preferences.getInt(keyName, defaultValue);
	}

	public long getLong(String keyName, long defaultValue) {
        Preconditions.requireNonNull(keyName, "key");
		return preferences.getLong(keyName, defaultValue);
	}

	public float getFloat(String keyName, float defaultValue) {
        Preconditions.requireNonNull(keyName, "key");
		return preferences.getFloat(keyName, defaultValue);
	}
}
