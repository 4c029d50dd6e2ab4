/*
 * Runs queued background work for two actions: reapplying the saved Do Not Disturb policy after
 * boot, and opening the policy access settings. Callers use the static methods, which wrap an
 * action string in an Intent and enqueue it under JOB_ID; onHandleWork then dispatches on that
 * string. The boot path reads the current policy, overlays stored preference values field by
 * field, applies the result and reports the outcome with a notification on the apply-on-boot
 * channel. When access is missing, that notification offers an action routed through
 * MainServiceBroadcastReceiver back into the settings path.
 */
package com.briravex.setNotificationPolicy;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NotificationManagerPolicyUtilities;

public class MainService extends JobIntentService {
    /**
     * Shared by every notification this service posts; together with the class-name tag used in
     * showNotification, each new notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 101;
    static final int JOB_ID = 101;

    /**
     * Action strings are prefixed with the class name and matched in onHandleWork; being private,
     * they reach the service only through the static enqueue methods below.
     */
    private static final String ACTION_BOOT_COMPLETED = MainService.class.getName() + ".BOOT_COMPLETED";
    private static final String ACTION_ALLOW_NOTIFICATION_MANAGER_POLICY_ACCESS = MainService.class.getName() + ".ALLOW_NOTIFICATION_MANAGER_POLICY_ACCESS";

