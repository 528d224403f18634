// Plain stand-in for the push-token service, which cannot run here: there is never a token.
package com.server.auditor.ssh.client.notifications;

import android.app.Activity;

public class PlainPushTokenProvider implements PushTokenProvider {
    @Override
    public String getToken() {
        return null;
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onLoginStarted(Activity activity) {
    }
}
