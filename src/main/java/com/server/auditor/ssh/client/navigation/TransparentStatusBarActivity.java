/*
 * Base activity that turns on edge-to-edge drawing when a subclass's getLayoutMode returns 1; any
 * other value leaves the window unchanged.
 */
package com.server.auditor.ssh.client.navigation;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public abstract class TransparentStatusBarActivity extends AppCompatActivity {

    /**
     * 1 lays the content out under a transparent status bar, 0 keeps it below the bar.
     */
    protected int getLayoutMode() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs inside onCreate, so an override cannot rely on fields the subclass sets after
        // calling super.onCreate.
        if (getLayoutMode() == 1) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
