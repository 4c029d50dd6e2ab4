/*
 * Stand-in for Google Play Billing, which this build cannot have: only the members the app calls.
 * It answers as a store where nothing has been paid for; see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details);
}
