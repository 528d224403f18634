/*
 * Application start plants a debug log tree only if none exists. It then runs App.init before
 * initializeSync, since the sync setup reads settings through App. setUserLoggedOut stores the
 * user_logged_out flag.
 */
package com.server.auditor.ssh.client.app;

import android.app.Application;

import timber.log.Timber;

public class TermiusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        App.init(this);
        AppServices.getInstance().initializeSync();
    }

    public static void setUserLoggedOut(boolean loggedOut) {
        App.getInstance().getSettings().edit().putBoolean("user_logged_out", loggedOut).apply();
    }
}
