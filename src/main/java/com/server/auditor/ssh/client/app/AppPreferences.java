/*
 * Eager singleton that records trial_started in the app settings; App.init must have run before it
 * is called.
 */
package com.server.auditor.ssh.client.app;

public class AppPreferences {
    private static final AppPreferences instance = new AppPreferences();

    public static AppPreferences getInstance() {
        return instance;
    }

    public void markTrialStarted() {
        App.getInstance().getSettings().edit().putBoolean("trial_started", true).apply();
    }
}
