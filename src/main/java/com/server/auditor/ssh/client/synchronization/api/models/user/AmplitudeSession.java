/*
 * Immutable value that Gson writes as the session object of a registration body.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

public class AmplitudeSession {
    private final long id;
    private final String start;
    private final String end;

    public AmplitudeSession(long id, String start, String end) {
        this.id = id;
        this.start = start;
        this.end = end;
    }
}
