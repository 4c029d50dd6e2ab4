package com.briravex.setNotificationPolicy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.briravex.utilities.AdsUtilities;

import java.util.Collections;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: the device's Do Not Disturb settings (Robolectric's NotificationManager),
 * the app's screens and the dialogs they show.
 */
abstract class AppTestCase {
    /**
     * Robolectric keeps static fields from one test to the next, and creates the next test's Main
     * before its @Before: each test ends as its process would.
     */
    @After
    public void endProcess() {
        ReflectionHelpers.setStaticField(ApplicationPreferences.class, "iInstance", null);
        ReflectionHelpers.setStaticField(AdsUtilities.class, "iInitialized", false);
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    static NotificationManager notificationManager() { return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE); }

    static void grantAccess(boolean granted) { shadowOf(notificationManager()).setNotificationPolicyAccessGranted(granted); }

    static void setPolicy(int categories, int callSenders, int messageSenders, int effects, int conversationSenders) {
        grantAccess(true);
        notificationManager().setNotificationPolicy(new NotificationManager.Policy(categories, callSenders, messageSenders, effects, conversationSenders));
    }

    static NotificationManager.Policy policy() { return notificationManager().getNotificationPolicy(); }

    /**
     * Plays the store: the billing stand-in's listener, InAppPurchaseObserver, hears of a purchase.
     */
    static void storeReports(String sku, int state, boolean acknowledged) throws Exception {
        String json = String.format("{\"orderId\":\"order\",\"productIds\":[\"%s\"],\"purchaseState\":%d,\"purchaseTime\":0,\"purchaseToken\":\"token\",\"acknowledged\":%b}",
                sku, state, acknowledged);
        InAppPurchaseObserver observer = ReflectionHelpers.getField(Main.getInstance(), "iInAppPurchaseObserver");
        observer.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(json, "signature")));
        idle();
    }

    static final String PRO_SKU = BuildConfig.APPLICATION_ID + ".pro";

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static MainActivity startMain() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static MainPreferencesFragment mainScreen(MainActivity activity) { return (MainPreferencesFragment) activity.getCurrentFragment(); }

    /**
     * Clicks the entry as its list row does.
     */
    static void click(PreferenceFragment fragment, String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        idle();
    }

    static AlertDialog latestDialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Taps a row of a ListSelectionDialog.
     */
    static void choose(AlertDialog dialog, int row) {
        ListView list = dialog.findViewById(R.id.list);
        list.getAdapter().getView(row, null, list).performClick();
    }
}
