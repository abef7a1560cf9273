/*
 * Reads and writes two boolean flags in the default shared preferences. apply() writes to disk in
 * the background, but a following get already sees the new value.
 */
package com.pellenex.eldupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Device settings kept in the app's shared preferences.
 */
public class Settings {

    private SharedPreferences preferences;

    public Settings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setReadPin(boolean readPin) {
        preferences.edit().putBoolean("read_pin", readPin).apply();
    }

    public boolean getReadPin() {
        // Returns false when the flag has never been set.
        return preferences.getBoolean("read_pin", false);
    }

    public void setEnableBuffer(boolean enableBuffer) {
        preferences.edit().putBoolean("enable_buffer", enableBuffer).apply();
    }
}
