/*
 * Resolves a theme attribute, following references, and returns its raw data; an unresolved
 * attribute gives 0.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeUtils {

    public static int getThemeAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
