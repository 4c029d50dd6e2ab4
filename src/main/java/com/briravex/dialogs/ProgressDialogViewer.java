/*
 * Keeps one indeterminate progress dialog for the whole app in static fields and records which
 * activity opened it. The first show creates and displays the dialog, and later calls only replace
 * its message. hide dismisses the dialog only for the recorded owner, or when no owner is
 * recorded, and then clears both fields. Every method is synchronized on the class, and errors are
 * logged instead of thrown.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.briravex.setNotificationPolicy.R;
import com.briravex.utilities.LogUtilities;

public class ProgressDialogViewer {
	
	private static Activity iOwner = null;
	private static ProgressDialog iDialog = null;
	
	public synchronized static void show(Activity context, String msg, boolean cancelable) {
		try {
			if ((context != null) && (!context.isFinishing())) {
				try {
					if (iDialog == null) {
						iDialog = new ProgressDialog(context);
						iDialog.setIndeterminate(true);
						iDialog.setMessage(msg);
						iDialog.setCancelable(cancelable);
						iDialog.show();
					} else iDialog.setMessage(msg);
				} catch (Exception e) {
					LogUtilities.show(ProgressDialogViewer.class, e); 				
				} finally {
					// Ownership moves to the latest caller, even when creating or showing the
					// dialog threw.
					iOwner = context;
				}
			}
		} catch (Exception e) {
			LogUtilities.show(ProgressDialogViewer.class, e); 				
		}
	}
	
	public synchronized static void show(Activity context, String msg) { show(context, msg, false); }
	
	public synchronized static void show(Activity context, int res, boolean cancelable) { show(context, context.getString(res), cancelable); }
	
	public synchronized static void show(Activity context, int res) { show(context, res, false); }
	
	public synchronized static void show(Activity context, boolean cancelable) { show(context, R.string.loading, cancelable); }
	
	public synchronized static void show(Activity context) { show(context, false); }
	
	public synchronized static void hide(Activity context) {
		try {
			// A finishing or destroyed activity skips dismissal and leaves both fields as they
			// are.
			if ((iDialog != null) && (iDialog.isShowing()) && ((iOwner == context) || (iOwner == null)) && (!context.isFinishing()) && (!context.isDestroyed())) {
				try {
					iDialog.dismiss();
				} catch (Exception e) {
					LogUtilities.show(ProgressDialogViewer.class, e); 				
				} finally {
					iDialog = null;
					iOwner = null;
				}
			}
		} catch (Exception e) {
			LogUtilities.show(ProgressDialogViewer.class, e); 				
		}
	}
}
