/*
 * Empty activity that only names the preference key for a completed welcome.
 */
package com.server.auditor.ssh.client.onboarding;

import androidx.appcompat.app.AppCompatActivity;

public class WelcomeActivity extends AppCompatActivity {
    public static final String PREF_WELCOME_COMPLETED = "pref_welcome_completed";
}
