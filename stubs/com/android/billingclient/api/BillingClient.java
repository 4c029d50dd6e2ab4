/*
 * Stand-in for Google Play Billing, which this build cannot have: only the members the app calls.
 * It answers as a store where nothing has been paid for; see BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects at once, owns no purchase, answers a SKU query with the SKUs asked for, acknowledges
 * what it is asked to, and ends every purchase flow as cancelled by the user.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int OK = 0;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener iListener;

        public Builder setListener(PurchasesUpdatedListener listener) { iListener = listener; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(iListener); }
    }

    private final PurchasesUpdatedListener iListener;
    private boolean iReady = false;

    private BillingClient(PurchasesUpdatedListener listener) { iListener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    private static BillingResult result(int code) { return BillingResult.newBuilder().setResponseCode(code).build(); }

    public boolean isReady() { return iReady; }

    public void startConnection(BillingClientStateListener listener) {
        iReady = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<Purchase>());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (listener != null) listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) details.add(new SkuDetails(sku));
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        iListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), Collections.<Purchase>emptyList());
        return result(BillingResponseCode.OK);
    }
}
