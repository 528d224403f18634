/*
 * Rejects null or empty input before matching the whole text against the platform's email pattern.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;
import android.util.Patterns;

public final class EmailUtils {

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
