/*
 * Event holding one message string, which LoginActivity passes to the login fragment.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

public class RegistrationFailedEvent {
    private String message;

    public RegistrationFailedEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
