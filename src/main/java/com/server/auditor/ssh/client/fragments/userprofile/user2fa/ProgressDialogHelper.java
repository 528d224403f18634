/*
 * Manages one code-entry AlertDialog for an activity. requestAuthCode creates and shows the
 * dialog. setLoading, showError, isShowing and dismiss then act on the latest dialog, and they do
 * nothing before one exists.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;

/**
 * The login's two-factor dialog: asks for the code and shows its loading and error states.
 */
public class ProgressDialogHelper {

    public interface OnAuthCodeEnteredListener {
        void onAuthCodeEntered(String authCode);
    }

    private final Activity activity;
    private AlertDialog dialog;
    private EditText codeField;

    public ProgressDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void requestAuthCode(OnAuthCodeEnteredListener listener) {
        codeField = new EditText(activity);
        codeField.setHint(R.string.two_factor_code_hint);
        dialog = new AlertDialog.Builder(activity)
                .setView(codeField)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        // The positive button was built with a null listener, and replacing its click listener
        // after show keeps the dialog open when OK is tapped; getButton only returns the button
        // once the dialog is shown. The code is trimmed, and an empty entry is still passed on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                v -> listener.onAuthCodeEntered(codeField.getText().toString().trim()));
    }

    public void setLoading(boolean loading) {
        if (dialog != null) {
            codeField.setEnabled(!loading);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!loading);
        }
    }

    public void showError(String error) {
        if (codeField != null) {
            codeField.setError(error);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
