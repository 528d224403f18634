/*
 * Activity that hosts either the login fragment or a registration fragment, chosen from the intent
 * action, under a toolbar whose title follows the same choice. For a Pro account with both a
 * stored purchase token and a subscription SKU, any action except login updates the subscription
 * and closes the screen without showing a fragment. It creates the LoginViewModel that its
 * fragments share, passes activity results on to the current fragment, and replaces it with a
 * login fragment when a RegistrationFailedEvent arrives.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarUtils;

import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends SshBaseFragmentActivity {
    private String action;
    /**
     * Stays null when showFragment closes the screen to update the subscription.
     */
    private AbstractLoginFragment mFragment;
    private ActionBar actionBar;
    private String purchaseToken;
    private String subscriptionSku;
    private Integer futureType;

    @Override
    protected void setContentLayout(int layoutResID) {
        // The passed layout is inflated into content_frame inside the toolbar container, not used
        // as the whole content view.
        setContentView(R.layout.login_flat_toolbar_scroll_activity_container);
        ViewGroup contentFrame = findViewById(R.id.content_frame);
        View.inflate(this, layoutResID, contentFrame);
        bindContentViews(findViewById(R.id.rootContentView), contentFrame);
    }

    private void showFragment() {
        // The checks run in order. For example, "sa_action_registration_for_trial" on a Pro
        // account with a saved token and SKU updates the subscription and finishes, while the same
        // action without those values shows trial registration.
        if (action.equals("sa_action_login")) {
            mFragment = LoginFragment.newInstance();
        } else if (App.getInstance().isPro() && !TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(subscriptionSku)) {
            AppServices.getInstance().getSyncService().updateSubscription(this, purchaseToken, subscriptionSku);
            finish();
            return;
        } else if (action.equals("sa_action_registration_for_trial")) {
            mFragment = RegistrationFragment.newInstance(true, futureType);
        } else {
            mFragment = RegistrationFragment.newInstance(false, null);
        }
        if (mFragment != null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.replace(R.id.container, mFragment);
            fm.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.fragment_container);
        // Registered for the activity's lifetime and unregistered in onDestroy, so
        // onRegistrationFailed gets events while this screen exists.
        EventBusProvider.getInstance().register(this);
        // Created before any fragment is added, so the fragments' activity-scoped lookups return
        // this instance.
        LoginViewModel viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);

        Intent intent = getIntent();
        if (intent != null) {
            this.action = intent.getAction();
            if (intent.hasExtra("future_type")) {
                // futureType stays null without the extra; 109 is returned only when the extra is
                // present but not an int.
                this.futureType = intent.getIntExtra("future_type", 109);
            }
        }

        // With the empty defaults, the TextUtils.isEmpty checks fail when nothing has been stored,
        // so the subscription branch is not taken.
        purchaseToken = App.getInstance().getSettings().getString("sa_pro_purchase_tooken", "");
        subscriptionSku = App.getInstance().getSettings().getString("sa_pro_subscription_sku", "");

        setupToolbar();
        showFragment();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar == null)
            return;

        // Picks the title by the same conditions that showFragment uses to pick the fragment.
        if ("sa_action_login".equals(action)) {
            actionBar.setTitle(R.string.login_screen);
        } else {
            if (App.getInstance().isPro() && !TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(subscriptionSku)) {
                actionBar.setTitle(R.string.update_subscription_screen);
            } else {
                actionBar.setTitle(R.string.registration_screen);
            }
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        ToolbarUtils.setColor(toolbar, ThemeUtils.getThemeAttrColor(this, R.attr.toolbarElementColor));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusProvider.getInstance().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets AbstractLoginFragment handle the credential read result with RC_READ.
        mFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Swaps in a LoginFragment built from the event's message and puts the change on the back
     * stack, so Back returns to registration. commitAllowingStateLoss lets the commit go through
     * even after the activity state is saved.
     */
    @Subscribe
    public void onRegistrationFailed(RegistrationFailedEvent event) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.replace(R.id.container, LoginFragment.newInstanceWithEmail(event.getMessage()));
        fm.addToBackStack(null);
        fm.commitAllowingStateLoss();
        actionBar.setTitle(R.string.login_screen);
    }
}
