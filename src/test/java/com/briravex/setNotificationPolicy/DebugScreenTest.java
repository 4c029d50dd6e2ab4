package com.briravex.setNotificationPolicy;

import static android.app.NotificationManager.Policy.CONVERSATION_SENDERS_ANYONE;
import static android.app.NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS;
import static android.app.NotificationManager.Policy.PRIORITY_SENDERS_ANY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.briravex.utilities.LogUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest extends AppTestCase {
    /**
     * The same key names the main-screen entry that opens the debug screen and the debug-mode
     * preference on that screen.
     */
    private static final String DEBUG_MODE = ApplicationPreferences.DEBUG_MODE_KEY;
    private static final String SEND = "send-log-file-to-developers";
    private static final String DELETE = "delete-log-file";

    /**
     * Masks the action bar's display options with DISPLAY_HOME_AS_UP; any nonzero result means the
     * up arrow is shown.
     */
    private static boolean upShown(MainActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /**
     * The cast throws ClassCastException, and so fails the test, if the click left some other
     * fragment current.
     */
    private static DebugPreferencesFragment openDebugScreen(MainActivity activity) {
        click(mainScreen(activity), DEBUG_MODE);
        return (DebugPreferencesFragment) activity.getCurrentFragment();
    }

    /**
     * Sets the debug preference first and then calls setLogMode. Logging one line with an
     * exception ensures the returned file exists and has content.
     */
    private static File logFileWithALine() {
        ApplicationPreferences.getInstance(context()).putBoolean(DEBUG_MODE, true);
        Main.getInstance().setLogMode();
        LogUtilities.show(DebugScreenTest.class, "a line", new Exception("logged"));
        return LogUtilities.getLogFile(context());
    }

    @Test
    public void theDebugEntryOpensTheDebugScreenAndUpAndBackReturn() {
        MainActivity activity = startMain();
        assertFalse(upShown(activity));
        openDebugScreen(activity);
        assertEquals(context().getString(R.string.debug_mode), activity.getTitle());
        assertTrue(upShown(activity));
        // Up is simulated as the home menu item. executePendingTransactions runs the fragment
        // change now, so getCurrentFragment already sees the main list.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getCurrentFragment() instanceof MainPreferencesFragment);
        assertFalse(upShown(activity));

        openDebugScreen(activity);
        // Back returns to the main list instead of finishing the activity.
        activity.onBackPressed();
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getCurrentFragment() instanceof MainPreferencesFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void debugPreferencesActivityShowsTheScreenOnItsOwn() {
        Activity activity = Robolectric.buildActivity(DebugPreferencesActivity.class).setup().get();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(fragment instanceof DebugPreferencesFragment);
        assertNotNull(((PreferenceFragment) fragment).findPreference(DEBUG_MODE));
        assertEquals(context().getString(R.string.debug_mode), activity.getTitle());
    }

    @Test
    public void debugModeAsksAndSwitchesLoggingToFile() {
        // The controller is kept so the test can pause and resume around the result delivery.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DebugPreferencesFragment screen = openDebugScreen(activity);
        assertEquals(context().getString(R.string.debug_mode_off), screen.findPreference(DEBUG_MODE).getSummary());
        assertFalse(screen.findPreference(SEND).isEnabled());

        // Clicking the debug switch does not toggle it in place; it starts
        // SwitchSelectionActivity, which is then built from that very intent.
        click(screen, DEBUG_MODE);
        Intent ask = shadowOf(activity).getNextStartedActivity();
        SwitchSelectionActivity switchScreen = Robolectric.buildActivity(SwitchSelectionActivity.class, ask).setup().get();
        assertEquals(context().getString(R.string.enable_debug_mode), switchScreen.getTitle());
        assertTrue(((TextView) switchScreen.findViewById(R.id.description)).getText().toString().contains(ApplicationPreferences.RYO_SOFTWARE_EMAIL_ADDRESS));
        Switch debugSwitch = switchScreen.findViewById(R.id.checkbox);
        assertFalse(debugSwitch.isChecked());
        // The switch label follows its state, reading no when off and yes when on.
        assertEquals(context().getString(R.string.no), debugSwitch.getText().toString());
        debugSwitch.setChecked(true);
        assertEquals(context().getString(R.string.yes), debugSwitch.getText().toString());
        // Back from the switch screen ends it with RESULT_OK and the chosen state in its result
        // intent.
        switchScreen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(switchScreen).getResultCode());

        // The result arrives while paused, as in a real lifecycle. After resume, the preference,
        // file logging, the summary and the send entry all reflect debug mode on.
        controller.pause();
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(switchScreen).getResultIntent());
        controller.resume();
        assertTrue(ApplicationPreferences.getInstance(context()).getBoolean(DEBUG_MODE, false));
        assertTrue(LogUtilities.isLoggingToFile());
        assertEquals(context().getString(R.string.debug_mode_on), screen.findPreference(DEBUG_MODE).getSummary());
        assertTrue(screen.findPreference(SEND).isEnabled());
    }

    @Test
    public void sendLogFilesSharesTheLogAndACopyOfTheSettings() throws Exception {
        // A known policy is set so the policy values written into the mail body can be checked.
        setPolicy(PRIORITY_CATEGORY_EVENTS, PRIORITY_SENDERS_ANY, PRIORITY_SENDERS_ANY, 0, CONVERSATION_SENDERS_ANYONE);
        MainActivity activity = startMain();
        logFileWithALine();
        click(openDebugScreen(activity), SEND);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent chooser = null;
        // The chooser appears only after work the test cannot step directly. It polls up to 100
        // times at 50 ms, about five seconds, draining the looper each round.
        for (int wait = 0; (chooser == null) && (wait < 100); wait++) {
            Thread.sleep(50);
            idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        // The progress dialog is dismissed once the chooser has been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(ApplicationPreferences.RYO_SOFTWARE_EMAIL_ADDRESS, share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(context().getString(R.string.send_log_file_to_developers_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("App version: 0.0.11"));
        // The body lists the live policy values, starting with the categories in hex as set by
        // setPolicy above.
        assertTrue(body.contains("Current Notification policy values: [ 0x2, "));
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly two attachments go through the app's files-provider authority: the log file
        // first, then a copy of the preferences XML.
        assertEquals(2, files.size());
        assertEquals(BuildConfig.APPLICATION_ID + ".files-provider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath().endsWith("/log.txt"));
        assertTrue(files.get(1).getPath().endsWith("_preferences.xml"));
        // Reading one byte through the content resolver proves the settings copy opens and is not
        // empty.
        assertTrue(context().getContentResolver().openInputStream(files.get(1)).read() != -1);
    }

    @Test
    public void deleteLogFileAsksFirstUnlessBypassed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        File log = logFileWithALine();
        DebugPreferencesFragment screen = openDebugScreen(activity);
        assertTrue(screen.findPreference(DELETE).isEnabled());
        click(screen, DELETE);
        // The negative button keeps the file; the positive one deletes it and disables the entry,
        // since nothing is left to delete.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(log.exists());
        click(screen, DELETE);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(log.exists());
        assertFalse(screen.findPreference(DELETE).isEnabled());

        logFileWithALine();
        // With the bypass preference set and the screen refreshed by a pause and resume after a
        // new log exists, the click deletes at once with no dialog.
        ApplicationPreferences.getInstance(context()).putBoolean("bypass-delete-log-file-confirmation-dialog", true);
        controller.pause().resume();
        click(screen, DELETE);
        assertFalse(log.exists());
    }
}
