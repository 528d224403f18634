/*
 * Drives LoginActivity against the local account server. Each test seeds accounts with addAccount,
 * submits through the shared helpers, then polls with idleUntil for what the background work
 * produces: the screen finishing with result code 1, a field error, a dialog or a toast. Cases
 * cover server refusals, the two-factor prompt, local validation, password reset, the team-login
 * choice when unsynced rows exist, and credentials saved through the Google credentials API.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ServerTest;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.crypto.PasswordUtils;
import com.server.auditor.ssh.client.database.models.GroupDBModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTest {

    private LoginActivity openLogin() {
        // The sa_action_login action opens the screen in login mode.
        return start(LoginActivity.class, new Intent("sa_action_login"));
    }

    /**
     * Opens a fresh screen on every call, so a test that submits twice works on separate
     * activities, all destroyed at teardown.
     */
    private LoginActivity submit(String email, String password) {
        LoginActivity activity = openLogin();
        type(activity, R.id.editTextLogin, email);
        type(activity, R.id.editTextPassword, password);
        click(activity, R.id.login_button);
        return activity;
    }

    /**
     * Errors are read from MaterialEditText; null means the field shows none.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((MaterialEditText) activity.findViewById(id)).getError();
    }

    /**
     * A one-element array lets the callback lambda hand back its result; the method waits until
     * the callback has run, then returns its credential, which may be null.
     */
    private static Credential savedCredential() throws InterruptedException {
        CredentialRequestResult[] result = new CredentialRequestResult[1];
        Auth.CredentialsApi.request(null, new CredentialRequest.Builder().setPasswordLoginSupported(true).build())
                .setResultCallback(r -> result[0] = r);
        idleUntil(() -> result[0] != null);
        return result[0].getCredential();
    }

    /**
     * The first dialog after the login progress.
     */
    private static AlertDialog shownDialog() throws InterruptedException {
        // A ProgressDialog is itself an AlertDialog and is the latest one while the request runs,
        // so waiting until it no longer is skips to the dialog that follows.
        idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loginFinishesWithResultOneAndStoresTheKey() throws Exception {
        addAccount(false, null, false);
        LoginActivity activity = submit(EMAIL, PASSWORD);
        idleUntil(activity::isFinishing);
        // Result code 1 marks a finished login, and an encryption_key must be stored by then.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertNotNull(App.getInstance().getSettings().getString("encryption_key", null));
    }

    @Test
    public void serverErrorsReachTheScreen() throws Exception {
        addAccount(false, null, false);
        LoginActivity wrong = submit(EMAIL, "wrong");
        // A wrong password puts the same error on both fields and leaves the screen open.
        idleUntil(() -> error(wrong, R.id.editTextLogin) != null);
        assertEquals(error(wrong, R.id.editTextLogin), error(wrong, R.id.editTextPassword));
        assertFalse(wrong.isFinishing());

        // A second account, flagged blocked, is added under another address.
        server.addAccount("blocked@example.com", PasswordUtils.hash(PASSWORD), false, null, true);
        submit("blocked@example.com", PASSWORD);
        // The message must be the resource that prepareAuthBlockedDialog also sets.
        assertEquals(wrong.getString(R.string.auth_blocked_message), shadowOf(shownDialog()).getMessage());

        // The replacement server requires version 2 and the account is seeded on it again; login
        // must then fail with an email-field error naming that version.
        startServer(2);
        addAccount(false, null, false);
        LoginActivity old = submit(EMAIL, PASSWORD);
        idleUntil(() -> error(old, R.id.editTextLogin) != null);
        assertTrue(error(old, R.id.editTextLogin).toString().contains("update to version 2"));
    }

    @Test
    public void twoFactorCodeIsAskedThenAccepted() throws Exception {
        // The account requires the code 123456 as a second step.
        addAccount(false, "123456", false);
        LoginActivity activity = submit(EMAIL, PASSWORD);
        AlertDialog dialog = shownDialog();
        // The prompt's view is the code field itself; a wrong code sets an error there and keeps
        // the dialog, so the same positive button is pressed again with the right code.
        EditText code = (EditText) shadowOf(dialog).getView();
        code.setText("000000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> code.getError() != null);
        code.setText("123456");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void emptyFieldsSendNothing() {
        // No account is seeded: the empty email fails the format check, the empty password the
        // required check, and no ProgressDialog is ever created, so validation stopped the submit.
        LoginActivity activity = submit("", "");
        assertEquals(activity.getString(R.string.login_screen), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.error_incorrect_format), error(activity, R.id.editTextLogin));
        assertEquals(activity.getString(R.string.required_field), error(activity, R.id.editTextPassword));
        assertNull(ShadowProgressDialog.getLatestDialog());
    }

    @Test
    public void resetPasswordKeepsTheDialogOnABadEmail() throws Exception {
        addAccount(false, null, false);
        LoginActivity activity = openLogin();
        // The forgot-password button opens a dialog with an email field; a malformed address keeps
        // it open and a valid one closes it.
        click(activity, R.id.buttonForgotPassword);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = dialog.findViewById(R.id.editTextDialog);
        email.setText("not-an-email");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        email.setText(EMAIL);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // The toast comes only after the reset request returns, so it is awaited.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_password_reset_instructions), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Keep logs in with the rows kept, delete logs in after clearing them, dismiss stops.
     */
    @Test
    public void teamMemberWithUnsyncedDataChoosesInTeamLogin() throws Exception {
        addAccount(true, null, false);
        // Order matters: indexes 0 and 1 must end the login with code 1, index 2 must leave it
        // open, and only index 1 removes the row.
        int[] buttons = {R.id.add_data_to_team_account, R.id.delete_data_from_device, R.id.dismiss_team_login};
        for (int i = 0; i < buttons.length; i++) {
            // Each round adds a fresh unsynced group, so every login finds local data to offer;
            // rows from earlier rounds stay unless deleted.
            long row = SAFactory.getInstance().getGroupDBAdapter().add(new GroupDBModel("Servers", null));
            LoginActivity login = submit(EMAIL, PASSWORD);
            ShadowActivity shadow = shadowOf(login);
            idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            // A request started from a fragment carries extra bits above the low 16, so the mask
            // keeps only the code the screen chose.
            assertEquals(31, started.requestCode & 0xffff);

            // The team screen is started by hand from the captured intent; its result code is
            // later handed back to the login screen.
            TeamLoginActivity team = start(TeamLoginActivity.class, started.intent);
            click(team, buttons[i]);
            if (buttons[i] == R.id.delete_data_from_device) {
                // Cancelling the confirmation leaves the screen open; confirming deletes.
                ShadowDialog.getLatestDialog().cancel();
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(team.isFinishing());
                click(team, buttons[i]);
                ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idleUntil(team::isFinishing);
            // receiveResult delivers the team screen's result code to the waiting login, as the
            // real activity result would.
            shadow.receiveResult(started.intent, shadowOf(team).getResultCode(), null);
            if (i < 2) {
                idleUntil(login::isFinishing);
                assertEquals(1, shadow.getResultCode());
            } else {
                assertFalse(login.isFinishing());
            }
            // Keeping or dismissing leaves the row; deleting removes it.
            assertEquals(buttons[i] != R.id.delete_data_from_device,
                    SAFactory.getInstance().getGroupDBAdapter().getItemByLocalId(row) != null);
        }
    }

    @Test
    public void savedCredentialFillsTheFieldsAndLoginDeletesIt() throws Exception {
        LoginActivity empty = openLogin();
        // With nothing saved, the email field starts empty.
        assertEquals("", ((EditText) empty.findViewById(R.id.editTextLogin)).getText().toString());

        Intent picked = new Intent().putExtra("com.google.android.gms.credentials.Credential",
                new Credential.Builder("picked@example.com").setPassword("p").build());
        // A Credential delivered under request code 2 fills the email field from its id.
        empty.onActivityResult(2, Activity.RESULT_OK, picked);
        assertEquals("picked@example.com", ((EditText) empty.findViewById(R.id.editTextLogin)).getText().toString());

        addAccount(false, null, false);
        // A credential saved before the screen opens is read back into both fields; after logging
        // in with it, a new request finds none.
        Auth.CredentialsApi.save(null, new Credential.Builder(EMAIL).setPassword(PASSWORD).build());
        LoginActivity activity = openLogin();
        idleUntil(() -> EMAIL.equals(((EditText) activity.findViewById(R.id.editTextLogin)).getText().toString()));
        assertEquals(PASSWORD, ((EditText) activity.findViewById(R.id.editTextPassword)).getText().toString());
        click(activity, R.id.login_button);
        idleUntil(activity::isFinishing);
        assertNull(savedCredential());
    }
}
