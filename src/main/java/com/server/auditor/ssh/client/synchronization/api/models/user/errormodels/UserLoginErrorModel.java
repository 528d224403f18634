/*
 * Login error fields read from an error body; absent fields read as false or null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

public class UserLoginErrorModel {
    private boolean authBlocked;
    private String detail;

    public boolean isAuthBlocked() {
        return authBlocked;
    }

    public String getDetail() {
        return detail;
    }
}
