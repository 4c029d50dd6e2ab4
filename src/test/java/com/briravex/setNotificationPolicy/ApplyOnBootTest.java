/*
 * Checks the option that applies the stored Do Not Disturb policy again after the device boots. It
 * tests that turning the option on needs the pro purchase, that a boot broadcast queues work for
 * MainService, and what that work sets and posts in each case. JobSchedulerKeepingWork records
 * each enqueued job and its work intent in place of Robolectric's plain scheduler. runPendingWork
 * then hands those intents to a newly built MainService and empties the lists, so each boot here
 * is followed by one runPendingWork.
 */
package com.briravex.setNotificationPolicy;

import static android.app.NotificationManager.Policy.CONVERSATION_SENDERS_ANYONE;
import static android.app.NotificationManager.Policy.CONVERSATION_SENDERS_IMPORTANT;
import static android.app.NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS;
import static android.app.NotificationManager.Policy.PRIORITY_CATEGORY_CALLS;
import static android.app.NotificationManager.Policy.PRIORITY_SENDERS_ANY;
import static android.app.NotificationManager.Policy.PRIORITY_SENDERS_STARRED;
import static android.app.NotificationManager.Policy.SUPPRESSED_EFFECT_PEEK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApplyOnBootTest.JobSchedulerKeepingWork.class)
public class ApplyOnBootTest extends AppTestCase {
    /**
     * This preference key is also the key of the option's checkbox on the main screen.
     */
    private static final String OPTION = ApplicationPreferences.APPLY_DO_NOT_DISTURB_MODE_POLICIES_ON_BOOT_KEY;

