/*
 * Base activity whose setContentLayout inflates a layout, then passes the window's content frame
 * to bindContentViews as both root and content; subclasses may override that hook.
 */
package com.server.auditor.ssh.client;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public abstract class SshBaseFragmentActivity extends AppCompatActivity {

    protected void setContentLayout(int layoutResID) {
        setContentView(layoutResID);
        ViewGroup content = findViewById(android.R.id.content);
        bindContentViews(content, content);
    }

    /**
     * Keeps the content below the status bar.
     */
    protected void bindContentViews(View root, ViewGroup content) {
        root.setFitsSystemWindows(true);
    }
}
