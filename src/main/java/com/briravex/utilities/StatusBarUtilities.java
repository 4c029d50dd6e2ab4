/*
 * Sets the status bar color of an activity's window.
 */
package com.briravex.utilities;

import android.app.Activity;

public class StatusBarUtilities {
	public static void setColor(Activity activity, int color) { activity.getWindow().setStatusBarColor(color); }
}
