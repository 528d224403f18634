/*
 * Runs the sign-up screen as a chain of sync service calls whose replies come back through
 * onServiceActionResult, keyed by action name. A submit checks connectivity, validates email and
 * password, saves the sync-identities choice and asks whether the email is free. A free email
 * leads to registration, or to trial registration when the is_trial argument is set. A plain
 * registration is followed by startExperimentalLogin, and a successful login generates keys,
 * pushes first settings and finishes with result 1. A trial registration instead returns the email
 * and password to the caller with result 2. The nested view model scores the password on every
 * edit to drive a strength bar.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;
import com.crashlytics.android.Crashlytics;
import com.nulabinc.zxcvbn.Zxcvbn;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.billing.BillingConstants;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.AmplitudeSession;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.MinimalVersionErrorModel;
import com.server.auditor.ssh.client.utils.EmailUtils;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.InternetConnectionChecker;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;
import com.server.auditor.ssh.client.widget.PasswordStrengthBar;

import timber.log.Timber;

public class RegistrationFragment extends AbstractLoginFragment {

    private PasswordStrengthViewModel passwordViewModel;
    /**
     * Defaults to 109 and is replaced from the future_type argument in onViewCreated. It chooses
     * the sign-up type sent to analytics, and trial activation is requested only when it equals
     * 117.
     */
    private int futureType = 109;
    /**
     * Hidden in bindViews, yet its checked state is still written to settings before every
     * username check.
     */
    private CheckBox syncIdentitiesCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment through ViewModelProviders, so the model and its last score
        // survive configuration changes.
        passwordViewModel = ViewModelProviders.of(this)
                .get(PasswordStrengthViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // newInstance leaves this key out when the type is null, so the default 109 applies
            // then too.
            futureType = args.getInt("future_type", 109);
        }
    }

    private void submitRegistration() {
        // The stored purchase token and SKU default to empty and DEFAULT_SUBSCRIPTION_SKU. Both
        // keys are removed after a 201 registration reply.
        String purchaseToken = appSettings.getString("sa_pro_purchase_tooken", "");
        String subscriptionSku = appSettings.getString("sa_pro_subscription_sku",
                BillingConstants.DEFAULT_SUBSCRIPTION_SKU);
        final String packageName = getActivity().getPackageName();

        Long sessId = AnalyticsManager.getInstance().getSessionId();
        String sessStartDt = AnalyticsManager.getInstance().getSessionStart();

        // An analytics session is attached only when both the id and the start time exist. If
        // either is null, the user is sent without one.
        AmplitudeSession session = sessId != null && sessStartDt != null
                ? new AmplitudeSession(sessId, sessStartDt, null) : null;

        String password = viewModel.getRegistrationPassword();
        // The same registration password fills both password arguments of User.
        User user = new User(viewModel.getEmail(),
                password, password, session, getStoreName(), purchaseToken, subscriptionSku, "", packageName);

        if (getArguments() != null) {
            Bundle arguments = getArguments();
            boolean isTrial = arguments.getBoolean("is_trial", false);
            // The trial path returns early, so only one registration call is made. Its reply comes
            // as action_registration_for_trial, and activation is asked for only when futureType
            // is 117.
            if (isTrial) {
                final boolean isTrialActivated = futureType == 117;
                AppServices.getInstance().getSyncService().registrationForTrial(user, isTrialActivated);
                return;
            }
        }
        AppServices.getInstance().getSyncService().registration(user);
    }

    @Override
    protected void onServiceActionResult(String action, int resultCode, Bundle resultData) {
        // Runs for every reply, before the switch, whatever the action or result code.
        connectGoogleApi();
        switch (action) {
            case "action_registration_for_trial":
                // Only 201 counts as success. Email and password are put on the activity's own
                // intent, which goes back with result 2 before the trial is marked started and the
                // activity closes.
                if (resultCode == 201) {
                    AnalyticsManager.getInstance().trackSignUp(viewModel.getEmail(),
                            AnalyticsManager.getInstance()
                                    .toSignUpType(futureType));
                    Intent intent = getActivity().getIntent();
                    intent.putExtra(TrialLoginActivity.EXTRA_LOGIN, viewModel.getEmail());
                    intent.putExtra(TrialLoginActivity.EXTRA_PASSWORD, viewModel.getPassword());
                    getActivity().setResult(2, intent);
                    AppPreferences.getInstance().markTrialStarted();
                    getActivity().finish();
                } else if (resultCode == 490) {
                    String errorBody = resultData.getString("bundle_error_body");
                    MinimalVersionErrorModel versionErrorModel =
                            new Gson().fromJson(errorBody, MinimalVersionErrorModel.class);
                    String errorMessage = versionErrorModel.toString();
                    showLoginError(errorMessage);
                    passwordField.setHideUnderline(false);
                    passwordField.setError(errorMessage);
                    if (progressHelper.isShowing()) {
                        progressHelper.dismiss();
                    }
                } else {
                    showResultMessage(resultData);
                }
                break;
            case "action_check_username":
                if (resultCode == 200) {
                    // A missing flag defaults to false, so the email is treated as already taken.
                    boolean isUserNameFree = resultData.getBoolean("bundle_result", false);
                    if (isUserNameFree) {
                        submitRegistration();
                    } else {
                        if (progressHelper.isShowing()) {
                            progressHelper.dismiss();
                        }
                        showLoginErrorRes(R.string.this_email_already_used);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.existing_account);
                        builder.setMessage(R.string.existing_account_dialog_text);
                        // Confirming posts RegistrationFailedEvent with the typed email, and
                        // cancelling just closes the dialog.
                        builder.setPositiveButton(getResources().getText(R.string.ok), (dialog, which) ->
                                EventBusProvider.getInstance().post(new RegistrationFailedEvent(loginField.getText()
                                        .toString())));
                        builder.setNegativeButton(getResources().getText(R.string.cancel).toString().toUpperCase(), (dialog, which) -> dialog.cancel());
                        final AlertDialog dialog = builder.create();
                        // The button colours are set in the show listener because the dialog's
                        // buttons exist only once it is shown.
                        dialog.setOnShowListener(dialog1 -> {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                    getResources().getColor(R.color.accent));
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                                    getResources().getColor(R.color.black_alpha_54));
                        });
                        dialog.show();
                    }
                } else {
                    // Falls back to the format error text when the reply carries no message.
                    String resultMessage = resultData.getString("bundle_result_message", getString(R.string.error_incorrect_format));
                    if (progressHelper.isShowing()) {
                        progressHelper.dismiss();
                    }
                    showLoginError(resultMessage);
                }
                break;
            case "action_registration":
                if (resultCode == 201) {
                    // The two separate edits remove both purchase keys, the same end result as one
                    // combined edit. The login that follows reports back as action_login.
                    appSettings.edit()
                            .remove("sa_pro_purchase_tooken")
                            .apply();
                    appSettings.edit()
                            .remove("sa_pro_subscription_sku")
                            .apply();
                    startExperimentalLogin();
                } else {
                    showResultMessage(resultData);
                }
                break;
            case "action_login":
                // 200 or 201 moves on to key generation. Any other code is shown as a wrong
                // password.
                if (resultCode == 200 || resultCode == 201) {
                    handleRegistrationResult(resultData);
                } else {
                    showWrongPasswordError();
                }
                break;
        }
    }

    private void showWrongPasswordError() {
        if (progressHelper.isShowing()) {
            progressHelper.dismiss();
        }
        showLoginErrorRes(R.string.error_wrong_login_password);
        passwordField.setHideUnderline(false);
        passwordField.setError(getString(R.string.error_wrong_login_password));
    }

    /**
     * Shared by the failed registration branches. It closes the indicator and shows the server
     * message, or the format error when none is given.
     */
    private void showResultMessage(Bundle resultData) {
        String resultMessage = resultData.getString("bundle_result_message", getString(R.string.error_incorrect_format));
        if (progressHelper.isShowing()) {
            progressHelper.dismiss();
        }
        showLoginError(resultMessage);
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        syncIdentitiesCheckBox = view.findViewById(R.id.checkBoxSyncSshKeyPassword);
        // The forgot-password button is hidden and the password label changed, since this screen
        // reuses the login layout from the parent.
        syncIdentitiesCheckBox.setVisibility(View.GONE);
        view.findViewById(R.id.buttonForgotPassword)
                .setVisibility(View.GONE);
        passwordField.setFloatingLabelText(getString(R.string.set_password_hint));

        setupPasswordStrength(view);
        setupAlreadyHaveAccount(view);
        setupCreateAccountButton(view);
    }

    @Override
    protected void onGoogleApiConnected() {
    }

    /**
     * With a null type, future_type is left out and futureType stays 109.
     */
    public static RegistrationFragment newInstance(boolean isTrial, Integer type) {
        Bundle args = new Bundle();
        RegistrationFragment fragment = new RegistrationFragment();
        args.putBoolean("is_trial", isTrial);
        if (type != null) {
            args.putInt("future_type", type);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void onSubmitLogin() {
        InternetConnectionChecker.check(getActivity(), isAvailable -> {
            if (!isAvailable) {
                showToast(R.string.toast_internet_available);
            } else {
                saveCredentialsToViewModel();
                // Unlike the login screen, the indicator is shown before validation, so each
                // validation failure in validateAndCheckUsername has to close it again.
                if (!progressHelper.isShowing()) {
                    progressHelper.show(getContext());
                }
                validateAndCheckUsername();
            }
            return null;
        });
    }

    /**
     * Steps run in order: email format, non-empty password, save the sync-identities setting, then
     * checkUserName. The username reply arrives as action_check_username.
     */
    private void validateAndCheckUsername() {
        if (!EmailUtils.isValidEmail(viewModel.getEmail())) {
            progressHelper.dismiss();
            showLoginErrorRes(R.string.error_incorrect_format);
            return;
        }
        if (TextUtils.isEmpty(viewModel.getPassword())) {
            progressHelper.dismiss();
            passwordField.setError(getString(R.string.error_empty_password));
            return;
        }
        appSettings.edit()
                .putBoolean(getString(R.string.settings_key_sync_identities), syncIdentitiesCheckBox.isChecked())
                .apply();
        AppServices.getInstance().getSyncService().checkUserName(viewModel.getEmail());
    }

    private void setupAlreadyHaveAccount(View view) {
        Button loginButton = view.findViewById(R.id.alreadyHaveAnAccount);
        view.findViewById(R.id.alreadyHaveAnAccountLayout)
                .setVisibility(View.VISIBLE);
        loginButton.setOnClickListener(v -> {
            // The login screen is started through a posted Handler message, so it runs after this
            // click has already asked the activity to finish. FLAG_ACTIVITY_FORWARD_RESULT hands
            // this activity's result target on to LoginActivity.
            new Handler().post(() -> {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                intent.setAction("sa_action_login");
                intent.putExtra("is_need_update_subscription", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
            });
            getActivity().finish();
        });
    }

    private void setupPasswordStrength(View view) {
        PasswordStrengthBar passwordStrengthBar = view.findViewById(R.id.password_strength_bar);
        passwordStrengthBar.setVisibility(View.VISIBLE);

        LiveData<Integer> strengthLiveData = passwordViewModel.getStrength();
        // The observer follows this fragment's lifecycle, and a null score is skipped, so the bar
        // keeps its last value.
        strengthLiveData.observe(this, strength -> {
            if (strength != null) {
                passwordStrengthBar.setStrength(strength);
            }
        });

        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each finished edit pushes the full text to the view model, which starts a new
                // measurement.
                String password = s.toString();
                passwordViewModel.setPassword(password);
            }
        };

        passwordField.addTextChangedListener(tw);
    }

    private void setupCreateAccountButton(View view) {
        Button createAccountButton = view.findViewById(R.id.login_button);
        createAccountButton.setText(R.string.create_account);
        createAccountButton.setOnClickListener(v -> onSubmitLogin());
    }

    /**
     * The success step pushes first settings and finishes with result 1 only while the fragment is
     * visible. Otherwise it just closes the indicator.
     */
    private void handleRegistrationResult(Bundle registrationBundle) {
        generateKeysAndLogin(() -> {
            if (progressHelper.isShowing()) {
                progressHelper.dismiss();
            }

            if (isVisible()) {
                SASettings settings = new SASettings(getActivity());
                mSyncServiceHelper.putSettingsFirstly(settings);

                getActivity().setResult(1, getActivity().getIntent());
                getActivity().finish();
            }
        }, errorText -> {
            if (progressHelper.isShowing()) {
                progressHelper.dismiss();
            }
            new AlertDialog.Builder(getActivity())
                    .setMessage(errorText)
                    .setTitle("Registration")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }, registrationBundle);
    }

    /**
     * switchMap watches only the LiveData for the latest password. A slower thread started for an
     * earlier value still posts, but to a LiveData nobody observes any more, so stale scores never
     * reach the bar. zxcvbn scores run from 0 to 4. If measuring fails, nothing is posted.
     */
    public static class PasswordStrengthViewModel extends ViewModel {

        private MutableLiveData<String> password;
        private LiveData<Integer> strength;

        public PasswordStrengthViewModel() {
            password = new MutableLiveData<>();

            // The strength is measured on a background thread for every new password value.
            strength = Transformations.switchMap(password, password -> {
                MutableLiveData<Integer> strengthLiveData = new MutableLiveData<>();
                Runnable measureSecurity = () -> {
                    try {
                        Zxcvbn zxcvbn = new Zxcvbn();
                        Integer score = zxcvbn.measure(password).getScore();
                        strengthLiveData.postValue(score);
                    } catch (NumberFormatException formatException) {
                        Timber.e(formatException);
                    } catch (Exception ex) {
                        Timber.e(ex);
                        Crashlytics.logException(ex);
                    }
                };

                Thread thread = new Thread(measureSecurity);
                thread.start();
                return strengthLiveData;
            });

            // Setting an empty string right away starts a first measurement, so the bar gets a
            // score before any typing.
            password.setValue("");
        }

        public void setPassword(String password) {
            // setValue has to run on the main thread, which holds here because afterTextChanged
            // calls it from the UI.
            this.password.setValue(password);
        }

        public LiveData<Integer> getStrength() {
            return strength;
        }
    }
}
