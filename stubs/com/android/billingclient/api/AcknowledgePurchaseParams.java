/*
 * Builds empty acknowledge params: setPurchaseToken ignores its token, unlike the library, whose
 * params carry it to acknowledgePurchase.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static final class Builder {
        public Builder setPurchaseToken(String purchaseToken) { return this; }
        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(); }
    }

    public static Builder newBuilder() { return new Builder(); }
}
