/*
 * Receives each sync answer on the main thread: HTTP code or 0, plus a Bundle.
 */
package com.server.auditor.ssh.client.synchronization.handleresponse;

import android.os.Bundle;

public interface SyncCallbackResultReceiver {
    void onServiceCallback(int code, Bundle resultData);
}
