/*
 * Base fragment for a login form that signs users in through the sync service and can fill or
 * delete a credential saved with Google's Credentials API. onCreate takes the LoginViewModel
 * shared with the host activity, builds an auto-managed GoogleApiClient and registers this
 * fragment as a sync service listener until onDestroy. The field values pass through
 * saveCredentialsToViewModel into the view model, and the login, team check and key generation
 * steps read them back from there, so it must run first. Sync results that carry a "bundle_action"
 * string go to the subclass's onServiceActionResult, and each client connection ends in
 * onGoogleApiConnected.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.KeyGenerationListener;
import com.server.auditor.ssh.client.crypto.PasswordUtils;
import com.server.auditor.ssh.client.notifications.PushTokenProvider;
import com.server.auditor.ssh.client.notifications.PushTokenProviderFactory;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.progress.ProgressHelper;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;

import timber.log.Timber;

/**
 * User facade login + sync
 */
public abstract class AbstractLoginFragment extends Fragment
        implements SyncCallbackResultReceiver,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * onActivityResult matches this request code and reads a Credential from the result intent.
     */
    protected static final int RC_READ = 2;

    protected MaterialEditText loginField;
    protected MaterialEditText passwordField;

    protected AppSettings appSettings;
    protected UserAuthModel userAuthModel;
    /**
     * Read only by deleteSavedCredential, which does nothing while this is null.
     */
    protected Credential credential;
    /**
     * Both validators are created in setupFieldFocus, once the fields have been bound.
     */
    protected EditTextValidator
            loginFieldWatcher,
            passwordFieldWatcher;
    /**
     * Stays null if there was no activity in onCreate or if building the client threw.
     */
    protected GoogleApiClient mGoogleApiClient;
    private PushTokenProvider pushTokenProvider;
    protected SyncServiceHelper mSyncServiceHelper;
    protected ProgressHelper progressHelper;
    /**
     * Scoped to the activity, so LoginActivity and every fragment in it share one instance holding
     * the username, the plain password and the hashed password.
     */
    protected LoginViewModel viewModel;

    /**
     * Receives the "bundle_action" value of each sync result, together with its code and bundle.
     */
    protected abstract void onServiceActionResult(String action, int code, Bundle resultData);

    /**
     * Runs on every connection of the client, including the reconnects that connectGoogleApi
     * starts.
     */
    protected abstract void onGoogleApiConnected();

    /**
     * Runs when the password field's editor action passes the checks in setupPasswordEditorAction.
     */
    protected abstract void onSubmitLogin();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View v = inflater.inflate(R.layout.user_fragment, container, false);
        bindViews(v);
        return v;
    }

    /**
     * Initial views states etc
     */
    protected void bindViews(View v) {
        loginField = v.findViewById(R.id.editTextLogin);
        passwordField = v.findViewById(R.id.editTextPassword);

        // Must run after both lookups, because it focuses and wraps the fields found above.
        setupFieldFocus();
        setupPasswordEditorAction();
    }

    /**
     * setup click listener for virtual keyboard to simulate click "continue" button by enter
     */
    private void setupPasswordEditorAction() {
        passwordField.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware key sends a down and an up event; only ACTION_DOWN gets through, so one
            // press submits once. Soft keyboard actions arrive with a null event.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            // The action passes if it shares any bit with IME_ACTION_DONE or equals IME_NULL, the
            // value sent for the enter key.
            if ((actionId & EditorInfo.IME_ACTION_DONE) == 0
                    && actionId != EditorInfo.IME_NULL) {
                return false;
            }

            // Returning true consumes the action after focus leaves the field and the subclass
            // submits.
            v.clearFocus();
            onSubmitLogin();
            return true;
        });
    }

    protected void showLoginError(String error) {
        // The underline is turned back on before the error is set on the login field.
        loginField.setHideUnderline(false);
        loginField.setError(error);
    }

    protected void showLoginErrorRes(int errorResId) {
        loginField.setHideUnderline(false);
        loginField.setError(getString(errorResId));
    }

    /**
     * message is a string resource id, not text.
     */
    protected void showToast(final int message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_READ:
                // On RESULT_OK the chosen Credential is copied into both fields; any other result
                // is only logged.
                if (resultCode == Activity.RESULT_OK) {
                    Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                    fillCredential(credential);
                } else {
                    Timber.d("Credential Read: NOT OK");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the form container's top margin back to 0. The cast requires the container's parent
        // to be a FrameLayout.
        LinearLayout linearLayout = getView().findViewById(R.id.passwordAndLoginViews);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
        layoutParams.topMargin = 0;
        linearLayout.setLayoutParams(layoutParams);

        loginField.requestFocus();
    }

    private void setupFieldFocus() {
        loginField.requestFocus();
        loginFieldWatcher = new EditTextValidator(loginField);
        passwordFieldWatcher = new EditTextValidator(passwordField);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keyed to the activity, so this returns the instance LoginActivity created.
        viewModel = ViewModelProviders.of(getActivity()).get(LoginViewModel.class);
        buildGoogleApiClient();
        initServices();
    }

    private void initServices() {
        appSettings = App.getInstance().getSettings();
        progressHelper = new ProgressHelper(getResources().getString(R.string.progressdialog_login));
        pushTokenProvider = PushTokenProviderFactory.create(getContext());
        mSyncServiceHelper = AppServices.getInstance().getSyncService();
        // Removed again in onDestroy, so sync callbacks stop reaching this fragment once it is
        // destroyed.
        mSyncServiceHelper.addListener(this);
        App.getInstance().refresh();
        AppServices.getInstance().initializeSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A progress dialog still showing is closed along with the fragment.
        if (progressHelper != null && progressHelper.isShowing()) {
            progressHelper.dismiss();
        }
        mSyncServiceHelper.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, not only the first.
        pushTokenProvider.onResume(getActivity());
    }

    @Override
    public void onServiceCallback(int code, Bundle resultData) {
        // Callbacks with no bundle or no "bundle_action" string are dropped without reaching the
        // subclass.
        if (resultData != null && resultData.getString("bundle_action") != null) {
            String action = resultData.getString("bundle_action");
            onServiceActionResult(action, code, resultData);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A failed connection is ignored, so onGoogleApiConnected never runs for that attempt.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    protected void connectGoogleApi() {
        FragmentActivity activity = getActivity();
        if (mGoogleApiClient != null && activity != null) {
            // Auto-management is stopped and the client connected by hand. A successful connect
            // calls onConnected and thus onGoogleApiConnected.
            mGoogleApiClient.stopAutoManage(activity);
            mGoogleApiClient.registerConnectionCallbacks(this);
            mGoogleApiClient.connect();
        }
    }

    protected void buildGoogleApiClient() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A client that is connected or connecting is kept; a built but idle one is replaced by a
        // new build.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                return;
            }
        }

        try {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
            builder.addConnectionCallbacks(this);
            // Auto-manage ties connecting and disconnecting to the host activity's lifecycle.
            builder.enableAutoManage(getActivity(), this);
            builder.addApi(Auth.CREDENTIALS_API);
            mGoogleApiClient = builder.build();
        } catch (IllegalStateException ex) {
            // The exception is only logged, and mGoogleApiClient keeps its previous value, which
            // may be null.
            Crashlytics.logException(ex);
        }
    }

    /**
     * Stores the username, the plain password and PasswordUtils.hash of it. startExperimentalLogin
     * and startTeamMembershipCheck send the hash, and generateKeysAndLogin sends the plain
     * password.
     */
    protected void saveCredentialsToViewModel() {
        String username = this.loginField.getEditableText()
                .toString();

        viewModel.setUsername(username);

        String plainPassword = this.passwordField.getEditableText()
                .toString();
        viewModel.setPassword(plainPassword);

        String hashedPassword = PasswordUtils.hash(plainPassword);
        viewModel.setHashedPassword(hashedPassword);
    }

    /**
     * Skipped without an activity, without a stored credential, or while disconnected. Either
     * outcome reconnects, which ends in onGoogleApiConnected.
     */
    protected void deleteSavedCredential() {
        final FragmentActivity activity = getActivity();
        if (activity == null || credential == null)
            return;

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Request code 1 is the code under which the library starts a resolution for a
            // resolvable failure.
            Auth.CredentialsApi.delete(mGoogleApiClient, credential).setResultCallback(new ResolvingResultCallbacks<Status>(activity, 1) {
                @Override
                public void onSuccess(Status status) {
                    connectGoogleApi();
                }

                @Override
                public void onUnresolvableFailure(Status status) {
                    connectGoogleApi();
                }
            });
        }
    }

    public static String getStoreName() {
        return "google_play";
    }

    /**
     * Sends the username, the hashed password and the current push token to the sync service, then
     * tells the push token provider that login has started.
     */
    protected void startExperimentalLogin() {
        userAuthModel = new UserAuthModel(viewModel.getUsername(), viewModel.getHashedPassword());
        userAuthModel.setPushToken(pushTokenProvider.getToken());
        mSyncServiceHelper.startExperimentalLogin(userAuthModel);
        pushTokenProvider.onLoginStarted(getActivity());
    }

    /**
     * Builds the same auth model as startExperimentalLogin but asks for a team membership check
     * and does not notify the push token provider.
     */
    protected void startTeamMembershipCheck() {
        userAuthModel = new UserAuthModel(viewModel.getUsername(), viewModel.getHashedPassword());
        userAuthModel.setPushToken(pushTokenProvider.getToken());
        mSyncServiceHelper.startTeamMembershipChecking(userAuthModel);
    }

    @Override
    public void onConnected(Bundle data) {
        onGoogleApiConnected();
    }

    protected void generateKeysAndLogin(KeyGenerationListener listener,
                                        KeyGenerationListener.Callback callback,
                                        Bundle args) {
        // The delete is asynchronous and is skipped when nothing is saved or the client is not
        // connected; key generation starts without waiting for it.
        deleteSavedCredential();
        AppServices.getInstance().getSyncService()
                .generateKeys(listener,
                        callback,
                        args,
                        viewModel.getUsername(),
                        viewModel.getPassword());
    }

    /**
     * Puts the credential's id and password into the fields, then focuses the password field with
     * the cursor after the last character.
     */
    protected void fillCredential(Credential credential) {
        loginField.setText(credential.getId());
        passwordField.setText(credential.getPassword());

        passwordField.requestFocus();
        passwordField.setSelection(passwordField.getText().length());
    }
}
