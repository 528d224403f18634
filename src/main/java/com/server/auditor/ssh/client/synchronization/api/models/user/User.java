/*
 * Immutable registration body. Gson writes each field under its Java name and leaves out null
 * fields, since the Gson used sets no serializeNulls. registrationForTrial adds trialActivated
 * beside these fields at the top level.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

/** The registration request body. */
public class User {
    private final String email;
    private final String password;
    private final String passwordConfirm;
    private final AmplitudeSession session;
    private final String storeName;
    private final String purchaseToken;
    private final String sku;
    private final String promoCode;
    private final String packageName;

    public User(String email, String password, String passwordConfirm, AmplitudeSession session,
                String storeName, String purchaseToken, String sku, String promoCode,
                String packageName) {
        this.email = email;
        this.password = password;
        this.passwordConfirm = passwordConfirm;
        this.session = session;
        this.storeName = storeName;
        this.purchaseToken = purchaseToken;
        this.sku = sku;
        this.promoCode = promoCode;
        this.packageName = packageName;
    }
}
