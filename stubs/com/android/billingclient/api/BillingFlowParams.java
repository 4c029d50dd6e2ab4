/*
 * Builds empty flow params: setSkuDetails ignores its argument, unlike the library, whose params
 * carry it.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(); }
    }

    public static Builder newBuilder() { return new Builder(); }
}
