/*
 * Stand-in for Google's credentials service (play-services), a sign-in service that cannot run
 * here: only the members the app calls.
 */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Saved credentials live in memory; the app saves none, so only a test's own call adds one.
 */
public class CredentialsApi {
    private final Map<String, Credential> saved = new LinkedHashMap<>();

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        saved.put(credential.getId(), credential);
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        // With several credentials saved, this returns the earliest; play-services instead asks
        // the user to choose through a resolution.
        Credential credential = request.passwordLoginSupported && !saved.isEmpty()
                ? saved.values().iterator().next() : null;
        return new PendingResult<>(new CredentialRequestResult(credential));
    }

    /**
     * 8 is the service's internal-error code, given when nothing was saved under that id.
     */
    public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
        return new PendingResult<>(new Status(saved.remove(credential.getId()) != null ? 0 : 8));
    }
}
