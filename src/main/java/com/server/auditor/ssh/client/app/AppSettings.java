/*
 * Thin wrapper over one SharedPreferences store that passes reads straight through with their
 * defaults; writers take edit() and must call apply or commit themselves.
 */
package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;

/**
 * The app's stored settings.
 */
public class AppSettings {
    private final SharedPreferences preferences;

    public AppSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
