/*
 * Checks SyncActivity and the trial flow it starts. A pro user sees the sync switch on and locked;
 * otherwise the screens chain by request codes, 3 for trial registration and 4 for trial login,
 * with results passed back through ShadowActivity.receiveResult. TrialLoginActivity is also run
 * alone against an unknown account to see it fail with a toast.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ServerTest;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SyncActivityTest extends ServerTest {

    @Test
    public void proUserSeesTheSwitchLockedOn() {
        App.getInstance().getSettings().edit().putBoolean("sa_pro_mode", true).commit();
        App.getInstance().refresh();
        SyncActivity activity = start(SyncActivity.class, new Intent());
        Switch sync = activity.findViewById(R.id.switch_sync);
        assertTrue(sync.isChecked());
        // Pro mode forces sync on and blocks the user from switching it off.
        assertFalse(sync.isClickable());
    }

    @Test
    public void trialRegistrationThenTrialLoginClosesTheScreen() throws Exception {
        SyncActivity activity = start(SyncActivity.class, new Intent());
        ShadowActivity shadow = shadowOf(activity);
        // The bottom area starts trial registration with code 3, the trial action and future_type
        // 117.
        click(activity, R.id.bottom_layout);
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult registration = shadow.getNextStartedActivityForResult();
        assertEquals(3, registration.requestCode);
        assertEquals("sa_action_registration_for_trial", registration.intent.getAction());
        assertEquals(117, registration.intent.getIntExtra("future_type", 0));

        // The registration screen never runs here, so the account is seeded directly and its
        // result is handed over with code 2 and the credentials.
        addAccount(false, null, false);
        shadow.receiveResult(registration.intent, 2, new Intent()
                .putExtra(TrialLoginActivity.EXTRA_LOGIN, EMAIL)
                .putExtra(TrialLoginActivity.EXTRA_PASSWORD, PASSWORD));
        // No idle is needed: SyncActivity starts the trial login with code 4 while handling the
        // result, and has marked the welcome flow completed by then.
        ShadowActivity.IntentForResult trial = shadow.getNextStartedActivityForResult();
        assertEquals(4, trial.requestCode);
        assertEquals(EMAIL, trial.intent.getStringExtra(TrialLoginActivity.EXTRA_LOGIN));
        assertTrue(App.getInstance().getSettings().getBoolean(WelcomeActivity.PREF_WELCOME_COMPLETED, false));

        // The trial login runs against the server and must finish with 1; passing that 1 back
        // closes SyncActivity.
        TrialLoginActivity login = start(TrialLoginActivity.class, trial.intent);
        idleUntil(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
        shadow.receiveResult(trial.intent, 1, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedTrialLoginShowsTheServerMessage() throws Exception {
        // With no account seeded the login fails, yet the screen still finishes, with a code other
        // than 1, and leaves a toast.
        TrialLoginActivity login = start(TrialLoginActivity.class, new Intent()
                .putExtra(TrialLoginActivity.EXTRA_LOGIN, EMAIL)
                .putExtra(TrialLoginActivity.EXTRA_PASSWORD, PASSWORD));
        idleUntil(login::isFinishing);
        assertNotEquals(1, shadowOf(login).getResultCode());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
