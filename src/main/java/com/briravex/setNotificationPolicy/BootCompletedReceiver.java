/*
 * Logs every broadcast it receives and passes only the boot-completed action on to
 * MainService.onBootCompleted.
 */
package com.briravex.setNotificationPolicy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtilities.show(this, String.format("Received event %s", intent.getAction()));
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) MainService.onBootCompleted(context);
	}
}
