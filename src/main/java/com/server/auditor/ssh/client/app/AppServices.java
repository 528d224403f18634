/*
 * Eager singleton owning the one sync client. initializeSync runs at application start after
 * App.init and copies the sync_server_url setting into that client, using the helper's default
 * when the key is absent.
 */
package com.server.auditor.ssh.client.app;

import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

/**
 * Holds the one SyncServiceHelper of the app.
 */
public class AppServices {
    private static final AppServices instance = new AppServices();

    private final SyncServiceHelper syncService = new SyncServiceHelper();

    public static AppServices getInstance() {
        return instance;
    }

    public SyncServiceHelper getSyncService() {
        return syncService;
    }

    /**
     * Points the sync service at the account server named in the settings.
     */
    public void initializeSync() {
        syncService.setServerUrl(App.getInstance().getSettings()
                .getString("sync_server_url", SyncServiceHelper.DEFAULT_SERVER_URL));
    }
}
