package com.briravex.setNotificationPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProVersionTest extends AppTestCase {
    private static final String VERSION = "app-version";
    private static final String BUY_IT = "buy-it";

    private static String version() { return context().getString(R.string.app_version); }

    /**
     * Scans every broadcast sent so far and keeps the last pro-state one. EXTRA_STATE defaults to
     * true, so false is returned only when the extra says false; with no such broadcast, last
     * stays null and the call throws.
     */
    private static boolean lastStateBroadcast() {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(intent.getAction())) last = intent;
        return last.getBooleanExtra(InAppPurchaseObserver.EXTRA_STATE, true);
    }

    @Test
    public void aProPurchaseMakesTheResumedScreenPro() throws Exception {
        // Before any purchase, ads are shown, the version summary has no pro mark, and buying is
        // enabled.
        MainPreferencesFragment screen = mainScreen(startMain());
        assertTrue(Main.getInstance().isShowingAds());
        assertEquals(version(), screen.findPreference(VERSION).getSummary());
        assertTrue(screen.findPreference(BUY_IT).isEnabled());

        // The already shown screen turns pro after the report, with no restart.
        storeReports(PRO_SKU, 1, true);
        assertFalse(Main.getInstance().isShowingAds());
        assertEquals(version() + " " + context().getString(R.string.pro), screen.findPreference(VERSION).getSummary());
        assertFalse(screen.findPreference(BUY_IT).isEnabled());
    }

    @Test
    public void whichPurchasesCount() throws Exception {
        startMain();
        // Another SKU does not count, and neither does the pro report with these arguments; only
        // the last call makes hasPayedFor true.
        storeReports("other.sku", 1, true);
        assertFalse(Main.getInstance().hasPayedFor());
        storeReports(PRO_SKU, 2, false);
        assertFalse(Main.getInstance().hasPayedFor());
        // Not acknowledged yet: acknowledged now, then counted.
        storeReports(PRO_SKU, 1, false);
        assertTrue(Main.getInstance().hasPayedFor());
    }

    @Test
    public void buyItAndThePremiumDialogEndUnpaid() {
        MainPreferencesFragment screen = mainScreen(startMain());
        click(screen, BUY_IT);
        assertFalse(lastStateBroadcast());
        // Clearing the recorded broadcasts makes the next check see only the boot-apply purchase
        // attempt.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        // The boot-apply entry is a premium feature, and confirming its dialog starts a purchase
        // that also ends unpaid and leaves ads and buying unchanged.
        click(screen, ApplicationPreferences.APPLY_DO_NOT_DISTURB_MODE_POLICIES_ON_BOOT_KEY);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(lastStateBroadcast());
        assertTrue(Main.getInstance().isShowingAds());
        assertTrue(screen.findPreference(BUY_IT).isEnabled());
    }

    @Test
    public void theSeventhTapOnTheVersionStartsTheRegistration() {
        MainActivity activity = startMain();
        ShadowActivity shadow = shadowOf(activity);
        // Six taps request nothing; the seventh requests GET_ACCOUNTS.
        for (int tap = 1; tap < 7; tap++) click(mainScreen(activity), VERSION);
        assertNull(shadow.getLastRequestedPermission());
        click(mainScreen(activity), VERSION);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Granting the permission and calling onRequestPermissionsResult directly starts the
        // account chooser. It is compared by component with one built for Google accounts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null).getComponent(), chooser.getComponent());

        // An added account gives the registration dialog an entry to preselect in its spinner; the
        // chooser's empty result intent is enough to open the dialog.
        shadowOf(AccountManager.get(context())).addAccount(new Account("user@example.com", "com.google"));
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent());
        AlertDialog registration = latestDialog();
        assertTrue(registration instanceof RegistrationDialog);
        assertEquals("user@example.com", ((Spinner) registration.findViewById(R.id.spinner)).getSelectedItem());
        // Registration stays disabled until key text is entered.
        assertFalse(registration.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        ((EditText) registration.findViewById(R.id.text)).setText("a key");
        assertTrue(registration.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        press(registration, DialogInterface.BUTTON_POSITIVE);
        // An invalid key shows a toast, stores neither the key nor the account, and leaves pro
        // features off.
        assertEquals(context().getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
        assertNull(ApplicationPreferences.getInstance(context()).getString(ApplicationPreferences.PRO_VERSION_KEY, null));
        assertNull(ApplicationPreferences.getInstance(context()).getString(ApplicationPreferences.PRO_VERSION_ACCOUNT_KEY, null));
        assertFalse(Main.getInstance().canUseProFeatures());
    }
}
