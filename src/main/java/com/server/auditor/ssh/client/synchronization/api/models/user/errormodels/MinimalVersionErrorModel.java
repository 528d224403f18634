/*
 * toString gives the user-facing text; a body without minimalVersion yields version 0 in it.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

/** Body of a 490 answer. */
public class MinimalVersionErrorModel {
    private int minimalVersion;

    @Override
    public String toString() {
        return "This app version is no longer supported. Please update to version "
                + minimalVersion + " or later.";
    }
}
