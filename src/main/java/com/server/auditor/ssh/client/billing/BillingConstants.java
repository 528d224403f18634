/*
 * Holds the default subscription SKU string as a shared constant.
 */
package com.server.auditor.ssh.client.billing;

public final class BillingConstants {
    public static final String DEFAULT_SUBSCRIPTION_SKU = "pro_monthly";
}
