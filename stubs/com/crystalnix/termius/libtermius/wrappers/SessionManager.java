/*
 * Stand-in for the SSH session library, which cannot be had here. It opens no sessions, so
 * there is never one to disconnect.
 */
package com.crystalnix.termius.libtermius.wrappers;

import timber.log.Timber;

public final class SessionManager {
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    public void disconnectAllSessions() {
        Timber.d("No SSH sessions to disconnect");
    }
}
