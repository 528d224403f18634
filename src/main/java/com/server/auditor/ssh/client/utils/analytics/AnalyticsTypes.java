/*
 * Enum values AnalyticsManager takes as the platform and the sign-up kind of tracked events.
 */
package com.server.auditor.ssh.client.utils.analytics;

public final class AnalyticsTypes {

    public enum Platform {
        ANDROID_APP
    }

    public enum SignUpType {
        REGULAR, TRIAL, OTHER
    }
}
