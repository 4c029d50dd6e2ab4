/*
 * MainActivity is the settings screen: it shows MainPreferencesFragment under a toolbar, recreates
 * itself when the dark theme setting flips, and runs the app's runnable check on resume. It also
 * drives promo-code registration in steps: the accounts permission is requested, then a Google
 * account is picked if none are known, then a RegistrationDialog stores and validates the key.
 * Each step records in its request code whether dismissing should end the activity, so that choice
 * survives the round-trip through the system callbacks.
 */
package com.briravex.setNotificationPolicy;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.ThemeUtilities;

public class MainActivity extends FragmentActivity {
    /**
     * The four request codes come from Main.getInmutableNumber during class initialisation, so
     * they are distinct from each other and from other codes handed out by that method in the same
     * process.
     */
    private static final int REQUEST_ACCOUNT_PERMISSION_THEN_NO_TERMINATE_APP_IF_DIALOGS_DISMISSED = Main.getInmutableNumber(MainActivity.class.getName(), "requestAccountPermissionThenNoTerminateAppIfDialogDismissed");
    private static final int REQUEST_ACCOUNT_PERMISSION_THEN_TERMINATE_APP_IF_DIALOGS_DISMISSED = Main.getInmutableNumber(MainActivity.class.getName(), "requestAccountPermissionThenTerminateAppIfDialogDismissed");
    private static final int GET_ACCOUNTS_THEN_NO_TERMINATE_APP_IF_DIALOGS_DISMISSED = Main.getInmutableNumber(MainActivity.class.getName(), "getAccountsThenNoTerminateAppIfDialogDismissed");
    private static final int GET_ACCOUNTS_THEN_TERMINATE_APP_IF_DIALOGS_DISMISSED = Main.getInmutableNumber(MainActivity.class.getName(), "getAccountsThenTerminateAppIfDialogDismissed");

    private boolean iDarkThemeActive;
    private int iActiveTabId = 0;
    private long iStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iDarkThemeActive = ThemeUtilities.isDarkThemeActive(this);
        // Elapsed time since boot, which keeps counting through sleep and ignores wall-clock
        // changes.
        iStartTime = SystemClock.elapsedRealtime();
        setContentView(R.layout.main_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        setCurrentFragment(new MainPreferencesFragment());
        onCreateFinished(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so that a theme change made while the activity was in the
        // background is picked up.
        initialize();
    }

    /**
     * The menu is built by whichever fragment is current.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getCurrentFragment().onCreateOptionsMenu(menu, getMenuInflater());
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else getCurrentFragment().onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected boolean willDisplayHomeAsUpEnabled(Fragment fragment) {
        // Only the root preferences fragment shows no Up arrow.
        return !(fragment instanceof MainPreferencesFragment);
    }

    private void initialize() {
        // The check runs until one call passes. A pending cookie consent dialog makes later
        // resumes try again.
        if (!Main.getInstance().isRunnableChecked()) Main.getInstance().checkRunnable(this);
        // The XOR is true when the current theme state differs from the one captured in onCreate,
        // and then the activity is rebuilt.
        if (iDarkThemeActive ^ ThemeUtilities.isDarkThemeActive(this)) recreate();
        invalidateOptionsMenu();
    }

    public boolean isDarkThemeActive() {
        return iDarkThemeActive;
    }

    /**
     * The chooser lists only Google accounts. The request code records whether a later dismissal
     * should end the activity.
     */
    private void getAccounts(boolean terminate_app_if_dialog_dismissed) {
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null),
                (terminate_app_if_dialog_dismissed ? GET_ACCOUNTS_THEN_TERMINATE_APP_IF_DIALOGS_DISMISSED : GET_ACCOUNTS_THEN_NO_TERMINATE_APP_IF_DIALOGS_DISMISSED));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode == REQUEST_ACCOUNT_PERMISSION_THEN_TERMINATE_APP_IF_DIALOGS_DISMISSED) || (requestCode == REQUEST_ACCOUNT_PERMISSION_THEN_NO_TERMINATE_APP_IF_DIALOGS_DISMISSED)) {
            // A denied permission ends the flow here, with no chooser opened.
            if (PermissionUtilities.permissionGranted(this, Manifest.permission.GET_ACCOUNTS)) {
                getAccounts(requestCode == REQUEST_ACCOUNT_PERMISSION_THEN_TERMINATE_APP_IF_DIALOGS_DISMISSED);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == GET_ACCOUNTS_THEN_TERMINATE_APP_IF_DIALOGS_DISMISSED) || (requestCode == GET_ACCOUNTS_THEN_NO_TERMINATE_APP_IF_DIALOGS_DISMISSED)) {
            // After an account is chosen, the whole registration flow restarts with the same
            // terminate flag, now with the permission granted.
            if (resultCode == RESULT_OK) onPromoCodeEnterRequired(this, requestCode == GET_ACCOUNTS_THEN_TERMINATE_APP_IF_DIALOGS_DISMISSED);
        }
    }

    public long getStartTime() {
        return iStartTime;
    }

    /**
     * Entry point for registration. Without GET_ACCOUNTS it only requests the permission. From a
     * MainActivity it reloads the known accounts and opens the account chooser when none are
     * found. Otherwise it shows the key dialog.
     */
    public static void onPromoCodeEnterRequired(final Activity activity, final boolean terminate_on_dismiss) {
        if (!PermissionUtilities.permissionGranted(activity, Manifest.permission.GET_ACCOUNTS))
            PermissionUtilities.requestPermission(activity, Manifest.permission.GET_ACCOUNTS, (terminate_on_dismiss ? REQUEST_ACCOUNT_PERMISSION_THEN_TERMINATE_APP_IF_DIALOGS_DISMISSED : REQUEST_ACCOUNT_PERMISSION_THEN_NO_TERMINATE_APP_IF_DIALOGS_DISMISSED));
        else {
            if (activity instanceof MainActivity) {
                Main.getInstance().clearRegistrationData();
                String accounts[] = Main.getInstance().getRegistrationAvailableAccounts();
                if ((accounts == null) || (accounts.length == 0)) { 
                    ((MainActivity) activity).getAccounts(terminate_on_dismiss);
                    return;
                }
            }
            final RegistrationDialog dialog = new RegistrationDialog(activity);
            dialog.setTitle(R.string.registration);
            // When dismissal must end the activity, back and outside taps cannot close the dialog.
            // Only the buttons can.
            if (terminate_on_dismiss) dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The account and the trimmed key are written synchronously before validation
                    // reads them. An invalid pair is removed again, so no bad key stays stored.
                    SharedPreferences.Editor editor = ApplicationPreferences.getInstance(activity).getPreferences().edit();
                    editor.putString("pro-account", ((RegistrationDialog) dialogInterface).getAccount())
                            .putString("pro-key", ((RegistrationDialog) dialogInterface).getKey().trim()).commit();
                    boolean valid = Main.getInstance().isRegistrationKeyValid();
                    Toast.makeText(activity, valid ? R.string.registration_key_is_valid : R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
                    if (valid) {
                        dialogInterface.dismiss();
                        // Recreating rebuilds the settings UI so that newly unlocked features
                        // show.
                        if (activity instanceof MainActivity) activity.recreate();
                    } else ApplicationPreferences.getInstance(activity).getPreferences()
                            .edit().remove("pro-account").remove("pro-key").commit();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Cancel ends the calling activity only in the terminating mode. Otherwise it
                    // just closes the dialog.
                    if (terminate_on_dismiss) activity.finish();
                }
            });
            dialog.show();
        }
    }

}
