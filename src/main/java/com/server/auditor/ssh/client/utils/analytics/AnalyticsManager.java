/*
 * Records login and sign-up events by writing them to the Timber log, and turns an integer sign-up
 * code into a SignUpType. A single eagerly created instance holds a session id read from the clock
 * when the class loads, and getSessionStart renders that same value as an ISO-8601 instant.
 */
package com.server.auditor.ssh.client.utils.analytics;

import java.time.Instant;

import timber.log.Timber;

/**
 * No analytics service runs here: events go to the log.
 */
public class AnalyticsManager {
    private static final AnalyticsManager instance = new AnalyticsManager();

    /**
     * Milliseconds since the epoch at class load, used both as the session id and as the start
     * time.
     */
    private final long sessionId = System.currentTimeMillis();

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public String getSessionStart() {
        return Instant.ofEpochMilli(sessionId).toString();
    }

    public void trackLogin(AnalyticsTypes.Platform platform, String email) {
        Timber.i("login %s %s", platform, email);
    }

    public void trackSignUp(String email, AnalyticsTypes.SignUpType type) {
        Timber.i("sign up %s %s", type, email);
    }

    /**
     * 109 is a regular registration and 117 one for the trial.
     */
    public AnalyticsTypes.SignUpType toSignUpType(int futureType) {
        switch (futureType) {
            case 109:
                return AnalyticsTypes.SignUpType.REGULAR;
            case 117:
                return AnalyticsTypes.SignUpType.TRIAL;
            default:
                return AnalyticsTypes.SignUpType.OTHER;
        }
    }
}
