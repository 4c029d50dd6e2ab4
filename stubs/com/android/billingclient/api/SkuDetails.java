/*
 * Stand-in for Google Play Billing, which this build cannot have: only the members the app calls.
 * It answers as a store where nothing has been paid for; see BillingClient.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String iSku;

    SkuDetails(String sku) { iSku = sku; }
}
