/*
 * Screen with a sync switch that shows whether the account is Pro and, if it isn't, starts trial
 * registration. While the account isn't Pro, checking the switch, or tapping the bottom area,
 * opens LoginActivity for trial registration after a short delay. Results from that launch and
 * from the trial login it leads to come back to onActivityResult, which either moves on to
 * TrialLoginActivity or closes this screen. The switch state is rebuilt on every resume, so it
 * follows a change in Pro status after returning.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SyncActivity extends TransparentStatusBarActivity {

    private Switch switchSync;
    private ConstraintLayout bottomLayout;

    /**
     * For Pro the switch is checked and locked, and the bottom area does nothing. Otherwise it
     * starts unchecked and clickable, with the listener below.
     */
    private void updateSyncSwitch() {
        if (switchSync != null) {
            if (App.getInstance().isPro()) {
                switchSync.setChecked(true);
                switchSync.setClickable(false);
                bottomLayout.setOnClickListener(null);
            } else {
                switchSync.setChecked(false);
                switchSync.setClickable(true);
                switchSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only checking starts registration; unchecking does nothing.
                        if (isChecked) {
                            final Timer timer = new Timer();
                            // The launch runs 250 ms later on the Timer's own background thread,
                            // using request code 3.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    intent.setAction("sa_action_registration_for_trial");
                                    intent.putExtra("future_type", 117);
                                    startActivityForResult(intent, 3);
                                }
                            }, 250);
                        }
                    }
                });
                // A tap on the bottom area flips the switch, which runs the same listener as
                // touching the switch itself.
                bottomLayout.setOnClickListener((view) -> switchSync.setChecked(!switchSync.isChecked()));
            }
        }
    }

    @Override
    protected int getLayoutMode() {
        return 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 comes from the registration launch and code 4 from TrialLoginActivity, so both
        // results are handled here.
        if (requestCode == 3 ||
                requestCode == 4) {

            // For result 2, the login and password from the result intent are passed on to
            // TrialLoginActivity, the welcome flow is marked complete, and the trial login is
            // started with code 4.
            if (resultCode == 2) {
                Intent trialIntent = new Intent(this, TrialLoginActivity.class);
                trialIntent.putExtra(TrialLoginActivity.EXTRA_LOGIN, data.getStringExtra(TrialLoginActivity.EXTRA_LOGIN));
                trialIntent.putExtra(TrialLoginActivity.EXTRA_PASSWORD, data.getStringExtra(TrialLoginActivity.EXTRA_PASSWORD));

                App.getInstance().getSettings().edit().putBoolean(WelcomeActivity.PREF_WELCOME_COMPLETED, true).apply();
                startActivityForResult(trialIntent, 4);
            }

            // Result 1 closes this screen.
            if (resultCode == 1) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        switchSync = findViewById(R.id.switch_sync);
        bottomLayout = findViewById(R.id.bottom_layout);

        updateSyncSwitch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSyncSwitch();
    }
}
