/*
 * Stand-in for Google Play Billing, which this build cannot have: only the members the app calls.
 * It answers as a store where nothing has been paid for; see BillingClient.
 */
package com.android.billingclient.api;

public class BillingResult {
    public static final class Builder {
        private int iResponseCode;

        public Builder setResponseCode(int responseCode) { iResponseCode = responseCode; return this; }
        public BillingResult build() { return new BillingResult(iResponseCode); }
    }

    private final int iResponseCode;
    private BillingResult(int responseCode) { iResponseCode = responseCode; }

    public static Builder newBuilder() { return new Builder(); }

    public int getResponseCode() { return iResponseCode; }
    public String getDebugMessage() { return ""; }
}
