/*
 * Tracks whether the user owns the in-app product whose id is the app's package name plus ".pro",
 * using the Play Billing client. The constructor connects, and each successful connection either
 * queries existing purchases or, when a buy was requested while disconnected, resumes that buy
 * through a product-details query and the billing flow. Purchase lists from both paths go through
 * onPurchasesUpdated, which acknowledges new purchases and reports ownership; results reach the
 * rest of the app as broadcasts and through hasPayedFor. A shared lock guards the connecting flag
 * and the activity waiting to buy, since billing callbacks can arrive on other threads.
 */
package com.briravex.setNotificationPolicy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.Arrays;
import java.util.List;

public class InAppPurchaseObserver implements PurchasesUpdatedListener, BillingClientStateListener, AcknowledgePurchaseResponseListener {
    public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
    public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";
    public static final String EXTRA_STATE = "state";

    /**
     * Twelve hours (43,200,000 ms) before an owned state is checked again against the store.
     */
    private static final long HAS_PAYED_FOR_CACHE_TIME_IF_OK = (12l * 60 * 60 * 1000);
    /**
     * One hour (3,600,000 ms) before a not-owned state is checked again, so a new purchase is
     * noticed sooner.
     */
    private static final long HAS_PAYED_FOR_CACHE_TIME_IF_KO = (60l * 60 * 1000);

    private static final String PRO_PACKAGE_SUFFIX = ".pro";

    /**
     * Java monitors are reentrant, so methods holding this lock can call each other without
     * blocking.
     */
    private final Object iSynchronizationObject = new Object();
    private final Context iContext;
    private final String iProPackageName;
    private final BillingClient iBillingClient;

    private boolean iBillingSupported = false;
    private boolean iHasPayedFor = false;
    /**
     * Non-null while a buy waits for a connection or product details; it is cleared once the flow
     * launches or the buy is cancelled.
     */
    private Activity iActivity = null;
    /**
     * Prevents a second startConnection while one is in progress; both connect and disconnect
     * callbacks reset it.
     */
    private boolean iConnecting = false;

