/*
 * Callbacks for generateKeys: one on success, the nested one with error text.
 */
package com.server.auditor.ssh.client.crypto;

public interface KeyGenerationListener {
    void onKeysGenerated();

    interface Callback {
        void onError(String errorText);
    }
}
