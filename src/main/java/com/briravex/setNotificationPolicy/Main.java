/*
 * Main is the application object: it sets up logging, notification channels and purchase tracking
 * at start, and decides which paid features are unlocked. Unlocking comes from an in-app purchase
 * or from a promo key that PromoCodeVerifier decrypts and checks against the device's Google
 * accounts, with results cached until clear or onSettingsRestored resets them. It also tracks a
 * terminated flag that checkRunnable uses to stop activities. Other classes reach the single
 * instance through getInstance, which returns null until onCreate has run. getInmutableNumber
 * hands out process-wide unique integers per class/key pair.
 */
package com.briravex.setNotificationPolicy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.RSA;

import java.io.InputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends Application implements Thread.UncaughtExceptionHandler {
    public static final String LAST_SHOWED_CHANGELOG_KEY = "last-showed-changelog";

    public static final String APPLY_ON_BOOT_NOTIFICATIONS_CHANNEL = "apply-on-boot-state-channel";

    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * Checks the "pro-key" preference against account names. A full registration needs the stored
     * "pro-account" to be one of the device's Google accounts. A small registration needs a key
     * whose account field is the wildcard.
     */
    private class PromoCodeVerifier {
        public static final String ACCOUNT_TYPE_GOOGLE = "com.google";

        private static final String ACCEPT_ALL_PACKAGES_MODIFIER = "*";
        private static final String ACCEPT_ALL_ACCOUNTS_MODIFIER = "*";

        /**
         * Names of the device accounts of type com.google, filled by loadAccountsData. A full
         * registration can only match one of these.
         */
        private final List<String> iAccounts;
        /**
         * Each Verified flag marks that the matching Registered value has been computed. Until
         * clear or onSettingsRestored resets it, the cached value is returned without decrypting
         * again.
         */
        private boolean iFullRegistrationVerified;
        private boolean iSmallRegistrationVerified;
        private boolean iFullRegistered;
        private boolean iSmallRegistered;

        public PromoCodeVerifier() {
            iAccounts = new ArrayList<String>();
            iFullRegistrationVerified = false;
            iSmallRegistrationVerified = false;
        }

        /**
         * Rebuilds the list from scratch on each call. Any failure, such as a missing accounts
         * permission, is logged and leaves the list empty or partly filled.
         */
        private void loadAccountsData() {
            try {
                iAccounts.clear();
                AccountManager accountManager = AccountManager.get(getBaseContext());
                Account[] accountList = accountManager.getAccounts();
                if (accountList != null) {
                    for (Account account : accountList) if (account.type.equals(ACCOUNT_TYPE_GOOGLE)) iAccounts.add(account.name);
                }
            } catch (Exception earg) {
                LogUtilities.show(this, earg);
            }
        }

        private void loadAccountsDataIfNotReadBefore() {
            if (iAccounts.isEmpty()) loadAccountsData();
        }

        /**
         * Returns the RSA-decrypted plain text, or null when the input is null or reading the raw
         * private key or decrypting fails.
         */
        private String decodeKey(String iKey) {
            String result = null;
            if (iKey != null) {
                try {
                    InputStream inputStream = getResources().openRawResource(R.raw.promo_codes_key);
                    PrivateKey privateKey = RSA.readPrivateKeyFromFile(inputStream);
                    result = RSA.rsaDecrypt(privateKey, iKey.trim());
                } catch (Exception earg) {
                    LogUtilities.show(this, earg);
                }
            }
            return result;
        }

        /**
         * Returns the first entry of accounts that the stored key grants, or null. The decrypted
         * key must split on commas into exactly three fields: package name or "*", account, and a
         * time in milliseconds. For example "*,*,0" matches a call with {"*"}. A non-numeric time
         * makes Long.parseLong throw out of this method, because only decodeKey catches
         * exceptions.
         */
        protected String isRegistered(String[] accounts) {
            String result = null;
            String key = ApplicationPreferences.getInstance(getBaseContext()).getString("pro-key", null);
            if (key != null) {
                key = decodeKey(key);
                if (key != null) {
                    String[] data = key.split(",");
                    if (data.length == 3) {
                        if (data[0].equals(getPackageName()) || data[0].equals(ACCEPT_ALL_PACKAGES_MODIFIER)) {
                            for (String account : accounts) {
                                if (data[1].equals(account)) {
                                    long time = Long.parseLong(data[2]);
                                    // A time of zero, or any time already earlier than the current
                                    // clock, lets the entry match.
                                    if ((time == 0) || (time < System.currentTimeMillis())) {
                                        result = account;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        public boolean isFullRegistered() {
            if (iFullRegistrationVerified == false) {
                iFullRegistrationVerified = true;
                iFullRegistered = false;
                // The default is "", so an unset preference never matches a loaded account name.
                String account = ApplicationPreferences.getInstance(getBaseContext()).getString("pro-account", "");
                if (account != null) {
                    if (iAccounts.contains(account)) if (isRegistered(new String[]{account}) != null) iFullRegistered = true;
                }
            }
            return iFullRegistered;
        }

        public boolean isSmallRegistered() {
            if (iSmallRegistrationVerified == false) {
                iSmallRegistrationVerified = true;
                // Passing the wildcard as the only account means only a key whose account field is
                // literally "*" counts.
                if (isRegistered(new String[]{ACCEPT_ALL_ACCOUNTS_MODIFIER}) != null) iSmallRegistered = true;
                else iSmallRegistered = false;
            }
            return iSmallRegistered;
        }

        /**
         * Reloads the account list so that accounts added since start are seen, then forces both
         * registration checks to run again.
         */
        public void clear() {
            loadAccountsData();
            iFullRegistrationVerified = false;
            iSmallRegistrationVerified = false;
        }

        public String[] getAccounts() {
            return iAccounts.toArray(new String[iAccounts.size()]);
        }
    }

    private static final String TAG = "SetNotificationPolicy";
    /**
     * Assigned in onCreate and returned by getInstance.
     */
    private static Main iInstance = null;
    private static final Map<String, Integer> iInmutableNumbers = new HashMap<String, Integer>();
    /**
     * Next value getInmutableNumber hands out. It only grows while the process lives.
     */
    private static int iFirstAssigneableNumber = 10001;

    private PromoCodeVerifier iPromoCodeVerifier;
    private InAppPurchaseObserver iInAppPurchaseObserver;
    private boolean iRunnableChecked = false;
    private boolean iTerminated = false;

    /**
     * Sets iInstance first so that code run later in this method can call getInstance. The account
     * list is loaded here, before any registration query can read it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        iInstance = this;
        LogUtilities.setTag(TAG);
        iPromoCodeVerifier = new PromoCodeVerifier();
        iPromoCodeVerifier.loadAccountsData();
        EnhancedDatabase.initialize(this);
        iInAppPurchaseObserver = new InAppPurchaseObserver(this);
        createNotificationChannels();
        LogUtilities.show(this, String.format("App Context started (app version is %s, android version is %d)", getString(R.string.app_version), android.os.Build.VERSION.SDK_INT));
        setLogMode();
        onStarted();
    }

    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is only built when the system does not already have one with this id, so a
        // channel that already exists is left unchanged.
        if (notificationManager.getNotificationChannel(APPLY_ON_BOOT_NOTIFICATIONS_CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(APPLY_ON_BOOT_NOTIFICATIONS_CHANNEL, getString(R.string.apply_on_boot_notifications_channel), NotificationManager.IMPORTANCE_LOW);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setBypassDnd(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // setAllowBubbles exists only from API level Q, hence the version guard.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) channel.setAllowBubbles(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void setLogMode() {
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(this);
        boolean enabled = preferences.getBoolean(ApplicationPreferences.DEBUG_MODE_KEY, ApplicationPreferences.DEBUG_MODE_DEFAULT);
        // Logging runs at level 99 when the debug preference is on or the version name ends in
        // "-debug", and at level 1 otherwise.
        LogUtilities.initialize(this, (enabled || isDebugRelease(this)) ? 99 : 1, enabled, this);
    }

    /**
     * Builds readable lines for a throwable: its message, then a line for each stack frame, then a
     * " Caused by" line and that cause's frames, walking down the chain. The loop stops when a
     * throwable has no stack trace or no cause.
     */
    private List<String> getExceptionData(Throwable throwable) {
        List<String> data = new ArrayList<String>();
        for (data.add(throwable.getMessage()); true; throwable = throwable.getCause()) {
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            if (stackTrace == null) break;
            for (StackTraceElement element : stackTrace) {
                data.add(String.format("  at %s.%s (%s:%d)", element.getClassName(), element.getMethodName(), element.getFileName(), element.getLineNumber()));
            }
            Throwable cause = throwable.getCause();
            if (cause == null) break;
            data.add(String.format(" Caused by %s", cause.getMessage()));
        }
        return data;
    }

    /**
     * Logs the crash, hands the formatted trace to ShowUncaughtExceptionActivity, then kills this
     * process.
     */
    public void uncaughtException (Thread thread, Throwable exception) {
        LogUtilities.show(this, "Uncaughted exception", exception);
        ShowUncaughtExceptionActivity.show(this, getExceptionData(exception));
        Process.killProcess(Process.myPid());
    }

    private void onStarted() {}

    /**
     * The positive button starts the purchase flow from the given activity. The listener is
     * attached only when it is non-null.
     */
    public void showPremiumFeatureDialog(final Activity activity, String message, DialogInterface.OnDismissListener listener) {
        final ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
        dialog.setTitle(R.string.information);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buy_it), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                buyProVersion(activity);
            }
        });
        if (listener != null) dialog.setOnDismissListener(listener);
        dialog.show();
    }

    public void showPremiumFeatureDialog(Activity activity, String message) {
        showPremiumFeatureDialog(activity, message, null);
    }

    public void showPremiumFeatureDialog(Activity activity, DialogInterface.OnDismissListener listener) {
        showPremiumFeatureDialog(activity, getString(R.string.is_a_pro_feature), listener);
    }

    public void showPremiumFeatureDialog(Activity activity) {
        // The cast picks the listener overload. A bare null would fit both the String and the
        // listener version.
        showPremiumFeatureDialog(activity, (DialogInterface.OnDismissListener) null);
    }

    public void showChangelog(Activity activity) {
        // Stores the current version as the last changelog shown before displaying it.
        ApplicationPreferences.getInstance(this).putString(LAST_SHOWED_CHANGELOG_KEY, getString(R.string.app_version));
        HtmlViewerDialog dialog = new HtmlViewerDialog(activity, "file:///android_asset/" + Main.getInstance().getLocalizedAsset("changelog", "html"));
        dialog.setTitle(R.string.changelog);
        // The cast selects the click-listener overload of setButton with no listener.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    /**
     * True for a full promo registration or an in-app purchase. A small registration is not
     * counted here.
     */
    public boolean hasPayedFor() {
        return iPromoCodeVerifier.isFullRegistered() || iInAppPurchaseObserver.hasPayedFor() ;
    }

    /**
     * Ads stay on under a small registration, because only hasPayedFor is consulted.
     */
    public boolean isShowingAds() {
        return !hasPayedFor();
    }

    /**
     * Pro features accept anything hasPayedFor accepts, plus a small registration.
     */
    public boolean canUseProFeatures() {
        if (hasPayedFor()) return true;
        else if (iPromoCodeVerifier.isSmallRegistered()) return true;
        else return false;
    }

    public void clearRegistrationData() {
        iPromoCodeVerifier.clear();
    }

    public String[] getRegistrationAvailableAccounts() {
        return iPromoCodeVerifier.getAccounts();
    }

    /**
     * Clears the cache first, so a key just stored in preferences is checked against a fresh
     * account list.
     */
    public boolean isRegistrationKeyValid() {
        iPromoCodeVerifier.clear();
        if (iPromoCodeVerifier.isFullRegistered()) return true;
        else return iPromoCodeVerifier.isSmallRegistered();
    }

    public boolean canBuyProVersion() {
        return iInAppPurchaseObserver.isBillingSupported();
    }

    public void buyProVersion(Activity activity) {
        iInAppPurchaseObserver.buyProVersion(activity);
    }

    /**
     * iTerminated is set in finally, so it becomes true even if killing the process throws.
     */
    private void terminate(boolean forced) {
        try {
            if (forced) try { Process.killProcess(Process.myPid()); } catch (Exception e) { LogUtilities.show(this, e); }
        } finally { iTerminated = true; }
    }

    public void terminate() {
        terminate(false);
    }

    public boolean terminated() {
        return iTerminated;
    }

    /**
     * Once terminated, any activity that asks is finished and the process is killed. Otherwise the
     * check passes when it already passed earlier, or when no cookie consent dialog had to be
     * shown. While that dialog is showing, false is returned and the check stays pending for the
     * next call.
     */
    public boolean checkRunnable(Activity activity) {
        boolean result;
        if (iTerminated) {
            activity.finish();
            terminate(true);
            result = false;
        } else if ((iRunnableChecked) || (!AdsUtilities.showCookiesConsentDialogIfNeeded(activity))){
            iRunnableChecked = true;
            result = true;
        } else result = false;
        return result;
    }

    public boolean isRunnableChecked() {
        return iRunnableChecked;
    }

    /**
     * Returns an asset path under the folder named baseName. With "changelog", "html" and
     * app_language "es", it returns "changelog/changelog-es.html" if that file is listed there,
     * else "changelog/changelog.html". A listing failure also falls back to the default.
     */
    public String getLocalizedAsset(String baseName, String extension) {
        String result = null;
        try {
            String localizedName = String.format("%s-%s.%s", baseName, getString(R.string.app_language), extension);
            if (Arrays.asList(getAssets().list(baseName)).contains(localizedName)) result = baseName + "/" + localizedName;
        } catch (Exception e) { LogUtilities.show(this, e); }
        return (result != null ? result : baseName + "/" + baseName + "." + extension);
    }

    public static void onNotNotifiedAlarm(Context context, String action, long id) {
        LogUtilities.show(Main.class, String.format("Received event '%s'", action));
    }

    public void onSettingsRestored() {
        // Restored preferences may hold a different key or account, so both cached checks are
        // forced to rerun. The account list is not reloaded.
        iPromoCodeVerifier.iFullRegistrationVerified = iPromoCodeVerifier.iSmallRegistrationVerified = false;
    }

    public static boolean isDebugRelease(Context context) {
        String version = context.getString(R.string.app_version);
        return (version.endsWith("-debug"));
    }

    public static Main getInstance() {
        return iInstance;
    }

    /**
     * The key is "className/key". The first request for a new pair gets iFirstAssigneableNumber
     * and increments it, so the first new pair in a process gets 10001 and the next 10002. Values
     * depend on call order within the process. Locking on the map keeps the check-and-assign
     * atomic across threads.
     */
    public static int getInmutableNumber(String className, String key) {
        synchronized(iInmutableNumbers) {
            key = String.format("%s/%s", className, key);
            if (!iInmutableNumbers.containsKey(key)) iInmutableNumbers.put(key, iFirstAssigneableNumber++);
            LogUtilities.show(Main.class, String.format("Inmutable number for '%s' is %d", key, iInmutableNumbers.get(key)));
            return iInmutableNumbers.get(key);
        }
    }
}
