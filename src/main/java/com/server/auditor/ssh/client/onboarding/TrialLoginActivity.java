/*
 * Shows only a spinner while it logs in with the login and password from its intent extras,
 * sending the SHA-256 hash. On a 2xx login answer it derives the encryption key from the plain
 * password and the answer's salt. It then clears the logged-out flag and finishes with result 1.
 * Any failure shows a toast and finishes without setting a result.
 */
package com.server.auditor.ssh.client.onboarding;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.crypto.PasswordUtils;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

/**
 * Logs in with the account just registered for the trial and finishes with result 1.
 */
public class TrialLoginActivity extends AppCompatActivity implements SyncCallbackResultReceiver {
    public static final String EXTRA_LOGIN = "extra_login";
    public static final String EXTRA_PASSWORD = "extra_password";

    private SyncServiceHelper syncService;
    private String login;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        login = getIntent().getStringExtra(EXTRA_LOGIN);
        password = getIntent().getStringExtra(EXTRA_PASSWORD);
        syncService = AppServices.getInstance().getSyncService();
        // Registering before the request starts means the answer, posted later to the main thread,
        // is not missed; onDestroy unregisters because the sync client is app-wide.
        syncService.addListener(this);
        syncService.startExperimentalLogin(new UserAuthModel(login, PasswordUtils.hash(password)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        syncService.removeListener(this);
    }

    @Override
    public void onServiceCallback(int code, Bundle resultData) {
        // Every answer goes to every listener, so answers to other screens' requests are skipped
        // here.
        if (!"action_login".equals(resultData.getString("bundle_action"))) {
            return;
        }
        if (code == 200 || code == 201) {
            syncService.generateKeys(() -> {
                TermiusApplication.setUserLoggedOut(false);
                setResult(1);
                finish();
            }, this::showErrorAndFinish, resultData, login, password);
        } else {
            // Code 0 also lands here, carrying its connection error text.
            showErrorAndFinish(resultData.getString("bundle_result_message"));
        }
    }

    private void showErrorAndFinish(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
