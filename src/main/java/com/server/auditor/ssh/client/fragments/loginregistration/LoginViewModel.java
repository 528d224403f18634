/*
 * ViewModel holding the credentials entered during login or registration, so they outlive
 * configuration changes. The plain password and its hash are set separately. getEmail returns the
 * username field and getRegistrationPassword returns the hash field, so each is null until its
 * setter has run.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import androidx.lifecycle.ViewModel;

/**
 * Credentials shared by LoginActivity and its fragments.
 */
public class LoginViewModel extends ViewModel {
    private String username;
    private String password;
    private String hashedPassword;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public void setHashedPassword(String hashedPassword) {
        this.hashedPassword = hashedPassword;
    }

    /**
     * The login is the email.
     */
    public String getEmail() {
        return username;
    }

    /**
     * Registration sends the hash, so the new account logs in with the same UserAuthModel.
     */
    public String getRegistrationPassword() {
        return hashedPassword;
    }
}
