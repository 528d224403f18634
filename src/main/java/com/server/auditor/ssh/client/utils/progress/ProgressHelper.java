/*
 * Shows a non-cancelable ProgressDialog with a fixed message, and later reports or dismisses it.
 */
package com.server.auditor.ssh.client.utils.progress;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressHelper {
    private final String message;
    private ProgressDialog dialog;

    public ProgressHelper(String message) {
        this.message = message;
    }

    public void show(Context context) {
        // Each call builds a new dialog and replaces the field, so dismiss and isShowing only
        // reach the dialog from the latest show.
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Does nothing if show was never called.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
