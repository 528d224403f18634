/*
 * Screen that lets the user choose how to handle local data on team login and reports the choice
 * to its caller as the activity result. Keeping the data returns RESULT_OK, dismissing returns
 * RESULT_CANCELED, and deleting returns -32, but only after a confirmation dialog. On devices
 * whose isTablet resource is false the screen is locked to portrait. Buttons are found through a
 * small per-id view cache.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;

import java.util.HashMap;

public final class TeamLoginActivity extends TransparentStatusBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested before super.onCreate and before the layout is set.
        restrictOrientationForPhone();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_login_activity_layout);
        setupButtons();
    }

    private void restrictOrientationForPhone() {
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void setupButtons() {
        Button keepAndAddData = (Button) findViewCached(R.id.add_data_to_team_account);
        keepAndAddData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        Button deleteData = (Button) findViewCached(R.id.delete_data_from_device);
        deleteData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteConfirmationDialog();
            }
        });

        Button dismissLogin = (Button) findViewCached(R.id.dismiss_team_login);
        dismissLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void showDeleteConfirmationDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.team_subscription_login_delete_dialog_title)
                .setMessage(R.string.team_subscription_login_delete_dialog_message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -32 is returned only after the user confirms; Cancel closes the dialog
                        // and leaves the screen open.
                        setResult(-32);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> dialogInterface.dismiss())
                .create();
        dialog.show();
    }

    /**
     * Created on the first lookup and kept for the life of the activity.
     */
    private HashMap<Integer, View> viewCache;

    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // Each id is looked up once and cached. A lookup that finds nothing stores null, which
        // reads back as a miss, so that id is searched again next time.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
