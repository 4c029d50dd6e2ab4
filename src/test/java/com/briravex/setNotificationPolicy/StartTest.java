/*
 * Starts MainActivity under Robolectric after setPolicy is given call, sender and
 * suppressed-effect settings. It prints the title and the main preference tree for a person to
 * read. It then checks that Main has an instance and that the summary for calls during Do Not
 * Disturb matches starred contacts.
 */
package com.briravex.setNotificationPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager.Policy;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as Android does it; prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Checkbox preferences get an [x] or [ ] prefix, and other preferences get none.
            String box = (preference instanceof CheckBoxPreference) ? (((CheckBoxPreference) preference).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(indent + box + preference.getTitle() + (preference.getSummary() != null ? " — " + preference.getSummary() : ""));
            // Recurses into nested groups with four more spaces of indent, so the printed tree
            // mirrors the screen's nesting.
            if (preference instanceof PreferenceGroup) print((PreferenceGroup) preference, indent + "    ");
        }
    }

    @Test
    public void startShowsTheDevicePolicy() {
        // Calls are allowed from starred contacts, which is the summary the calls preference is
        // expected to show.
        setPolicy(Policy.PRIORITY_CATEGORY_CALLS | Policy.PRIORITY_CATEGORY_EVENTS, Policy.PRIORITY_SENDERS_STARRED,
                Policy.PRIORITY_SENDERS_ANY, Policy.SUPPRESSED_EFFECT_BADGE, Policy.CONVERSATION_SENDERS_IMPORTANT);
        MainActivity activity = startMain();
        PreferenceFragment fragment = mainScreen(activity);
        System.out.println(activity.getTitle());
        print(fragment.getPreferenceScreen(), "  ");

        assertTrue(Main.getInstance() != null);
        assertEquals(activity.getString(R.string.allow_calls_from_starred_contacts_while_in_do_not_disturb_mode),
                fragment.findPreference("allowed-calls-while-in-do-not-disturb-mode").getSummary());
    }
}