    /**
     * Robolectric's JobScheduler, which also keeps the work enqueued, so that a test can hand it to
     * the service as the host does.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobSchedulerKeepingWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Both lists are static so that runPendingWork can read them after the enqueue; it clears
         * them once they have been run.
         */
        static final List<JobInfo> jobs = new ArrayList<JobInfo>();
        static final List<Intent> work = new ArrayList<Intent>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            jobs.add(job);
            work.add(item.getIntent());
            // The shadow's own bookkeeping still runs, so the job also counts as scheduled.
            return super.enqueue(job, item);
        }
    }

    /**
     * Runs the work waiting for MainService the way the host does, and returns what was posted.
     */
    private static List<Notification> runPendingWork() {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        for (JobInfo job : JobSchedulerKeepingWork.jobs) {
            // Every recorded job must carry MainService's job id and point at MainService itself.
            assertEquals(MainService.JOB_ID, job.getId());
            assertEquals(MainService.class.getName(), job.getService().getClassName());
        }
        // The work runs on the test thread in enqueue order, so its effects are complete when the
        // loop ends.
        for (Intent intent : JobSchedulerKeepingWork.work) service.onHandleWork(intent);
        JobSchedulerKeepingWork.jobs.clear();
        JobSchedulerKeepingWork.work.clear();
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private static void boot() {
        // Sent to the whole application so that the app's boot receiver gets it; idle runs the
        // delivery on the main looper.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    private static void storePolicyToApply() {
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(context());
        preferences.putBoolean(OPTION, true);
        // This policy differs from the one setPolicy starts with in every field checked later, so
        // a successful apply shows in each assert.
        preferences.putInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CATEGORIES_KEY, PRIORITY_CATEGORY_CALLS | PRIORITY_CATEGORY_ALARMS);
        preferences.putInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CALL_SENDERS_KEY, PRIORITY_SENDERS_STARRED);
        preferences.putInteger(ApplicationPreferences.NOTIFICATION_POLICY_SUPPRESSED_VISUAL_EFFECTS_KEY, SUPPRESSED_EFFECT_PEEK);
        preferences.putInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CONVERSATION_SENDERS_KEY, CONVERSATION_SENDERS_IMPORTANT);
    }

    @Test
    public void theOptionNeedsTheProVersionToTurnOn() throws Exception {
        MainPreferencesFragment screen = mainScreen(startMain());
        CheckBoxPreference option = (CheckBoxPreference) screen.findPreference(OPTION);
        // Without the purchase the click is refused: the box stays unchecked, and a dialog offers
        // to buy the pro version.
        click(screen, OPTION);
        assertFalse(option.isChecked());
        assertEquals(context().getString(R.string.buy_it), latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());

        // After storeReports tells the app of an acknowledged pro purchase, the same click checks
        // the box and stores true, and a second click stores false.
        storeReports(PRO_SKU, 1, true);
        click(screen, OPTION);
        assertTrue(option.isChecked());
        assertTrue(ApplicationPreferences.getInstance(context()).getBoolean(OPTION, false));
        click(screen, OPTION);
        assertFalse(ApplicationPreferences.getInstance(context()).getBoolean(OPTION, true));
    }

    @Test
    public void bootAppliesTheStoredPolicyAndSaysSo() {
        // Policy access is granted, and a policy that differs in every stored field is in place
        // before the boot.
        setPolicy(0, PRIORITY_SENDERS_ANY, PRIORITY_SENDERS_ANY, 0, CONVERSATION_SENDERS_ANYONE);
        storePolicyToApply();
        boot();
        List<Notification> posted = runPendingWork();
        assertEquals(PRIORITY_CATEGORY_CALLS | PRIORITY_CATEGORY_ALARMS, policy().priorityCategories);
        assertEquals(PRIORITY_SENDERS_STARRED, policy().priorityCallSenders);
        assertEquals(SUPPRESSED_EFFECT_PEEK, policy().suppressedVisualEffects);
        assertEquals(CONVERSATION_SENDERS_IMPORTANT, policy().priorityConversationSenders);
        // A single notification on the apply-on-boot channel tells the user that the policy was
        // applied.
        assertEquals(1, posted.size());
        assertEquals(Main.APPLY_ON_BOOT_NOTIFICATIONS_CHANNEL, posted.get(0).getChannelId());
        assertEquals(R.drawable.ic_stat_notification, posted.get(0).getSmallIcon().getResId());
        assertEquals(context().getString(R.string.notification_policies_has_been_applied), shadowOf(posted.get(0)).getContentText());
    }

    @Test
    public void bootOutcomesWithoutPolicyAccessPolicyOrOption() {
        // With the option off, nothing is applied and nothing is posted.
        boot();
        assertTrue(runPendingWork().isEmpty());

        storePolicyToApply();
        // With the option on before any policy or access has been set up, the work reports an
        // unknown error.
        boot();
        assertEquals(context().getString(R.string.unknown_error_applying_notification_policies), shadowOf(runPendingWork().get(0)).getContentText());

        setPolicy(0, PRIORITY_SENDERS_ANY, PRIORITY_SENDERS_ANY, 0, CONVERSATION_SENDERS_ANYONE);
        // Now a policy exists but access is withdrawn, so the work posts a permission error and
        // leaves the categories at 0.
        grantAccess(false);
        boot();
        List<Notification> posted = runPendingWork();
        assertEquals(1, posted.size());
        assertEquals(context().getString(R.string.permissions_error_applying_notification_policies), shadowOf(posted.get(0)).getContentText());
        assertEquals(0, policy().priorityCategories);
    }

    @Test
    public void theNotificationButtonOpensTheAccessSettings() throws Exception {
        setPolicy(0, PRIORITY_SENDERS_ANY, PRIORITY_SENDERS_ANY, 0, CONVERSATION_SENDERS_ANYONE);
        grantAccess(false);
        storePolicyToApply();
        boot();
        // The permission-error notification carries an action whose title asks the user to allow
        // access.
        Notification.Action allow = runPendingWork().get(0).actions[0];
        assertEquals(context().getString(R.string.allow_set_notification_policies), allow.title.toString());

        // Sending its pending intent broadcasts a request to close the system dialogs and queues
        // new work.
        allow.actionIntent.send();
        idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())));
        // Running that work opens the access settings as a new task, and the null check after it
        // shows that this happens only once.
        runPendingWork();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
