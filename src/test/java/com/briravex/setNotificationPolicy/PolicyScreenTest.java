package com.briravex.setNotificationPolicy;

import static android.app.NotificationManager.Policy.CONVERSATION_SENDERS_ANYONE;
import static android.app.NotificationManager.Policy.CONVERSATION_SENDERS_IMPORTANT;
import static android.app.NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS;
import static android.app.NotificationManager.Policy.PRIORITY_CATEGORY_CALLS;
import static android.app.NotificationManager.Policy.PRIORITY_CATEGORY_CONVERSATIONS;
import static android.app.NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS;
import static android.app.NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES;
import static android.app.NotificationManager.Policy.PRIORITY_SENDERS_ANY;
import static android.app.NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS;
import static android.app.NotificationManager.Policy.PRIORITY_SENDERS_STARRED;
import static android.app.NotificationManager.Policy.SUPPRESSED_EFFECT_BADGE;
import static android.app.NotificationManager.Policy.SUPPRESSED_EFFECT_PEEK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PolicyScreenTest extends AppTestCase {
    /**
     * CALLS, MESSAGES and CONVERSATIONS open sender dialogs; EVENTS, BADGE and PEEK are check
     * boxes.
     */
    private static final String CALLS = "allowed-calls-while-in-do-not-disturb-mode";
    private static final String MESSAGES = "allow-messages-while-in-do-not-disturb-mode";
    private static final String CONVERSATIONS = "allowed-conversations-while-in-do-not-disturb-mode";
    private static final String EVENTS = "allow-events-while-in-do-not-disturb-mode";
    private static final String BADGE = "allow-badge-effect-while-in-do-not-disturb-mode";
    private static final String PEEK = "allow-peek-effect-while-in-do-not-disturb-mode";

    /**
     * The cast fails if the key names a preference that is not a check box.
     */
    private static CheckBoxPreference box(MainPreferencesFragment screen, String key) { return (CheckBoxPreference) screen.findPreference(key); }

    /**
     * Both the access dialog and the vendor note put their text in the description view.
     */
    private static String message(AlertDialog dialog) { return ((TextView) dialog.findViewById(R.id.description)).getText().toString(); }

    @Test
    public void everyResumeMirrorsTheLivePolicyAndStoresIt() {
        // Calls come from contacts, and messages read as none because the messages category is off
        // even though its senders are ANY. The badge box is unchecked because badge is suppressed,
        // so a checked effect box means the effect is allowed.
        setPolicy(PRIORITY_CATEGORY_CALLS | PRIORITY_CATEGORY_EVENTS, PRIORITY_SENDERS_CONTACTS, PRIORITY_SENDERS_ANY, SUPPRESSED_EFFECT_BADGE, CONVERSATION_SENDERS_ANYONE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainPreferencesFragment screen = mainScreen(controller.get());
        assertEquals(context().getString(R.string.allow_calls_from_contacts_while_in_do_not_disturb_mode), screen.findPreference(CALLS).getSummary());
        assertEquals(context().getString(R.string.allow_messages_from_none_while_in_do_not_disturb_mode), screen.findPreference(MESSAGES).getSummary());
        assertTrue(box(screen, EVENTS).isChecked());
        assertFalse(box(screen, BADGE).isChecked());
        assertTrue(box(screen, PEEK).isChecked());

        // Changing the policy while paused and then resuming shows that every resume rereads the
        // live policy instead of keeping the earlier values.
        controller.pause();
        setPolicy(PRIORITY_CATEGORY_MESSAGES | PRIORITY_CATEGORY_CONVERSATIONS, PRIORITY_SENDERS_CONTACTS, PRIORITY_SENDERS_STARRED, SUPPRESSED_EFFECT_PEEK, CONVERSATION_SENDERS_IMPORTANT);
        controller.resume();
        // Calls now read as none because PRIORITY_CATEGORY_CALLS is no longer in the categories,
        // even though the call senders are still contacts.
        assertEquals(context().getString(R.string.allow_calls_from_none_while_in_do_not_disturb_mode), screen.findPreference(CALLS).getSummary());
        assertEquals(context().getString(R.string.allow_messages_from_starred_contacts_while_in_do_not_disturb_mode), screen.findPreference(MESSAGES).getSummary());
        assertEquals(context().getString(R.string.allow_conversations_from_important_while_in_do_not_disturb_mode), screen.findPreference(CONVERSATIONS).getSummary());
        assertFalse(box(screen, EVENTS).isChecked());
        // Badge has left the suppressed effects and is now checked, while peek is now suppressed
        // and unchecked.
        assertTrue(box(screen, BADGE).isChecked());
        assertFalse(box(screen, PEEK).isChecked());
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(context());
        // The resume also stores each policy field. The default of -1 makes a missing key fail
        // these checks.
        assertEquals(PRIORITY_CATEGORY_MESSAGES | PRIORITY_CATEGORY_CONVERSATIONS, preferences.getInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CATEGORIES_KEY, -1));
        assertEquals(PRIORITY_SENDERS_STARRED, preferences.getInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_MESSAGE_SENDERS_KEY, -1));
        assertEquals(SUPPRESSED_EFFECT_PEEK, preferences.getInteger(ApplicationPreferences.NOTIFICATION_POLICY_SUPPRESSED_VISUAL_EFFECTS_KEY, -1));
        assertEquals(CONVERSATION_SENDERS_IMPORTANT, preferences.getInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CONVERSATION_SENDERS_KEY, -1));
    }

    @Test
    public void entriesAreDisabledWithoutPolicyAndRemovedOutsideTheirAndroidRange() {
        // Without a prior setPolicy the app has no policy access, so the entries exist but are
        // disabled.
        MainPreferencesFragment screen = mainScreen(startMain());
        assertFalse(screen.findPreference(CALLS).isEnabled());
        assertFalse(screen.findPreference(EVENTS).isEnabled());
        assertFalse(screen.findPreference(BADGE).isEnabled());
        // Screen on and off belong to Android N to P; conversations to R and later.
        assertNull(screen.findPreference("allow-screen-off-effect-while-in-do-not-disturb-mode"));
        assertNull(screen.findPreference("allow-screen-on-effect-while-in-do-not-disturb-mode"));
        assertNotNull(screen.findPreference(CONVERSATIONS));
    }

    @Test
    public void allowedCallsDialogPreselectsAndWritesTheChoice() {
        setPolicy(PRIORITY_CATEGORY_CALLS | PRIORITY_CATEGORY_EVENTS, PRIORITY_SENDERS_STARRED, PRIORITY_SENDERS_ANY, 0, CONVERSATION_SENDERS_ANYONE);
        MainPreferencesFragment screen = mainScreen(startMain());
        click(screen, CALLS);
        AlertDialog dialog = latestDialog();
        ListView list = dialog.findViewById(R.id.list);
        // Row 1 is preselected because the call senders are STARRED. Rows run ANY, STARRED,
        // CONTACTS, and then none, as the next test maps them.
        assertTrue(((RadioButton) list.getAdapter().getView(1, null, list).findViewById(androidx.appcompat.R.id.radio)).isChecked());

        // Picking row 0 and confirming sets the call senders to ANY and leaves the categories as
        // they were.
        choose(dialog, 0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PRIORITY_CATEGORY_CALLS | PRIORITY_CATEGORY_EVENTS, policy().priorityCategories);
        assertEquals(PRIORITY_SENDERS_ANY, policy().priorityCallSenders);
        assertEquals(context().getString(R.string.allow_calls_from_anyone_while_in_do_not_disturb_mode), screen.findPreference(CALLS).getSummary());
        assertEquals(PRIORITY_SENDERS_ANY, ApplicationPreferences.getInstance(context()).getInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CALL_SENDERS_KEY, -1));
    }

    @Test
    public void eachSendersChoiceEndsAsItselfAndCancelChangesNothing() {
        setPolicy(PRIORITY_CATEGORY_EVENTS, PRIORITY_SENDERS_STARRED, PRIORITY_SENDERS_STARRED, 0, CONVERSATION_SENDERS_ANYONE);
        MainPreferencesFragment screen = mainScreen(startMain());
        // Index is the dialog row and the value is the expected sender constant; row 3, beyond the
        // array, stands for none.
        int[] senders = { PRIORITY_SENDERS_ANY, PRIORITY_SENDERS_STARRED, PRIORITY_SENDERS_CONTACTS };
        for (int row = 0; row < senders.length; row++) {
            click(screen, CALLS);
            choose(latestDialog(), row);
            press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            // Choosing a sender adds the calls bit when it was missing: EVENTS alone plus row 0
            // becomes CALLS | EVENTS with senders ANY.
            assertEquals(PRIORITY_CATEGORY_CALLS | PRIORITY_CATEGORY_EVENTS, policy().priorityCategories);
            assertEquals(senders[row], policy().priorityCallSenders);
        }
        click(screen, CALLS);
        choose(latestDialog(), 3);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Row 3 clears only the calls bit, taking CALLS | EVENTS back to EVENTS, and the summary
        // reads none.
        assertEquals(PRIORITY_CATEGORY_EVENTS, policy().priorityCategories);
        assertEquals(context().getString(R.string.allow_calls_from_none_while_in_do_not_disturb_mode), screen.findPreference(CALLS).getSummary());

        click(screen, MESSAGES);
        choose(latestDialog(), 0);
        // Cancel discards the picked row, so the categories stay EVENTS; the same choice confirmed
        // then adds MESSAGES with senders ANY.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PRIORITY_CATEGORY_EVENTS, policy().priorityCategories);
        click(screen, MESSAGES);
        choose(latestDialog(), 0);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(PRIORITY_CATEGORY_EVENTS | PRIORITY_CATEGORY_MESSAGES, policy().priorityCategories);
        assertEquals(PRIORITY_SENDERS_ANY, policy().priorityMessageSenders);

        click(screen, CONVERSATIONS);
        // Row 2 of the conversations dialog means none. The categories stay EVENTS | MESSAGES
        // because the conversations bit was not set.
        choose(latestDialog(), 2);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(PRIORITY_CATEGORY_EVENTS | PRIORITY_CATEGORY_MESSAGES, policy().priorityCategories);
        assertEquals(context().getString(R.string.allow_conversations_from_none_while_in_do_not_disturb_mode), screen.findPreference(CONVERSATIONS).getSummary());
    }

    @Test
    public void boxesSetOrClearTheirBitOnly() {
        // Both badge and peek start suppressed, so both effect boxes begin unchecked.
        setPolicy(PRIORITY_CATEGORY_CALLS, PRIORITY_SENDERS_CONTACTS, PRIORITY_SENDERS_ANY, SUPPRESSED_EFFECT_BADGE | SUPPRESSED_EFFECT_PEEK, CONVERSATION_SENDERS_ANYONE);
        MainPreferencesFragment screen = mainScreen(startMain());
        click(screen, EVENTS);
        click(screen, "allow-alarms-while-in-do-not-disturb-mode");
        // Each click adds only its own bit: CALLS, plus EVENTS, plus ALARMS.
        assertEquals(PRIORITY_CATEGORY_CALLS | PRIORITY_CATEGORY_EVENTS | PRIORITY_CATEGORY_ALARMS, policy().priorityCategories);
        assertTrue(box(screen, EVENTS).isChecked());
        click(screen, EVENTS);
        assertEquals(PRIORITY_CATEGORY_CALLS | PRIORITY_CATEGORY_ALARMS, policy().priorityCategories);
        assertFalse(box(screen, EVENTS).isChecked());

        // Checking badge removes SUPPRESSED_EFFECT_BADGE and leaves PEEK; unchecking adds it back.
        // The call senders stay untouched throughout.
        click(screen, BADGE);
        assertEquals(SUPPRESSED_EFFECT_PEEK, policy().suppressedVisualEffects);
        assertTrue(box(screen, BADGE).isChecked());
        click(screen, BADGE);
        assertEquals(SUPPRESSED_EFFECT_BADGE | SUPPRESSED_EFFECT_PEEK, policy().suppressedVisualEffects);
        assertEquals(PRIORITY_SENDERS_CONTACTS, policy().priorityCallSenders);
        assertEquals(SUPPRESSED_EFFECT_BADGE | SUPPRESSED_EFFECT_PEEK,
                ApplicationPreferences.getInstance(context()).getInteger(ApplicationPreferences.NOTIFICATION_POLICY_SUPPRESSED_VISUAL_EFFECTS_KEY, -1));
    }

    @Test
    public void aRefusedWriteKeepsTheBoxAndShowsTheAccessDialogAgain() {
        setPolicy(PRIORITY_CATEGORY_CALLS, PRIORITY_SENDERS_CONTACTS, PRIORITY_SENDERS_ANY, 0, CONVERSATION_SENDERS_ANYONE);
        MainPreferencesFragment screen = mainScreen(startMain());
        // With access withdrawn, every write attempt is refused.
        grantAccess(false);
        // Two rounds show that each refused click leaves the box unchecked and opens a fresh
        // access dialog, not just the first time.
        for (int i = 0; i < 2; i++) {
            AlertDialog before = latestDialog();
            click(screen, EVENTS);
            assertFalse(box(screen, EVENTS).isChecked());
            assertNotSame(before, latestDialog());
            assertEquals(context().getString(R.string.we_need_to_access_notification_policy, context().getString(R.string.app_name)), message(latestDialog()));
        }
    }

    @Test
    public void missingAccessShowsTheDialogOnceAndAllowOpensTheSettings() {
        MainActivity activity = startMain();
        // The access dialog shown at start also carries the vendor note.
        AlertDialog dialog = latestDialog();
        assertTrue(message(dialog).contains(context().getString(R.string.not_all_vendors_supports_all_of_the_listed_flags)));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Allow opens the system notification-policy access settings.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());

        // Access is granted through setPolicy before the settings screen returns. Draining the
        // looper lets the refreshed screen enable and check the events box.
        setPolicy(PRIORITY_CATEGORY_EVENTS, PRIORITY_SENDERS_ANY, PRIORITY_SENDERS_ANY, 0, CONVERSATION_SENDERS_ANYONE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertTrue(mainScreen(activity).findPreference(EVENTS).isEnabled());
        assertTrue(box(mainScreen(activity), EVENTS).isChecked());
    }

    @Test
    public void theVendorNoteShowsAloneUntilItIsSuppressed() {
        // Access is present and no category is set, so the vendor note appears alone, without the
        // access request.
        setPolicy(0, PRIORITY_SENDERS_ANY, PRIORITY_SENDERS_ANY, 0, CONVERSATION_SENDERS_ANYONE);
        startMain();
        AlertDialog note = latestDialog();
        assertEquals(context().getString(R.string.not_all_vendors_supports_all_of_the_listed_flags), message(note));
        CheckBox doNotShowAgain = note.findViewById(androidx.appcompat.R.id.checkbox);
        assertEquals(context().getString(R.string.do_not_show_again), doNotShowAgain.getText().toString());
        doNotShowAgain.setChecked(true);
        press(note, DialogInterface.BUTTON_POSITIVE);

        startMain();
        // The second start shows no new dialog, so the latest one is still the dismissed note.
        assertSame(note, latestDialog());
    }

    @Test
    public void notificationSettingsAndContactsOpenTheirScreens() {
        MainActivity activity = startMain();
        click(mainScreen(activity), "notification-settings");
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        // The channel settings intent names the on-boot notifications channel and the app's
        // package.
        assertEquals(Main.APPLY_ON_BOOT_NOTIFICATIONS_CHANNEL, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(BuildConfig.APPLICATION_ID, channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        click(mainScreen(activity), "show-contacts");
        assertEquals(ContactsContract.Contacts.CONTENT_URI, shadowOf(activity).getNextStartedActivity().getData());
        // Without an app for contacts the click is only logged.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(mainScreen(activity), "show-contacts");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
