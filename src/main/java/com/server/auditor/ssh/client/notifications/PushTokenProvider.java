/*
 * Source of the push token, told when an activity resumes and when login starts.
 */
package com.server.auditor.ssh.client.notifications;

import android.app.Activity;

public interface PushTokenProvider {
    String getToken();

    void onResume(Activity activity);

    void onLoginStarted(Activity activity);
}
