/*
 * Horizontal progress bar whose fill and tint follow a strength score; setMax(4) gives five steps,
 * one per COLORS entry.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Shows a zxcvbn score from 0 (weakest, red) to 4 (strongest, green).
 */
public class PasswordStrengthBar extends ProgressBar {
    private static final int[] COLORS = {0xFFD32F2F, 0xFFF57C00, 0xFFFBC02D, 0xFF7CB342, 0xFF388E3C};

    public PasswordStrengthBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(4);
    }

    /**
     * strength must lie in 0..4, since it is both the progress and the COLORS index; 2, for
     * example, fills half the bar with the third colour.
     */
    public void setStrength(int strength) {
        setProgress(strength);
        setProgressTintList(ColorStateList.valueOf(COLORS[strength]));
    }
}
