/*
 * Thin wrapper over the library's SharedPreferences file. Each typed put method commits one key
 * with apply, and getPreferences exposes the file for reads.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's preferences: the "WelmeTix" file, which other classes also open by name.
 */
public class PrefsHelper {
    private final SharedPreferences preferences;

    public PrefsHelper(Context context) {
        preferences = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /** Stores the value, or removes the key when the value is null. */
    public void put(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            putString(key, value);
        }
    }

    /**
     * Same as putBoolean; this overload pairs with put(String, String).
     */
    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following read sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        // Removing a missing key does nothing.
        preferences.edit().remove(key).apply();
    }

    public String getUserId() {
        // Returns an empty string, not null, when no user id has been stored.
        return preferences.getString("userID", "");
    }
}
