package com.server.auditor.ssh.client;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public abstract class SshBaseFragmentActivity extends AppCompatActivity {

    protected void setContentLayout(int layoutResID) {
        setContentView(layoutResID);
        bindContentViews(findViewById(android.R.id.content), findViewById(android.R.id.content));
    }

    /**
     * Keeps the content below the status bar.
     */
    protected void bindContentViews(View root, ViewGroup content) {
        root.setFitsSystemWindows(true);
    }
}
