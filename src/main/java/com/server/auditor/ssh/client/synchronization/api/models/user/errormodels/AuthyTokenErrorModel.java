/*
 * Has no setters or constructor, so values come only from reflective parsing of the error body; a
 * field absent from the body reads as false or null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

/** Two-factor part of a login error body (487). */
public class AuthyTokenErrorModel {
    private boolean authyCodeRequired;
    private boolean authyCode;
    private String authyError;

    public boolean isAuthyCodeRequired() {
        return authyCodeRequired;
    }

    /** True when the sent two-factor code was wrong. */
    public boolean isAuthyCode() {
        return authyCode;
    }

    public String getAuthyError() {
        return authyError;
    }
}
