/*
 * Stand-in for Google Play Billing, which this build cannot have: only the members the app calls.
 * It answers as a store where nothing has been paid for; see BillingClient.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase read from its JSON text: orderId, productIds (an array), purchaseState (a
 * PurchaseState value), purchaseTime, purchaseToken and acknowledged.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final JSONObject iJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException { iJson = new JSONObject(jsonPurchaseInfo); }

    public String getOrderId() { return iJson.optString("orderId"); }
    public int getPurchaseState() { return iJson.optInt("purchaseState"); }
    public long getPurchaseTime() { return iJson.optLong("purchaseTime"); }
    public String getPurchaseToken() { return iJson.optString("purchaseToken"); }
    public boolean isAcknowledged() { return iJson.optBoolean("acknowledged"); }

    public List<String> getSkus() {
        List<String> skus = new ArrayList<String>();
        JSONArray array = iJson.optJSONArray("productIds");
        if (array != null) for (int i = 0; i < array.length(); i++) skus.add(array.optString(i));
        return skus;
    }
}
