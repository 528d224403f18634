/*
 * Stand-in for Google's credentials service (play-services), a sign-in service that cannot run
 * here: only the members the app calls.
 */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class CredentialRequestResult implements Result {
    private final Credential credential;

    CredentialRequestResult(Credential credential) {
        this.credential = credential;
    }

    /**
     * 4 is the service's code for "no saved credential, sign-in required".
     */
    @Override
    public Status getStatus() {
        return new Status(credential != null ? 0 : 4);
    }

    public Credential getCredential() {
        return credential;
    }
}