    private void showNotification(int id, String channelId, String message, int icon, NotificationCompat.Action action) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        // The notification uses the default sound, vibration and lights.
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        // Auto-cancel removes the notification once its content intent, which opens MainActivity,
        // is tapped.
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        // The notification id doubles as the PendingIntent request code; FLAG_UPDATE_CURRENT
        // refreshes a matching existing PendingIntent instead of making another, and
        // FLAG_IMMUTABLE supplies the mutability flag newer Android versions require.
        builder.setContentIntent(PendingIntent.getActivity(this, id, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setSmallIcon(icon);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        if (action != null) builder.addAction(action);
        NotificationManagerCompat.from(this).notify(getClass().getName(), id, builder.build());
    }

    private void showNotification(int id, String channelId, String message, int icon) {
        showNotification(id, channelId, message, icon, null);
    }

    /**
     * Runs on the worker thread; every branch below assigns text, so exactly one log line is
     * written per call.
     */
    public void onBootCompleted() {
        ApplicationPreferences preferences = ApplicationPreferences.getInstance(this);
        String text;
        if (preferences.getBoolean("apply-do-not-disturb-mode-policies-on-boot",
                ApplicationPreferences.APPLY_DO_NOT_DISTURB_MODE_POLICIES_ON_BOOT_DEFAULT)) {
            // A null current policy is treated as a read failure and reported with the generic
            // error notification.
            NotificationManager.Policy currentPolicy = NotificationManagerPolicyUtilities.get(this);
            if (currentPolicy != null) {
                if (NotificationManagerPolicyUtilities.isAccessGranted(this)) {
                    // Each field passes the current policy's value as the default, so a field with
                    // no stored preference keeps what the system already has.
                    int priorityCategories = preferences.getInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CATEGORIES_KEY,
                            currentPolicy.priorityCategories);
                    int priorityCallSenders = preferences.getInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CALL_SENDERS_KEY,
                            currentPolicy.priorityCallSenders);
                    int priorityMessageSenders = preferences.getInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_MESSAGE_SENDERS_KEY,
                            currentPolicy.priorityMessageSenders);
                    int suppressedVisualEffects = preferences.getInteger(ApplicationPreferences.NOTIFICATION_POLICY_SUPPRESSED_VISUAL_EFFECTS_KEY,
                            currentPolicy.suppressedVisualEffects);
                    NotificationManager.Policy policy;
                    // The constructor taking conversation senders exists only from Android R (API
                    // 30); older versions use the four-argument form and never read that
                    // preference.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) policy = new NotificationManager.Policy(priorityCategories,
                            priorityCallSenders, priorityMessageSenders, suppressedVisualEffects);
                    else policy = new NotificationManager.Policy(priorityCategories, priorityCallSenders,
                            priorityMessageSenders, suppressedVisualEffects, preferences.getInteger(
                                    ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CONVERSATION_SENDERS_KEY,
                                    currentPolicy.priorityConversationSenders));
                    // The boolean result picks the success or error notification; on success the
                    // log includes the policy as rendered by
                    // NotificationManagerPolicyUtilities.toString.
                    if (NotificationManagerPolicyUtilities.set(this, policy)) {
                        showNotification(NOTIFICATION_ID, Main.APPLY_ON_BOOT_NOTIFICATIONS_CHANNEL,
                                getString(R.string.notification_policies_has_been_applied), R.drawable.ic_stat_notification);
                        text = String.format("Following notification policies has been applied on boot: %s",
                                NotificationManagerPolicyUtilities.toString(policy));
                    } else {
                        showNotification(NOTIFICATION_ID, Main.APPLY_ON_BOOT_NOTIFICATIONS_CHANNEL,
                                getString(R.string.unknown_error_applying_notification_policies),
                                R.drawable.ic_stat_notification);
                        text = "An error occurred when trying to set notification policies on boot (but permissions has been granted)";
                    }
                } else {
                    // Without access, the notification carries an action that broadcasts to
                    // MainServiceBroadcastReceiver using the receiver's own action constant, and
                    // the receiver re-enters this service to open the access settings.
                    showNotification(NOTIFICATION_ID, Main.APPLY_ON_BOOT_NOTIFICATIONS_CHANNEL,
                            getString(R.string.permissions_error_applying_notification_policies),
                            R.drawable.ic_stat_notification, new NotificationCompat.Action(0,
                                    getString(R.string.allow_set_notification_policies),
                                    PendingIntent.getBroadcast(this, NOTIFICATION_ID,
                                            new Intent(this, MainServiceBroadcastReceiver.class)
                                                    .setAction(MainServiceBroadcastReceiver.ACTION_ALLOW_NOTIFICATION_MANAGER_POLICY_ACCESS),
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
                    text = "Notification policies can't be applied on boot due to permissions";
                }
            } else {
                showNotification(NOTIFICATION_ID, Main.APPLY_ON_BOOT_NOTIFICATIONS_CHANNEL,
                        getString(R.string.unknown_error_applying_notification_policies),
                        R.drawable.ic_stat_notification);
                text = "An error occurred when trying to get current notification policies on boot";
            }
        } else text = "Apply notification policies on boot is disabled";
        LogUtilities.show(this, text);
    }

    private void onAllowNotificationManagerPolicyAccessRequired() {
        NotificationManagerPolicyUtilities.openSettings(this);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Null intents are ignored; unrecognized actions are logged and otherwise dropped.
        if (intent != null) {
            String action = intent.getAction();
            LogUtilities.show(this, String.format("Received event '%s'", action));
            if (ACTION_BOOT_COMPLETED.equals(action)) onBootCompleted();
            else if (ACTION_ALLOW_NOTIFICATION_MANAGER_POLICY_ACCESS.equals(action)) onAllowNotificationManagerPolicyAccessRequired();
        }
    }

    /**
     * Every request uses the same JOB_ID, as JobIntentService expects one stable id per service
     * class.
     */
    private static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, MainService.class, JOB_ID, intent);
    }

    /**
     * Static entry point: builds the intent and queues it, so the instance onBootCompleted() runs
     * later on the worker thread.
     */
    public static void onBootCompleted(Context context) {
        enqueueWork(context, new Intent(context, MainService.class).setAction(ACTION_BOOT_COMPLETED));
    }

    public static void allowNotificationManagerPolicyAccess(Context context) {
        enqueueWork(context, new Intent(context, MainService.class).setAction(ACTION_ALLOW_NOTIFICATION_MANAGER_POLICY_ACCESS));
    }
}
