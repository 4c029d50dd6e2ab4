/*
 * Handles the broadcast fired by the notification action MainService posts when policy access is
 * missing: it closes open system dialogs such as the notification shade, then queues MainService
 * work that opens the access settings.
 */
package com.briravex.setNotificationPolicy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class MainServiceBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_ALLOW_NOTIFICATION_MANAGER_POLICY_ACCESS = MainServiceBroadcastReceiver.class.getName() + ".ALLOW_NOTIFICATION_MANAGER_POLICY_ACCESS";

    private void closeSystemDialogs(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtilities.show(this, String.format("Received event: %s", action));
        // Any other action is only logged.
        if (ACTION_ALLOW_NOTIFICATION_MANAGER_POLICY_ACCESS.equals(action)) {
            closeSystemDialogs(context);
            MainService.allowNotificationManagerPolicyAccess(context);
        }
    }
}
