/*
 * Drives LoginActivity in its registration modes against the local account server. Tests start the
 * screen with a registration action, type EMAIL and PASSWORD, press the shared submit button, then
 * poll for effects on the server and in local settings: pushed settings and subscription, cleared
 * purchase keys, a marked trial, or a switch to the login fragment when the email is taken.
 * Further cases cover the strength bar, a failure event delivered while the screen is stopped, the
 * link to the login screen, and a pro user whose screen closes at once.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ServerTest;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.widget.PasswordStrengthBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

public class RegistrationTest extends ServerTest {

    /**
     * Registration uses the same field ids and submit button as login.
     */
    private LoginActivity register(Intent intent) {
        LoginActivity activity = start(LoginActivity.class, intent);
        type(activity, R.id.editTextLogin, EMAIL);
        type(activity, R.id.editTextPassword, PASSWORD);
        click(activity, R.id.login_button);
        return activity;
    }

    /**
     * Seeds a stored purchase token and SKU, which registration must send to the server and then
     * remove.
     */
    private static void storePurchase() {
        App.getInstance().getSettings().edit()
                .putString("sa_pro_purchase_tooken", "token-1")
                .putString("sa_pro_subscription_sku", "sku-1").commit();
    }

    @Test
    public void registrationLogsInPushesSettingsAndDropsThePurchase() throws Exception {
        storePurchase();
        LoginActivity activity = register(new Intent("sa_action_registration"));
        // The wait is on the settings reaching the server; by then the screen must already have
        // finished with code 1.
        idleUntil(() -> server.getSettings(EMAIL) != null);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        // The subscription stored for EMAIL must be the token then the SKU, separated by a space.
        assertEquals("token-1 sku-1", server.getSubscription(EMAIL));
        assertNull(App.getInstance().getSettings().getString("sa_pro_purchase_tooken", null));
        assertNull(App.getInstance().getSettings().getString("sa_pro_subscription_sku", null));
        // A new account also leaves an encryption_key, as a login does.
        assertTrue(App.getInstance().getSettings().getString("encryption_key", null) != null);
    }

    @Test
    public void strengthBarFollowsTyping() throws Exception {
        LoginActivity activity = start(LoginActivity.class, new Intent("sa_action_registration"));
        PasswordStrengthBar bar = activity.findViewById(R.id.password_strength_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A long mixed password must reach the top score 4 and a short repeated one drop to 0; the
        // progress is polled rather than read right after typing.
        type(activity, R.id.editTextPassword, "x7#Lq!vR2@pZ9$wK");
        idleUntil(() -> bar.getProgress() == 4);
        type(activity, R.id.editTextPassword, "aaa");
        idleUntil(() -> bar.getProgress() == 0);
    }

    @Test
    public void usedEmailOffersTheLoginScreenWithTheEmailFilled() throws Exception {
        addAccount(false, null, false);
        LoginActivity activity = register(new Intent("sa_action_registration"));
        // A taken address yields a dialog once the progress ends; its positive button swaps the
        // container to LoginFragment with the email carried over and the already-have-an-account
        // view shown.
        idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertEquals(EMAIL, ((EditText) activity.findViewById(R.id.editTextLogin)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alreadyHaveAnAccountView).getVisibility());

        // Back must return from LoginFragment to RegistrationFragment.
        activity.onBackPressed();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegistrationFragment);
    }

    @Test
    public void failureEventAfterTheStateWasSavedShowsLoginOnReturn() throws Exception {
        // Built here rather than through start, so this test destroys the controller itself at the
        // end.
        ActivityController<LoginActivity> controller =
                Robolectric.buildActivity(LoginActivity.class, new Intent("sa_action_registration")).setup();
        // With state saved before stopping, the failure event arrives after onSaveInstanceState,
        // when a plain fragment commit would throw; the screen must still show LoginFragment with
        // the email once it resumes.
        controller.pause().saveInstanceState(new Bundle()).stop();
        EventBusProvider.getInstance().post(new RegistrationFailedEvent(EMAIL));
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        LoginActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertEquals(EMAIL, ((EditText) activity.findViewById(R.id.editTextLogin)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void alreadyHaveAnAccountOpensLogin() throws Exception {
        // The link finishes the registration screen and starts a new LoginActivity with the login
        // action, rather than swapping fragments.
        LoginActivity activity = start(LoginActivity.class, new Intent("sa_action_registration"));
        assertEquals(activity.getString(R.string.registration_screen), activity.getSupportActionBar().getTitle());
        click(activity, R.id.alreadyHaveAnAccount);
        assertTrue(activity.isFinishing());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("sa_action_login", login.getAction());
    }

    @Test
    public void trialRegistrationReturnsTheCredentials() throws Exception {
        // future_type 117 is the code toSignUpType maps to TRIAL.
        Intent trial = new Intent("sa_action_registration_for_trial").putExtra("future_type", 117);
        LoginActivity activity = register(trial);
        idleUntil(activity::isFinishing);
        // Trial registration ends with result code 2 and hands the typed email and password back
        // in the result intent.
        assertEquals(2, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(EMAIL, result.getStringExtra(TrialLoginActivity.EXTRA_LOGIN));
        assertEquals(PASSWORD, result.getStringExtra(TrialLoginActivity.EXTRA_PASSWORD));
        // The account is marked as trial on the server and trial_started is set locally.
        assertTrue(server.isTrial(EMAIL));
        assertTrue(App.getInstance().getSettings().getBoolean("trial_started", false));

        // Against a server requiring version 2 the same request fails, with the error naming that
        // version on the email field.
        startServer(2);
        LoginActivity old = register(trial);
        MaterialEditText login = old.findViewById(R.id.editTextLogin);
        idleUntil(() -> login.getError() != null);
        assertTrue(login.getError().toString().contains("update to version 2"));
    }

    @Test
    public void proUserWithAPurchaseOnlyUpdatesTheSubscription() throws Exception {
        // Pro mode, a stored account email and a stored purchase make the screen finish during
        // start without placing any fragment, and only the subscription is sent.
        addAccount(false, null, false);
        storePurchase();
        App.getInstance().getSettings().edit().putBoolean("sa_pro_mode", true)
                .putString("account_email", EMAIL).commit();
        App.getInstance().refresh();
        LoginActivity activity = start(LoginActivity.class, new Intent("sa_action_registration"));
        assertTrue(activity.isFinishing());
        idleUntil(() -> server.getSubscription(EMAIL) != null);
        assertEquals("token-1 sku-1", server.getSubscription(EMAIL));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }
}
