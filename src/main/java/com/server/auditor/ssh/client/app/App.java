/*
 * Process-wide holder built by init from the application context. It opens the private
 * app_settings preferences and caches the pro flag read from them. getInstance returns null until
 * init has run, and isPro keeps the cached value until refresh reads the store again.
 */
package com.server.auditor.ssh.client.app;

import android.content.Context;

/**
 * The app's singleton: its context, settings and the pro flag.
 */
public class App {
    private static App instance;

    private final Context context;
    private final AppSettings settings;
    private boolean pro;

    private App(Context context) {
        this.context = context;
        settings = new AppSettings(context.getSharedPreferences("app_settings", Context.MODE_PRIVATE));
        refresh();
    }

    public static void init(Context context) {
        instance = new App(context.getApplicationContext());
    }

    public static App getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public AppSettings getSettings() {
        return settings;
    }

    public boolean isPro() {
        return pro;
    }

    /**
     * Re-reads the stored pro flag. Nothing in the app sets it: no billing runs here.
     */
    public void refresh() {
        pro = settings.getBoolean("sa_pro_mode", false);
    }
}
