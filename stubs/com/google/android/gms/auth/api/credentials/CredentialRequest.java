/*
 * Stand-in for Google's credentials service (play-services), a sign-in service that cannot run
 * here: only the members the app calls.
 */
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {
    final boolean passwordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public static class Builder {
        private boolean passwordLoginSupported;

        public Builder setPasswordLoginSupported(boolean supported) {
            passwordLoginSupported = supported;
            return this;
        }

        /**
         * This never throws, while the play-services build() throws IllegalStateException when
         * password login is off and no account types are set.
         */
        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}
