/*
 * Fills a caller-supplied AlertDialog.Builder with the blocked-account title and message,
 * returning that same builder so callers add buttons and show it.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;

import com.server.auditor.ssh.client.R;

public class DialogBuilderWrapper {
    private final AlertDialog.Builder builder;

    public DialogBuilderWrapper(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    public AlertDialog.Builder prepareAuthBlockedDialog() {
        return builder.setTitle(R.string.auth_blocked_title).setMessage(R.string.auth_blocked_message);
    }
}