    InAppPurchaseObserver(Context context) {
        iContext = context;
        iProPackageName = iContext.getPackageName() + PRO_PACKAGE_SUFFIX;
        showLog("Trying to setup billing service");
        iBillingClient = BillingClient.newBuilder(iContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Connecting here means the first purchase query starts as soon as the service is ready.
        connect();
    }

    private void showLog(Exception e) {
        LogUtilities.show(this, e);
    }

    private void showLog(String message) {
        LogUtilities.show(this, message);
    }

    private void showLog(BillingResult billingResult, String message) {
        String debugMessage = billingResult.getDebugMessage();
        // With code 0 and an empty debug message this logs "Billing setup completion result is 0";
        // a non-empty message is appended in parentheses.
        showLog(String.format("%s completion result is %s", message, String.format(StringUtilities.isNullOrEmpty(debugMessage) ? "%d" : "%d (%s)",billingResult.getResponseCode(), debugMessage)));
    }

    private void connect() {
        showLog("Trying to connect to billing service");
        synchronized (iSynchronizationObject) {
            // When the client is already ready, no new connection is made and the connected
            // handling runs directly, which is how queryPurchases triggers a fresh query.
            if (iBillingClient.isReady()) onBillingServiceConnected();
            else {
                if (! iConnecting) {
                    iConnecting = true;
                    iBillingClient.startConnection(this);
                }
            }
        }
    }

    private void queryPurchases () {
        connect();
    }

    @Override
    public void onBillingSetupFinished (BillingResult result) {
        showLog(result, "Billing setup");
        if (iBillingClient.isReady()) {
            onBillingServiceConnected();
            // Only BILLING_UNAVAILABLE marks billing as unsupported; any other code from a ready
            // client counts as supported.
            iBillingSupported = (result.getResponseCode() != BillingResponseCode.BILLING_UNAVAILABLE);
            iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED).putExtra(EXTRA_STATE, iBillingSupported));
        }
    }

    private void onBillingServiceConnected() {
        synchronized (iSynchronizationObject) {
            showLog("Billing service connected");
            iConnecting = false;
            // With no buy waiting, the owned purchases are fetched; otherwise the waiting buy goes
            // ahead.
            if (iActivity == null) iBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                    onPurchasesUpdated(result, purchases, true);
                }
            });
            else buyProVersion(iActivity);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        synchronized (iSynchronizationObject) {
            showLog("Billing service disconnected");
            iConnecting = false;
        }
    }

    private void onProPackageBuyStateChanged(boolean bought) {
        synchronized (iSynchronizationObject) {
            showLog(String.format("PRO package %s been bought", (bought ? "has" : "hasn't")));
            // The stored time drives when hasPayedFor asks the store again.
            ApplicationPreferences.getInstance(iContext).putLong("last-license-verification-time", System.currentTimeMillis());
            iHasPayedFor = bought;
            iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED).putExtra(EXTRA_STATE, iHasPayedFor));
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse (BillingResult result) {
        showLog(result, "Buy acknowledge");
        // Only a successful acknowledgement reports the product as owned; a failed one leaves the
        // previous state.
        if (result.getResponseCode() == BillingResponseCode.OK) onProPackageBuyStateChanged(true);
    }

    private boolean isProVersionSku(Purchase purchase) {
        List<String> skus = purchase.getSkus();
        // A purchase can cover several product ids; a match on any one of them counts.
        if (skus != null) for (String sku : skus) if (iProPackageName.equals(sku)) return(true);
        return(false);
    }

    private boolean acknowledgePurchase(Purchase purchase) {
        showLog(String.format(
                "Trying to acknowledge order identified by '%s' and related to SKU identified by '%s' (purchased on %s)",
                purchase.getOrderId(), StringUtilities.join(purchase.getSkus(), ", ", " and "),
                DateTimeUtilities.getDateTimeString(iContext, 0, purchase.getPurchaseTime(), true, true, false)));
        boolean acknowledged = isProVersionSku(purchase);
        iBillingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                acknowledged ? this : null);
        return(acknowledged);
    }

    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases, boolean requestedByTheApp) {
        // The third argument only changes the log text: true for purchases the app queried, false
        // for updates from the billing client.
        showLog(result, (requestedByTheApp ? "Purchases requested by the app" : "Purchases updated"));
        boolean hasBoughtPro = false;
        boolean acknowledging = false;
        boolean refunded = false;
        if ((purchases != null) && (! purchases.isEmpty())) {
            for (Purchase purchase : purchases) {
                showLog(String.format(
                        "State of order identified by '%s' related to SKU identified by '%s' is '%s' (purchased on %s)",
                        purchase.getOrderId(), StringUtilities.join(purchase.getSkus(), ", ", " and "),
                        StringUtilities.getStringByIndex(new String[] { "unespecified", "purchased", "pending" }, purchase.getPurchaseState(), "unknown"),
                        DateTimeUtilities.getDateTimeString(iContext, 0, purchase.getPurchaseTime(), true, true, false)));
                // Purchases in any state other than PURCHASED, such as pending ones, are logged
                // and otherwise skipped.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // A new pro purchase is only acknowledged here; its owned state is reported
                    // later by onAcknowledgePurchaseResponse.
                    if (! purchase.isAcknowledged()) acknowledging |= acknowledgePurchase(purchase);
                    else {
                        boolean purchaseRefunded = checkIfPurchaseRefunded(purchase);
                        if (isProVersionSku(purchase)) {
                            if (purchaseRefunded) refunded = true;
                            else hasBoughtPro = true;
                        }
                    }
                }
            }
        }
        // An owned pro purchase is reported at once; otherwise "not owned" is reported only when
        // no acknowledgement is pending and nothing was refunded. For an empty or null list all
        // three flags stay false, so false is reported.
        if (hasBoughtPro || (! acknowledging && ! refunded)) onProPackageBuyStateChanged(hasBoughtPro);
    }
    
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        onPurchasesUpdated(result, purchases, false);
    }
    
    public void cancelBuyProVersion() {
        synchronized (iSynchronizationObject) {
            // Clearing the waiting activity makes later connections query purchases instead of
            // launching the billing flow.
            iActivity = null;
        }
    }

    public boolean isBillingSupported() {
        return(iBillingSupported);
    }

    public boolean hasPayedFor() {
        // The cached value is returned at once; a triggered query only updates state and sends a
        // broadcast later.
        boolean hasPayedFor = iHasPayedFor;
        long now = System.currentTimeMillis();
        long lastLicenseVerificationTime = ApplicationPreferences.getInstance(iContext).getLong("last-license-verification-time", 0l);
        // After a verification at time T, an owned state is rechecked once now passes T plus 12
        // hours and a not-owned state once it passes T plus 1 hour; with no stored time T is 0, so
        // the first call always queries.
        long timeToDetectRefoundIfOk = lastLicenseVerificationTime + (hasPayedFor ? HAS_PAYED_FOR_CACHE_TIME_IF_OK : HAS_PAYED_FOR_CACHE_TIME_IF_KO);
        // Re-query when the cache expired or the stored time lies too far in the future
        if ((timeToDetectRefoundIfOk < now) || (timeToDetectRefoundIfOk > (now + (24 * 60 * 60 * 1000)))) queryPurchases();
        return(hasPayedFor);
    }

    private boolean checkIfPurchaseRefunded(Purchase purchase) {
        return(false);
    }

    private void buyProVersion(SkuDetails skuDetails) {
        Activity activity;
        synchronized (iSynchronizationObject) {
            // Taking and clearing the activity under the lock lets a waiting buy launch at most
            // once.
            activity = iActivity;
            iActivity = null;
        }
        // The activity may have closed while the asynchronous queries ran, and the flow is only
        // launched on a live one.
        if ((activity != null) && (! activity.isFinishing()) && (! activity.isDestroyed())) {
            showLog("Launching purchase flow activity");
            iBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
        }
    }

    private void buyProVersion() {
        try {
            iBillingClient.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(Arrays.asList(iProPackageName)).build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                            showLog(result, "Querying PRO InApp SKU");
                            // The flow starts only when exactly one product's details come back
                            // for the single requested id.
                            if ((result.getResponseCode() == BillingResponseCode.OK) && (details != null) && (details.size() == 1)) buyProVersion(details.get(0));
                        }
                    });
        } catch (Exception e) {
            showLog(e);
            // On failure the waiting activity is dropped so the next connection does not retry the
            // buy.
            cancelBuyProVersion();
        }
    }

    /**
     * Returns true when the buy request was accepted, not when the purchase completed; the outcome
     * arrives through onPurchasesUpdated and the broadcasts. With billing unsupported nothing
     * happens and false is returned.
     */
    public boolean buyProVersion(Activity activity) {
        boolean result = false;
        if (iBillingSupported) {
            synchronized (iSynchronizationObject) {
                iActivity = activity;
                // When the client is not ready, the stored activity lets onBillingServiceConnected
                // resume the buy after connecting.
                if (iBillingClient.isReady()) buyProVersion();
                else if (iBillingSupported) connect();
                result = true;
            }
        }
        return(result);
    }
}
