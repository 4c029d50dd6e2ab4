/*
 * Stand-in for Google Play Billing, which this build cannot have: only the members the app calls.
 * It answers as a store where nothing has been paid for; see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    public static final class Builder {
        private final SkuDetailsParams iParams = new SkuDetailsParams();

        public Builder setType(String type) { return this; }
        public Builder setSkusList(List<String> skus) { iParams.iSkus = skus; return this; }
        public SkuDetailsParams build() { return iParams; }
    }

    private List<String> iSkus;

    public static Builder newBuilder() { return new Builder(); }

    public List<String> getSkusList() { return iSkus; }
}
