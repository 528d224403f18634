/*
 * Runs the sign-in screen as a chain of sync service calls whose replies come back through
 * onServiceActionResult, keyed by action name. A submit checks connectivity and both fields,
 * stores the credentials and starts a team membership check. A good membership reply either opens
 * TeamLoginActivity (request 31) for a team member with unsynced data, or starts the login
 * directly. A successful login generates keys, disconnects all sessions and finishes the activity
 * with result 1. A failed one is read from a JSON error body and shown as a code prompt, a version
 * message, a blocked-account dialog or an inline password error. Once the Google API client
 * connects, saved password credentials are requested to fill the form.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.common.api.Status;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.changepassword.LocalDataCleaner;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.ProgressDialogHelper;
import com.server.auditor.ssh.client.synchronization.ResetHeaderEvent;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.AuthyTokenErrorModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.MinimalVersionErrorModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel;
import com.server.auditor.ssh.client.utils.EmailUtils;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.InternetConnectionChecker;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTypes;
import com.server.auditor.ssh.client.utils.dialogs.DialogBuilderWrapper;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import timber.log.Timber;

public class LoginFragment extends AbstractLoginFragment {

    /**
     * Found in bindViews and may stay null when the inflated layout has no login_button, which is
     * why the click listener is set only after a null check.
     */
    private View loginButton;
    /**
     * Built in onCreate, so every callback that touches it relies on onCreate having run. It
     * carries its own loading state and the code prompt, apart from the parent's progressHelper,
     * and both are cleared on each failure path below.
     */
    private ProgressDialogHelper progressDialog;

    /**
     * Used only by the reset dialog, which checks its own edit text with a fresh validator instead
     * of the loginFieldWatcher bound to the main form.
     */
    private boolean isEmailValid(MaterialEditText editText) {
        return validateEmailInput(editText);
    }

    /**
     * Runs after a successful login result. Both callbacks close the progress dialog and the
     * shared progress indicator first, so neither stays on screen. Success finishes the activity
     * with result 1, and failure shows an alert with the error text.
     */
    private void handleLoginResult(Bundle result) {
        generateKeysAndLogin(() -> {
            progressDialog.setLoading(false);
            progressDialog.dismiss();
            if (progressHelper.isShowing()) {
                progressHelper.dismiss();
            }
            // On success the progress views are closed before disconnectAndFinish, so the
            // finishing activity does not leave a dialog attached to it.
            disconnectAndFinish();
        }, errorText -> {
            if (progressHelper.isShowing()) {
                progressHelper.dismiss();
            }
            progressDialog.setLoading(false);
            progressDialog.dismiss();
            new AlertDialog.Builder(getActivity())
                    .setMessage(errorText)
                    .setTitle("Error")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }, result);
    }

    /**
     * Applies the same rule as the email check in validateFields. Empty text or text that
     * EmailUtils rejects fails and puts error_incorrect_format on the field.
     */
    private boolean validateEmailInput(MaterialEditText editText) {
        EditTextValidator emailValidator = new EditTextValidator(editText);
        return emailValidator.validate(R.string.error_incorrect_format,
                s -> !TextUtils.isEmpty(s) && EmailUtils.isValidEmail(s));
    }

    /**
     * Both validators run and are stored before being combined. Chaining them with && would skip
     * the password check whenever the email fails, so only one field would show its error.
     */
    private boolean validateFields() {
        boolean isEmailValid = loginFieldWatcher.validate(R.string.error_incorrect_format,
                s -> !TextUtils.isEmpty(s) && EmailUtils.isValidEmail(s));
        boolean isPasswordValid = passwordFieldWatcher.validate(R.string.required_field, s -> !TextUtils.isEmpty(s));

        return isEmailValid && isPasswordValid;
    }

    /**
     * The dialog is prefilled with whatever is in the login field, which may be empty.
     */
    private void showResetPasswordDialog(String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout container = (LinearLayout) View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        MaterialEditText editText = container.findViewById(R.id.editTextDialog);
        editText.setText(email);
        editText.setHint(R.string.email_hint);
        AlertDialog dialog = builder.setTitle(R.string.reset_password_dialog_title)
                .setMessage(R.string.reset_password_dialog_message).setView(container)
                .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null).create();
        dialog.show();
        // The positive listener is replaced after show(), because getButton returns the button
        // only once the dialog is shown. The default listener would close the dialog even on an
        // invalid email, while this one closes it only after a valid email starts the reset.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (isEmailValid(editText)) {
                // The email is trimmed before sending, and the reply comes back as
                // action_reset_password.
                resetPassword(editText.getText().toString().trim());
                dialog.dismiss();
            }
        });
    }

    /**
     * Disconnects every open session before closing the screen. The null check covers a reply that
     * arrives after the fragment is detached; in that case sessions are still closed but no result
     * is set.
     */
    private void disconnectAndFinish() {
        SessionManager.getInstance().disconnectAllSessions();

        if (getActivity() != null) {
            getActivity().setResult(1);
            getActivity().finish();
        }
    }

    private void checkTeamMembership(Bundle bundle) {
        // Missing keys default to false and 0, which leads straight to the direct login. For
        // example, member true with count 0 logs in at once, while member true with count 3 opens
        // TeamLoginActivity.
        boolean isTeamMember = bundle.getBoolean("bundle_is_team_member", false);
        int unsyncedDataCount = bundle.getInt("bundle_unsynced_data_count", 0);
        if (isTeamMember && unsyncedDataCount > 0) {
            Intent intent = new Intent(getContext(), TeamLoginActivity.class);
            // Request code 31 is matched in onActivityResult, which decides whether to continue
            // the login.
            startActivityForResult(intent, 31);
        } else {
            startExperimentalLogin();
        }
    }

    /**
     * RC_READ marks the credential resolution. Failing to start it is only logged, and the
     * login flow carries on.
     */
    private void resolveCredentialStatus(Status status) {
        // A status without a resolution is ignored, so nothing is shown to the user for it.
        if (status.hasResolution()) {
            try {
                status.startResolutionForResult(getActivity(), RC_READ);
            } catch (IntentSender.SendIntentException e) {
                Timber.e(e, "STATUS: Failed to send resolution.");
            }
        }
    }

    private void resetPassword(String email) {
        // Shown only when not already up, so repeated taps do not stack indicators. The
        // action_reset_password branch closes it.
        if (!progressHelper.isShowing()) {
            progressHelper.show(getContext());
        }
        mSyncServiceHelper.resetPassword(email);
    }

    public void submitCredentials() {
        // The email comes from the view model, filled by saveCredentialsToViewModel just before
        // this call, while the password is read raw from the field. The built credential is kept
        // in the inherited credential field.
        Credential.Builder credentialBuilder = new Credential.Builder(viewModel.getEmail());
        credentialBuilder.setPassword(passwordField.getText().toString());
        credential = credentialBuilder.build();

        if (!progressHelper.isShowing()) {
            progressHelper.show(getContext());
        }

        // The reply arrives as action_check_team_membership, and only a 2xx reply moves on to the
        // actual login.
        startTeamMembershipCheck();
    }

    @Override
    protected void onGoogleApiConnected() {
        // This is skipped when mGoogleApiClient is null or its check returns false. Status code 6
        // is the common status for "resolution required". connectGoogleApi runs after every
        // result, whether or not it succeeded.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            CredentialRequest.Builder builder = new CredentialRequest.Builder();
            // Asks only for stored email and password credentials, which fillCredential then puts
            // into the form.
            builder.setPasswordLoginSupported(true);
            CredentialRequest credentialRequest = builder.build();
            Auth.CredentialsApi.request(mGoogleApiClient, credentialRequest).setResultCallback(credentialRequestResult -> {
                Status status = credentialRequestResult.getStatus();
                if (status.isSuccess()) {
                    fillCredential(credentialRequestResult.getCredential());
                } else if (status.getStatusCode() == 6) {
                    resolveCredentialStatus(status);
                }
                connectGoogleApi();
            });
        }
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        // getArguments() is never null for instances made by the factories below, since
        // newInstance always sets a bundle.
        if (getArguments().getBoolean("is_already_have_account", false)) {
            view.findViewById(R.id.alreadyHaveAnAccountView).setVisibility(View.VISIBLE);
            // Falls back to an empty login field when no email was passed.
            loginField.setText(getArguments().getString("already_entered_email", ""));
        }
        setupForgotPasswordButton(view);

        loginButton = view.findViewById(R.id.login_button);
        if (loginButton != null) {
            loginButton.setOnClickListener(view1 -> onSubmitLogin());
        }
    }

    @Override
    protected void onSubmitLogin() {
        // When offline only a toast is shown. Invalid fields keep their inline errors and nothing
        // is sent. The lambda returns null because the checker's callback has to return a value.
        InternetConnectionChecker.check(getActivity(), isAvailable -> {
            if (!isAvailable) {
                showToast(R.string.toast_internet_available);
            } else if (validateFields()) {
                saveCredentialsToViewModel();
                submitCredentials();
            }
            return null;
        });
    }

    @Override
    protected void onServiceActionResult(String action, int resultCode, Bundle resultData) {
        switch (action) {
            case "action_login":
                // Both 200 and 201 count as success. The user is marked logged in, the login is
                // tracked and the header reset is posted before key generation starts.
                if (resultCode == 200 || resultCode == 201) {
                    TermiusApplication.setUserLoggedOut(false);
                    AnalyticsManager.getInstance()
                            .trackLogin(AnalyticsTypes.Platform.ANDROID_APP, viewModel.getEmail());
                    EventBusProvider.getInstance().post(new ResetHeaderEvent());
                    handleLoginResult(resultData);
                } else {
                    // Loading is turned off before handleLoginError, because a code prompt there
                    // may turn it back on for the resubmitted login.
                    progressDialog.setLoading(false);
                    handleLoginError(resultCode, resultData.getString("bundle_error_body"));
                    if (progressHelper.isShowing()) {
                        progressHelper.dismiss();
                    }
                }
                break;
            case "action_check_team_membership":
                // Any code outside 200 to 299 is treated as an error.
                if (resultCode < 200 || resultCode >= 300) {
                    try {
                        handleLoginError(resultCode, resultData.getString("bundle_error_body"));
                    } catch (Throwable error) {
                        Timber.e(error);
                        Crashlytics.logException(error);
                    }

                    progressDialog.setLoading(false);
                    if (progressHelper.isShowing()) {
                        progressHelper.dismiss();
                    }
                } else {
                    checkTeamMembership(resultData);
                }
                break;
            case "action_reset_password":
                if (progressHelper.isShowing()) {
                    progressHelper.dismiss();
                }
                // Only 201 shows the instructions toast. Any other code just closes the indicator
                // with no message.
                if (resultCode == 201) {
                    showToast(R.string.toast_password_reset_instructions);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result -32 clears local data and then logs in. RESULT_OK logs in with local data kept.
        // Any other result, such as RESULT_CANCELED, stops the flow and clears both progress
        // views.
        if (requestCode == 31) {
            if (resultCode == -32) {
                LocalDataCleaner.clearLocalData(getContext());
                startExperimentalLogin();
            } else if (resultCode == Activity.RESULT_OK) {
                startExperimentalLogin();
            } else {
                progressDialog.setLoading(false);
                if (progressHelper.isShowing()) {
                    progressHelper.dismiss();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialogHelper(getActivity());
    }

    /**
     * Always attaches an empty bundle, so bindViews can read the arguments and
     * newInstanceWithEmail can add to the same bundle.
     */
    public static LoginFragment newInstance() {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupForgotPasswordButton(View root) {
        Button forgotPasswordButton = root.findViewById(R.id.buttonForgotPassword);
        forgotPasswordButton.setVisibility(View.VISIBLE);
        // The reset dialog opens prefilled with the current contents of the login field.
        forgotPasswordButton.setOnClickListener(v -> showResetPasswordDialog(loginField.getText().toString()));
    }

    public static LoginFragment newInstanceWithEmail(String enteredEmail) {
        LoginFragment loginFragment = LoginFragment.newInstance();
        Bundle bundle = loginFragment.getArguments();
        // The flag makes bindViews show the already-have-an-account view and copy this email into
        // the login field.
        bundle.putBoolean("is_already_have_account", true);
        bundle.putString("already_entered_email", enteredEmail);
        loginFragment.setArguments(bundle);

        return loginFragment;
    }

    /**
     * Picks how to show a failed login from the code and the JSON body. A JsonParseException is
     * only reported, so the user then sees no message.
     */
    private void handleLoginError(int errorCode, String errorBody) {
        String errorMessage = null;

        try {
            Gson gson = new Gson();
            // For 487 the body is read as a token error. If a code is required, the entered code
            // is stored on userAuthModel and the login is sent again directly, skipping the
            // membership check. If the code was wrong, its error is shown in the dialog. Otherwise
            // nothing is shown.
            if (errorCode == 487) {
                AuthyTokenErrorModel loginErrorModel =
                        gson.fromJson(errorBody, AuthyTokenErrorModel.class);
                if (loginErrorModel.isAuthyCodeRequired()) {
                    progressDialog.requestAuthCode(authCode -> {
                        progressDialog.setLoading(true);
                        userAuthModel.setAuthyToken(authCode);
                        mSyncServiceHelper.startExperimentalLogin(userAuthModel);
                    });
                } else if (loginErrorModel.isAuthyCode()) {
                    progressDialog.showError(loginErrorModel.getAuthyError());
                }
            } else if (errorCode == 490) {
                MinimalVersionErrorModel versionErrorModel =
                        gson.fromJson(errorBody, MinimalVersionErrorModel.class);
                // The message shown is the model's own toString output, set both as the login
                // error and on the password field.
                errorMessage = versionErrorModel.toString();
                showLoginError(errorMessage);
                passwordField.setHideUnderline(false);
                passwordField.setError(errorMessage);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                UserLoginErrorModel loginErrorModel = gson.fromJson(errorBody, UserLoginErrorModel.class);
                if (loginErrorModel != null) {
                    // A blocked account gets a modal dialog and no inline field error.
                    if (loginErrorModel.isAuthBlocked()) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity());
                        DialogBuilderWrapper dialogBuilderWrapper = new DialogBuilderWrapper(builder);
                        DialogInterface.OnClickListener onBlockedAuthClick = (dialogInterface, i) -> {
                            dialogInterface.cancel();
                            dialogInterface.dismiss();
                        };
                        dialogBuilderWrapper.prepareAuthBlockedDialog()
                                .setPositiveButton(R.string.ok, onBlockedAuthClick)
                                .show();
                    } else if (!TextUtils.isEmpty(loginErrorModel.getDetail())) {
                        errorMessage = loginErrorModel.getDetail();
                        showLoginError(errorMessage);
                        passwordField.setHideUnderline(false);
                        passwordField.setError(errorMessage);
                    } else {
                        showLoginErrorRes(R.string.error_wrong_login_password);
                        passwordField.setHideUnderline(false);
                        passwordField.setError(getString(R.string.error_wrong_login_password));
                    }
                } else {
                    errorMessage = "Unexpected error. Please try again later.";
                    showLoginError(errorMessage);
                    passwordField.setHideUnderline(false);
                    passwordField.setError(errorMessage);
                }
            }
        } catch (JsonParseException parsingException) {
            Crashlytics.logException(parsingException);
        }
    }
}
