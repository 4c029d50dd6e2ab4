/*
 * Builds the debug-mode settings screen, where the user can switch file logging on or off, delete
 * the log file, or email debug files. The switch opens SwitchSelectionActivity, and its answer
 * comes back through onActivityResult under the SHOW_SET_DEBUG_MODE_DIALOG request code. Sending
 * runs GenerateDebugFilesAsyncTask, which gathers the log file and a copy of the settings file on
 * a worker thread. It can also collect files from classes that answer an
 * ACTION_GENERATE_RUNTIME_LOGS broadcast. It then opens a share chooser with a prefilled email, or
 * shows a toast when there is nothing to send.
 */
package com.briravex.setNotificationPolicy;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.widget.Toast;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedPreferenceFragment;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NotificationManagerPolicyUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.ThreadUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DebugPreferencesFragment extends EnhancedPreferenceFragment implements Preference.OnPreferenceClickListener {
	private static final String DELETE_LOG_FILE_KEY = "delete-log-file";
	private static final String BYPASS_DELETE_LOG_FILE_CONFIRMATION_DIALOG_KEY = "bypass-delete-log-file-confirmation-dialog";
	private static final String SEND_LOG_FILE_TO_DEVELOPERS_KEY = "send-log-file-to-developers";

	public static final String ACTION_GENERATE_RUNTIME_LOGS = DebugPreferencesFragment.class.getName() + ".GENERATE_RUNTIME_LOGS";
	public static final String ACTION_RUNTIME_LOGS_GENERATED = DebugPreferencesFragment.class.getName() + ".RUNTIME_LOGS_GENERATED";
	public static final String EXTRA_CLASSNAME = "classname";
	public static final String EXTRA_FILENAME = "filename";

	/**
	 * Request code that links the debug-mode switch launch in onPreferenceClick to its result in
	 * onActivityResult.
	 */
	private static final int SHOW_SET_DEBUG_MODE_DIALOG = Main.getInmutableNumber(DebugPreferencesFragment.class.getName(), "showSetDebugModeDialog");

	public static class Common {
		public static class Device {
			/**
			 * Falls back to the brand when the manufacturer field is null.
			 */
			public static String getManufacturer() { return((Build.MANUFACTURER != null) ? Build.MANUFACTURER : Build.BRAND); }
			public static String getModel() {
				String manufacturer = getManufacturer(), model = Build.MODEL;
				// Strips a leading manufacturer name from the model, and the match is
				// case-sensitive. For example, manufacturer "Acme" and model "AcmeX1" give "X1",
				// while "acme X1" is returned unchanged.
				return(model.startsWith(manufacturer) ? model.substring(manufacturer.length()) : model);
			}
			public static String getAndroidVersion() { return(Build.VERSION.RELEASE); }

			public static String getSecurityPatchDate() { return(Build.VERSION.SECURITY_PATCH); }
			public static long getTimeSinceBoot() { return(SystemClock.elapsedRealtime()); }
			/**
			 * elapsedRealtime counts time spent asleep and uptimeMillis does not, so the
			 * difference is the deep-sleep time. For example, 10,000,000 - 7,000,000 gives
			 * 3,000,000 ms.
			 */
			public static long getDeepSleepTime() { return(getTimeSinceBoot() - SystemClock.uptimeMillis()); }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.debug_preferences);
		initializePreferences();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.debug_mode);
		// Refreshed on every resume, because the logging state or the log file may have changed
		// while another screen was shown, such as the switch activity.
		setDebugModeSummary();
		setLogFileDependentPreferencesAvailability();
	}

	private void initializePreferences() {
		findPreference(ApplicationPreferences.DEBUG_MODE_KEY).setOnPreferenceClickListener(this);
		findPreference(SEND_LOG_FILE_TO_DEVELOPERS_KEY).setOnPreferenceClickListener(this);
		findPreference(DELETE_LOG_FILE_KEY).setOnPreferenceClickListener(this);
	}

	private void setDebugModeSummary() {
		// The summary reflects whether LogUtilities is actually logging to a file, not the stored
		// preference value.
		findPreference(ApplicationPreferences.DEBUG_MODE_KEY).setSummary(LogUtilities.isLoggingToFile() ? R.string.debug_mode_on : R.string.debug_mode_off);
	}

	private void setLogFileDependentPreferencesAvailability() {
		// Sending is enabled only while file logging is on, and deleting is enabled only while the
		// log file exists.
		findPreference(SEND_LOG_FILE_TO_DEVELOPERS_KEY).setEnabled(LogUtilities.isLoggingToFile());
		findPreference(DELETE_LOG_FILE_KEY).setEnabled(LogUtilities.getLogFile(getBaseContext()).exists());
	}

	private void deleteLogFile() {
		LogUtilities.getLogFile(getActivity()).delete();
		// Recomputed right after deleting so that the delete entry becomes disabled.
		setLogFileDependentPreferencesAvailability();
	}

	private void deleteLogFileOrShowConfirmationDialog() {
		// The bypass flag defaults to false, so the user is asked to confirm unless the flag is
		// stored as true.
		if (ApplicationPreferences.getInstance(getBaseContext()).getBoolean(BYPASS_DELETE_LOG_FILE_CONFIRMATION_DIALOG_KEY, false)) deleteLogFile();
		else {
			ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.delete_log_file_confirmation));
			dialog.setTitle(R.string.delete_log_file);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { deleteLogFile(); }
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
	}

	/**
	 * The email body begins with blank lines for the user's own comments, then a separator line,
	 * then the app version, Android version, device model and, when one is available, the current
	 * notification policy.
	 */
	private void sendDebugFilesToDevelopers(ArrayList<Uri> files) {
		List<String> lines = new ArrayList<String>();
		lines.add(" ");
		for (int i = 0; i < 5; i++) lines.add("");
		lines.add(" ");
		lines.add(getString(R.string.please_add_your_comments_above_this_line));
		lines.add(" ");
		lines.add("-------------------------------------------------------------------------------");
		lines.add(" ");
		lines.add(String.format("App version: %s", getString(R.string.app_version)));
		lines.add(String.format("Android version: %s (%d)", Common.Device.getAndroidVersion(), Build.VERSION.SDK_INT));
		lines.add(String.format("Device model: %s (%s)", Common.Device.getModel(), Common.Device.getManufacturer()));
		final NotificationManager.Policy policy = NotificationManagerPolicyUtilities.get(getBaseContext());
		// This line is left out when NotificationManagerPolicyUtilities.get returns null.
		if (policy != null) lines.add(String.format("Current Notification policy values: %s", NotificationManagerPolicyUtilities.toString(policy)));
		lines.add(" ");
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ ApplicationPreferences.RYO_SOFTWARE_EMAIL_ADDRESS });
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_log_file_to_developers_subject));
		intent.putExtra(Intent.EXTRA_TEXT, StringUtilities.join(lines, "\n"));
		intent.setType("application/txt");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		// The chooser lets the user pick which app sends the files attached under EXTRA_STREAM.
		startActivity(Intent.createChooser(intent, getString(R.string.share_with_title)));
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The switch starts from the stored debug-mode value, and the chosen value is saved later
		// in onActivityResult.
		if (ApplicationPreferences.DEBUG_MODE_KEY.equals(preference.getKey())) SwitchSelectionActivity.show(getActivity(), SHOW_SET_DEBUG_MODE_DIALOG,
				getString(R.string.enable_debug_mode), getString(R.string.debug_mode_description, ApplicationPreferences.RYO_SOFTWARE_EMAIL_ADDRESS),
				getString(R.string.yes), getString(R.string.no), ApplicationPreferences.getInstance(getBaseContext()).getBoolean(ApplicationPreferences.DEBUG_MODE_KEY, ApplicationPreferences.DEBUG_MODE_DEFAULT), true);
		else if (SEND_LOG_FILE_TO_DEVELOPERS_KEY.equals(preference.getKey())) AsyncTaskUtilities.execute(new GenerateDebugFilesAsyncTask());
		else if (DELETE_LOG_FILE_KEY.equals(preference.getKey())) deleteLogFileOrShowConfirmationDialog();
		// Returns false for every preference, so the click is not marked as consumed.
		return(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SHOW_SET_DEBUG_MODE_DIALOG) {
			// If the result carries no switch value, the stored value is written back unchanged.
			ApplicationPreferences.getInstance(getBaseContext()).putBoolean(ApplicationPreferences.DEBUG_MODE_KEY,
					data.getBooleanExtra(SwitchSelectionActivity.EXTRA_SWITCH_VALUE, ApplicationPreferences.getInstance(getBaseContext()).getBoolean(ApplicationPreferences.DEBUG_MODE_KEY, ApplicationPreferences.DEBUG_MODE_DEFAULT)));
			Main.getInstance().setLogMode();
		}
	}

	/**
	 * Runs in three steps: onPreExecute shows a progress dialog, doInBackground gathers the file
	 * URIs off the main thread, and onPostExecute hides the dialog and either shares the files or
	 * shows a toast.
	 */
	private class GenerateDebugFilesAsyncTask extends AsyncTask<Void, Void, ArrayList<Uri>> {
		/**
		 * In milliseconds. Polling in 500 ms steps means the wait loop sleeps at most 10 times.
		 */
		private static final long MAX_TIME_TO_WAIT_FOR_DYNAMIC_FILES = 5000;
		/**
		 * Maps each answering class name to its file URI, or to null when it sent no file name.
		 * The receiver callback writes to it and the background poll reads it, so every access
		 * synchronizes on the map.
		 */
		private Map<String,Uri> iDynamicFiles;

		GenerateDebugFilesAsyncTask() {
			iDynamicFiles = new HashMap<String, Uri>();
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogViewer.show(getActivity());
		}

		private class GenerateDebugFilesBroadcastReceiver extends EnhancedBroadcastReceiver {
			GenerateDebugFilesBroadcastReceiver(Context context) {
				super(context);
			}

			public void enable() {
				enable(new String[]{ ACTION_RUNTIME_LOGS_GENERATED });
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
				if (ACTION_RUNTIME_LOGS_GENERATED.equals(intent.getAction()))
					onRuntimeLogsGenerated(intent.getStringExtra(EXTRA_CLASSNAME), intent.getStringExtra(EXTRA_FILENAME));
			}
		}

		private void onRuntimeLogsGenerated(String classname, String filename) {
			synchronized (iDynamicFiles) {
				// A null file name is stored as a null entry, so the class counts as having
				// answered but adds no file.
				iDynamicFiles.put(classname, (filename == null ? null : GenericFileProvider.getUriForFile(getBaseContext(), filename)));
			}
		}

		private ArrayList<Uri> getDynamicFiles() {
			// Classes asked to generate runtime logs; none are registered at the moment
			List<String> classnames = new ArrayList<String>();
			ArrayList<Uri> result = null;
			// With an empty class list nothing is broadcast and null is returned, which
			// doInBackground accepts.
			if (! classnames.isEmpty()) {
				GenerateDebugFilesBroadcastReceiver receiver = new GenerateDebugFilesBroadcastReceiver(getBaseContext());
				// The receiver is enabled before the broadcasts go out so that no early reply is
				// missed.
				receiver.enable();
				for (String classname : classnames)
					getBaseContext().sendBroadcast(new Intent(ACTION_GENERATE_RUNTIME_LOGS).putExtra(EXTRA_CLASSNAME, classname));
				long time = 0;
				// Stops as soon as every asked class has answered, or after about five seconds.
				// For example, if all answers arrive by 1.2 s, the third check at 1.5 s breaks out
				// of the loop.
				while (time < MAX_TIME_TO_WAIT_FOR_DYNAMIC_FILES) {
					ThreadUtilities.sleep(500);
					synchronized (iDynamicFiles) {
						if (iDynamicFiles.size() == classnames.size()) break;
					}
					time += 500;
				}
				synchronized (iDynamicFiles) {
					// Stays null when no class answered. If every answer had a null file name, the
					// list is non-null but empty.
					if (! iDynamicFiles.isEmpty()) {
						result = new ArrayList<Uri>();
						for (Uri uri : iDynamicFiles.values()) if (uri != null) result.add(uri);
					}
				}
				receiver.disable();
			}
			return(result);
		}

		private ArrayList<Uri> getStaticFiles() {
			ArrayList<Uri> result = new ArrayList<Uri>();
			File createdFile, file = LogUtilities.getLogFile(getBaseContext());
			// The log file comes first in the list because static files are gathered before
			// dynamic ones.
			if (file != null) result.add(GenericFileProvider.getUriForFile(getBaseContext(), file));
			file = ApplicationPreferences.getInstance(getBaseContext()).getApplicationSettingsFile(getBaseContext());
			if (file != null) {
				// The settings file is shared through a temporary copy, and the copy is added only
				// when both creating and copying it succeed.
				createdFile = FileUtilities.createTempFile(getBaseContext(), file.getName(), true);
				if (createdFile != null)
					if (FileUtilities.copy(file, createdFile)) result.add(GenericFileProvider.getUriForFile(getBaseContext(), createdFile));
			}
			return(result);
		}

		@Override
		protected ArrayList<Uri> doInBackground(Void... params) {
			ArrayList<Uri> result = getStaticFiles();
			ArrayList<Uri> dynamicFiles = getDynamicFiles();
			if (dynamicFiles != null) result.addAll(dynamicFiles);
			return(result);
		}

		@Override
		protected void onPostExecute(ArrayList<Uri> result) {
			ProgressDialogViewer.hide(getActivity());
			// Shows the toast for both a null and an empty result.
			if ((result == null) || (result.isEmpty())) Toast.makeText(getBaseContext(), R.string.cant_generate_debug_log_files, Toast.LENGTH_LONG).show();
			else sendDebugFilesToDevelopers(result);
		}
	}
}
