/*
 * Checks whether the app holds a runtime permission, and asks the user for one, one permission per
 * request.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtilities {
	public static boolean permissionGranted(Context context, String permission) {
		return(context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * The answer reaches the activity's onRequestPermissionsResult under requestCode.
	 */
	public static void requestPermission(Activity activity, String permission, int requestCode) {
		// The permission is wrapped in a one-element array because requestPermissions takes
		// several.
		activity.requestPermissions(new String[] { permission }, requestCode);
	}
}
