/*
 * Tints a Toolbar's title and its navigation icon in one colour; the icon gets a SRC_ATOP colour
 * filter only when the toolbar has one.
 */
package com.server.auditor.ssh.client.utils;

import android.graphics.PorterDuff;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarUtils {

    /**
     * Colours the title and the navigation icon.
     */
    public static void setColor(Toolbar toolbar, int color) {
        toolbar.setTitleTextColor(color);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
