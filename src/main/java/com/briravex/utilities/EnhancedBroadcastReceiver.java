package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that registers itself for some actions and unregisters itself again.
 */
public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	private final Context iContext;
	private boolean iEnabled = false;

	public EnhancedBroadcastReceiver(Context context) { iContext = context; }

	/**
	 * A receiver already enabled is enabled again for the new actions only.
	 */
	public synchronized void enable(String[] actions) {
		disable();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		iContext.registerReceiver(this, filter);
		iEnabled = true;
	}

	public synchronized void disable() {
		if (iEnabled) iContext.unregisterReceiver(this);
		iEnabled = false;
	}
}
