/*
 * Login and team check body; Gson sends username, password and any tokens set. A successful login
 * keeps this model, so tokens set later also go out with the settings push.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

/** Login and team check request body; the password is already hashed. */
public class UserAuthModel {
    private final String username;
    private final String password;
    private String pushToken;
    private String authyToken;

    public UserAuthModel(String username, String hashedPassword) {
        this.username = username;
        this.password = hashedPassword;
    }

    public String getUsername() {
        return username;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setAuthyToken(String authyToken) {
        this.authyToken = authyToken;
    }
}
