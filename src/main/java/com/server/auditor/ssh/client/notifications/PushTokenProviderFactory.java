/*
 * Always returns a new PlainPushTokenProvider; the context is not used.
 */
package com.server.auditor.ssh.client.notifications;

import android.content.Context;

public final class PushTokenProviderFactory {
    public static PushTokenProvider create(Context context) {
        return new PlainPushTokenProvider();
    }
}
