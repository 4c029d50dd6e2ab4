/*
 * Hosts the main settings screen, which reads the system Do Not Disturb notification policy and
 * lets the user change it. On each resume it fetches the current NotificationManager.Policy and
 * enables or disables the policy preferences depending on whether one was obtained. It mirrors the
 * policy's priority categories, sender settings and suppressed visual effects into summaries and
 * checkbox states, and stores a snapshot of it in ApplicationPreferences. Sender preferences open
 * list dialogs and checkbox changes go straight through NotificationManagerPolicyUtilities; only a
 * non-null returned policy lets the new value stand and refreshes the snapshot. Two informational
 * dialogs, one asking for policy access and one about vendor support for flags, are chained
 * through instance flags so showDialogs offers each at most once per fragment instance, while a
 * receiver registered between onResume and onPause refreshes the pro-related preferences.
 */
package com.briravex.setNotificationPolicy;

import android.app.NotificationManager;
import android.app.NotificationManager.Policy;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NotificationManagerPolicyUtilities;
import com.briravex.utilities.PreferenceUtilities;
import com.briravex.utilities.StatusBarUtilities;

/**
 * Acts as click listener, change listener and access-denied listener for its own preferences;
 * every preference wired in initializePreferencesCallbacks routes back to onPreferenceClick or
 * onPreferenceChange below, which dispatch on the preference key.
 */
public class MainPreferencesFragment extends PreferenceFragment
										implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
													NotificationManagerPolicyUtilities.OnNotificationManagerPolicyAccessDeniedListener {
	/**
	 * Preference keys looked up with findPreference and compared in the listeners; each must equal
	 * a key declared in R.xml.main_preferences, because findPreference would otherwise return null
	 * and the chained setter calls in initializePreferencesCallbacks would throw.
	 */
	private static final String NOTIFICATION_SETTINGS_KEY = "notification-settings";
	private static final String ALLOWED_CALLS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allowed-calls-while-in-do-not-disturb-mode";
	private static final String ALLOWED_CONVERSATIONS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allowed-conversations-while-in-do-not-disturb-mode";
	private static final String ALLOWED_MESSAGES_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-messages-while-in-do-not-disturb-mode";
	private static final String ALLOW_REPEATED_CALLS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allowed-repeated-calls-while-in-do-not-disturb-mode";
	private static final String ALLOW_EVENTS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-events-while-in-do-not-disturb-mode";
	private static final String ALLOW_REMINDERS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-reminders-while-in-do-not-disturb-mode";
	private static final String ALLOW_ALARMS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-alarms-while-in-do-not-disturb-mode";
	private static final String ALLOW_SYSTEM_SOUNDS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-system-sounds-while-in-do-not-disturb-mode";
	private static final String ALLOW_MEDIA_PLAYBACK_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-media-playback-while-in-do-not-disturb-mode";
	private static final String ALLOW_AMBIENT_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-ambient-effect-while-in-do-not-disturb-mode";
	private static final String ALLOW_BADGE_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-badge-effect-while-in-do-not-disturb-mode";
	private static final String ALLOW_FULL_SCREEN_INTENT_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-full-screen-intent-effect-while-in-do-not-disturb-mode";
	private static final String ALLOW_LIGHTS_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-lights-effect-while-in-do-not-disturb-mode";
	private static final String ALLOW_NOTIFICATION_LIST_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-notification-list-effect-while-in-do-not-disturb-mode";
	private static final String ALLOW_PEEK_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-peek-effect-while-in-do-not-disturb-mode";
	private static final String ALLOW_SCREEN_OFF_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-screen-off-effect-while-in-do-not-disturb-mode";
	private static final String ALLOW_SCREEN_ON_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-screen-on-effect-while-in-do-not-disturb-mode";
	private static final String ALLOW_STATUS_BAR_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY = "allow-status-bar-effect-while-in-do-not-disturb-mode";

	/**
	 * Internal values for the sender list dialogs. They never reach the system: the
	 * positive-button handlers translate them back to sender constants, and any selection other
	 * than anyone, starred, contacts or important ends up as none.
	 */
	private static final String ALLOW_FROM_ANYONE = "from-anyone";
	private static final String ALLOW_FROM_STARRED_CONTACTS = "from-starred-contacts";
	private static final String ALLOW_FROM_CONTACTS = "from-contacts";
	private static final String ALLOW_FROM_NONE = "from-none";
	private static final String ALLOW_FROM_IMPORTANT = "from-important";

	/**
	 * Keys of plain action preferences that only open screens, dialogs or the purchase flow.
	 */
	private static final String SHOW_CONTACTS_KEY = "show-contacts";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
	private static final String BUY_IT_KEY = "buy-it";
	private static final String USER_DATA_POLICY_KEY = "user-data-policy";
	private static final String CHANGELOG_KEY = "changelog";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";

	/**
	 * ApplicationPreferences key holding the user's opt-out from the vendor-support notice; it is
	 * written only when that notice is accepted with its do-not-show-again box ticked, and always
	 * read with a default of false.
	 */
	private static final String DO_NOT_SHOW_DIALOG_RELATED_TO_NOT_ALL_VENDORS_SUPPORTS_ALL_OF_THE_LISTED_FLAGS_KEY = "do-not-show-dialog-related-to-not-all-vendors-supports-all-of-the-listed-flags";
	
	/**
	 * Every seventh click on the version preference triggers the promo code prompt; the check is a
	 * modulo, so clicks 7, 14, 21 and so on all trigger it.
	 */
	private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
	private static final String APP_VERSION_KEY = "app-version";
	
	/**
	 * Request codes obtained from Main.getInmutableNumber for the activities this fragment starts;
	 * only the policy access code is checked in onActivityResult.
	 */
	private static final int MANAGE_NOTIFICATION_SETTINGS = Main.getInmutableNumber(MainPreferencesFragment.class.getName(), "manageNotificationSettings");
	private static final int MANAGE_NOTIFICATION_POLICY_ACCESS_SETTINGS = Main.getInmutableNumber(MainPreferencesFragment.class.getName(), "manageNotificationPolicyAccessSettings");
	private static final int SHOW_CONTACTS_ACTIVITY = Main.getInmutableNumber(MainPreferencesFragment.class.getName(), "showContacts");
	
	/**
	 * Created in onCreate but registered only between onResume and onPause, so pro-version
	 * broadcasts are handled only while the fragment is resumed.
	 */
	private MainPreferencesFragmentBroadcastReceiver receiver;
	/**
	 * Per-instance flags that keep showDialogs from repeating the two informational dialogs; they
	 * are not saved in the bundle, so a recreated fragment starts over with both false.
	 */
	private boolean notificationPolicyAccessRequiredDialogShown = false;
	private boolean dialogRelatedToNotAllVendorsSupportsAllOfTheListedFlagsShown = false;
	/**
	 * Clicks on the version preference for this fragment instance; it is never reset, so the promo
	 * prompt fires on each multiple of REQUIRED_APP_VERSION_KEY_CLICKS.
	 */
	private int appVersionKeyClicks = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.receiver = new MainPreferencesFragmentBroadcastReceiver(this.getBaseContext());
		// Preferences must be inflated before initializePreferencesCallbacks runs, because that
		// method looks up the inflated preferences by key and calls methods on the results
		// directly.
		this.addPreferencesFromResource(R.xml.main_preferences);
		StatusBarUtilities.setColor(this.getActivity(), ColorUtilities.getColorFromResource(this.getBaseContext(), R.color.accent));
		this.initializePreferencesCallbacks();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The order is: register the receiver, rebuild the screen from the live policy, then show
		// any pending dialog, so dialogs appear over an already updated screen.
		this.receiver.enable();
		this.initializePreferencesUI();
		this.showDialogs();
		// Asks the host activity to rebuild its options menu on every resume.
		this.getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onPause() {
		// Unregisters before super.onPause so no broadcast reaches setVersionSummary or
		// setBuyItAvailability once the fragment starts pausing.
		this.receiver.disable();
		super.onPause();
	}
	
	/**
	 * Returns the host activity, which is null while the fragment is detached; the methods the
	 * receiver can reach guard with isAdded before using it.
	 */
	private Context getBaseContext() {
		return this.getActivity();
	}
	
	/**
	 * Builds and shows the dialog asking for notification policy access. accessDenied is true when
	 * reached from a denied policy change and false when reached from showDialogs.
	 */
	private void showNotificationPolicyAccessRequiredDialog(boolean accessDenied) {
		String message = this.getString(R.string.we_need_to_access_notification_policy, this.getString(R.string.app_name));
		// The vendor-support notice is folded into this message only on the showDialogs path, when
		// it has not been shown yet and the user has not opted out. For example, on a first launch
		// with no opt-out, show is true, the combined text is used and the separate notice is
		// later skipped.
		boolean show = (! accessDenied) && (! this.dialogRelatedToNotAllVendorsSupportsAllOfTheListedFlagsShown) && (! ApplicationPreferences.getInstance(this.getBaseContext()).getBoolean(DO_NOT_SHOW_DIALOG_RELATED_TO_NOT_ALL_VENDORS_SUPPORTS_ALL_OF_THE_LISTED_FLAGS_KEY, false));
		if (show)
			message = this.getString(R.string.we_need_to_access_notification_policy_and_not_all_vendors_supports_all_of_the_listed_flags, this.getString(R.string.app_name), message, this.getString(R.string.not_all_vendors_supports_all_of_the_listed_flags));
		ShowMessageDialog dialog = new ShowMessageDialog(this.getActivity(), message);
		dialog.setTitle(this.getString(R.string.information));
		// The tag starts as accessDenied and is switched to true by the Allow button; the dismiss
		// listener reads it to decide whether to continue the dialog chain.
		dialog.setTag(accessDenied);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.allow_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system policy-access screen with
				// MANAGE_NOTIFICATION_POLICY_ACCESS_SETTINGS as request code, which
				// onActivityResult matches to refresh the screen once access is granted.
				NotificationManagerPolicyUtilities.openSettings(MainPreferencesFragment.this.getActivity(), MANAGE_NOTIFICATION_POLICY_ACCESS_SETTINGS);
				((ShowMessageDialog)dialog).setTag(Boolean.TRUE);
			}
		});
		// Dismissing a showDialogs-path dialog without pressing Allow calls showDialogs again.
		// Because notificationPolicyAccessRequiredDialogShown is already true by then, that call
		// can only lead to the vendor-support notice, and only if it was not folded into this
		// message.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The tag is true when the user went to the settings screen or access was denied
				if (! ((Boolean) ((ShowMessageDialog) dialog).getTag())) MainPreferencesFragment.this.showDialogs();
			}
		});
		dialog.show();
		// Both flags are set after show(), so later showDialogs calls skip this dialog and, when
		// show was true, the separate vendor notice as well; the |= keeps an earlier true value
		// when this call did not fold the notice in.
		this.notificationPolicyAccessRequiredDialogShown = true;
		this.dialogRelatedToNotAllVendorsSupportsAllOfTheListedFlagsShown |= show;
	}

	/**
	 * Shows the standalone notice that vendors may not support every listed flag. Its positive
	 * button persists the opt-out only when the do-not-show-again box is ticked, and the instance
	 * flag stops repeats until the fragment is recreated.
	 */
	private void showDialogRelatedToNotAllVendorsSupportsAllOfTheListedFlags() {
		ShowMessageDialog dialog = new ShowMessageDialog(this.getActivity(), this.getString(R.string.not_all_vendors_supports_all_of_the_listed_flags), false);
		dialog.setTitle(this.getString(R.string.information));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) {
					ApplicationPreferences.getInstance(MainPreferencesFragment.this.getBaseContext()).putBoolean(DO_NOT_SHOW_DIALOG_RELATED_TO_NOT_ALL_VENDORS_SUPPORTS_ALL_OF_THE_LISTED_FLAGS_KEY, true);
				}
			}
		});
		dialog.show();
		this.dialogRelatedToNotAllVendorsSupportsAllOfTheListedFlagsShown = true;
	}
	
	/**
	 * Shows at most one dialog per call. The access request comes first while access is missing
	 * and it has not been shown; otherwise the vendor notice appears if it was neither shown nor
	 * opted out. Called from onResume and from the access dialog's dismiss listener, which is how
	 * the second dialog follows the first.
	 */
	private void showDialogs() {
		if ((! this.notificationPolicyAccessRequiredDialogShown) && (! NotificationManagerPolicyUtilities.isAccessGranted(this.getBaseContext()))) {
			this.showNotificationPolicyAccessRequiredDialog(false);
		} else if ((! this.dialogRelatedToNotAllVendorsSupportsAllOfTheListedFlagsShown) && (! ApplicationPreferences.getInstance(this.getBaseContext()).getBoolean(DO_NOT_SHOW_DIALOG_RELATED_TO_NOT_ALL_VENDORS_SUPPORTS_ALL_OF_THE_LISTED_FLAGS_KEY, false))) {
			this.showDialogRelatedToNotAllVendorsSupportsAllOfTheListedFlags();
		}
	}
	
	/**
	 * Reached through the listener handed out by
	 * getOnNotificationManagerPolicyAccessDeniedListener. It bypasses the
	 * notificationPolicyAccessRequiredDialogShown check, so each such callback shows the plain
	 * access message again.
	 */
	@Override
	public void onNotificationManagerPolicyAccessDenied() {
		this.showNotificationPolicyAccessRequiredDialog(true);
	}
	
	/**
	 * Registers this fragment on each preference by key: sender entries and action entries get
	 * click listeners, checkbox entries get change listeners. removeIfNoSupportedAndroidVersion
	 * receives version bounds that line up with the SDK checks in the matching setters further
	 * down.
	 */
	private void initializePreferencesCallbacks() {
		this.findPreference(NOTIFICATION_SETTINGS_KEY).setOnPreferenceClickListener(this);
		this.findPreference(ALLOWED_CALLS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY).setOnPreferenceClickListener(this);
		this.findPreference(ALLOW_REPEATED_CALLS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY).setOnPreferenceChangeListener(this);
		this.findPreference(ALLOWED_MESSAGES_WHILE_IN_DO_NOT_DISTURB_MODE_KEY).setOnPreferenceClickListener(this);
		Preference conversationsWhileInDoNotDisturbMode = this.findPreference(ALLOWED_CONVERSATIONS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		conversationsWhileInDoNotDisturbMode.setOnPreferenceClickListener(this);
		// Conversations get bounds R and -1, in line with the R checks in
		// setAllowedConversationsWhileInDoNotDisturbModeSummary and
		// saveCurrentNotificationPolicySettings.
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(conversationsWhileInDoNotDisturbMode, Build.VERSION_CODES.R, -1);
		this.findPreference(ALLOW_EVENTS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY).setOnPreferenceChangeListener(this);
		this.findPreference(ALLOW_REMINDERS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY).setOnPreferenceChangeListener(this);
		
		Preference alarmsWhileInDoNotDisturbMode = this.findPreference(ALLOW_ALARMS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		alarmsWhileInDoNotDisturbMode.setOnPreferenceChangeListener(this);
		// Alarms, system sounds, media and most visual effects get lower bound P with -1, in line
		// with the SDK_INT >= P checks in their setters.
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(alarmsWhileInDoNotDisturbMode, Build.VERSION_CODES.P, -1);

		Preference systemSoundsWhileInDoNotDisturbMode = this.findPreference(ALLOW_SYSTEM_SOUNDS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		systemSoundsWhileInDoNotDisturbMode.setOnPreferenceChangeListener(this);
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(systemSoundsWhileInDoNotDisturbMode, Build.VERSION_CODES.P, -1);

		Preference mediaPlaybackWhileInDoNotDisturbMode = this.findPreference(ALLOW_MEDIA_PLAYBACK_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		mediaPlaybackWhileInDoNotDisturbMode.setOnPreferenceChangeListener(this);
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(mediaPlaybackWhileInDoNotDisturbMode, Build.VERSION_CODES.P, -1);
		
		Preference ambientEffectWhileDoNotDisturbMode = this.findPreference(ALLOW_AMBIENT_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		ambientEffectWhileDoNotDisturbMode.setOnPreferenceChangeListener(this);
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(ambientEffectWhileDoNotDisturbMode, Build.VERSION_CODES.P, -1);
		
		Preference badgeEffectWhileDoNotDisturbMode = this.findPreference(ALLOW_BADGE_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		badgeEffectWhileDoNotDisturbMode.setOnPreferenceChangeListener(this);
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(badgeEffectWhileDoNotDisturbMode, Build.VERSION_CODES.P, -1);
			
		Preference fullScreenIntentEffectWhileDoNotDisturbMode = this.findPreference(ALLOW_FULL_SCREEN_INTENT_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		fullScreenIntentEffectWhileDoNotDisturbMode.setOnPreferenceChangeListener(this);
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(fullScreenIntentEffectWhileDoNotDisturbMode, Build.VERSION_CODES.P, -1);
			
		Preference lightsEffectWhileDoNotDisturbMode = this.findPreference(ALLOW_LIGHTS_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		lightsEffectWhileDoNotDisturbMode.setOnPreferenceChangeListener(this);
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(lightsEffectWhileDoNotDisturbMode, Build.VERSION_CODES.P, -1);
			
		Preference notificationListEffectWhileDoNotDisturbMode = this.findPreference(ALLOW_NOTIFICATION_LIST_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		notificationListEffectWhileDoNotDisturbMode.setOnPreferenceChangeListener(this);
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(notificationListEffectWhileDoNotDisturbMode, Build.VERSION_CODES.P, -1);
		
		Preference peekEffectWhileDoNotDisturbMode = this.findPreference(ALLOW_PEEK_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		peekEffectWhileDoNotDisturbMode.setOnPreferenceChangeListener(this);
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(peekEffectWhileDoNotDisturbMode, Build.VERSION_CODES.P, -1);
		
		Preference screenOffEffectWhileDoNotDisturbMode = this.findPreference(ALLOW_SCREEN_OFF_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		screenOffEffectWhileDoNotDisturbMode.setOnPreferenceChangeListener(this);
		// Screen-off and screen-on get bounds N to P, in line with the SDK_INT < P checks in their
		// setters; they are the only two effects handled on versions before P.
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(screenOffEffectWhileDoNotDisturbMode, Build.VERSION_CODES.N, Build.VERSION_CODES.P);
		
		Preference screenOnEffectWhileDoNotDisturbMode = this.findPreference(ALLOW_SCREEN_ON_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		screenOnEffectWhileDoNotDisturbMode.setOnPreferenceChangeListener(this);
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(screenOnEffectWhileDoNotDisturbMode, Build.VERSION_CODES.N, Build.VERSION_CODES.P);
		
		Preference statusBarEffectWhileDoNotDisturbMode = this.findPreference(ALLOW_STATUS_BAR_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY);
		statusBarEffectWhileDoNotDisturbMode.setOnPreferenceChangeListener(this);
		PreferenceUtilities.removeIfNoSupportedAndroidVersion(statusBarEffectWhileDoNotDisturbMode, Build.VERSION_CODES.P, -1);
		
		// This literal key is also compared in onPreferenceChange; both copies must stay identical
		// and match the XML.
		this.findPreference("apply-do-not-disturb-mode-policies-on-boot").setOnPreferenceChangeListener(this);
		this.findPreference(SHOW_CONTACTS_KEY).setOnPreferenceClickListener(this);
		this.findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
		this.findPreference(BUY_IT_KEY).setOnPreferenceClickListener(this);
		this.findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
		this.findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
		this.findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
		// The debug mode key comes from ApplicationPreferences rather than from this class.
		this.findPreference(ApplicationPreferences.DEBUG_MODE_KEY).setOnPreferenceClickListener(this);
		this.findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
	}
	
	/**
	 * Rebuilds the policy part of the screen from the system. When
	 * NotificationManagerPolicyUtilities.get returns null, every policy preference is disabled and
	 * keeps its old summary and state; otherwise each is enabled, updated from the policy, and the
	 * policy is saved as the current snapshot. The buy, debug and version preferences are
	 * refreshed in both cases.
	 */
	private void initializePreferencesUI() {
		NotificationManager.Policy policy = NotificationManagerPolicyUtilities.get(this.getBaseContext());
		// Logs only when a policy exists, so the log call never receives null.
		if (policy != null) NotificationManagerPolicyUtilities.log(policy, "Trying to initialize UI elements with following notification policies:", null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOWED_CALLS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_REPEATED_CALLS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOWED_MESSAGES_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOWED_CONVERSATIONS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_EVENTS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_REMINDERS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_ALARMS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_SYSTEM_SOUNDS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_MEDIA_PLAYBACK_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_AMBIENT_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_BADGE_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_FULL_SCREEN_INTENT_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_LIGHTS_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_NOTIFICATION_LIST_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_PEEK_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_SCREEN_OFF_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_SCREEN_ON_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		PreferenceUtilities.setEnabled(this.findPreference(ALLOW_STATUS_BAR_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), policy != null);
		// The version-gated setters check SDK_INT themselves, which is why all of them can be
		// called here without their own guards.
		if (policy != null) {
			this.setAllowedCallsWhileInDoNotDisturbModeSummary(policy);
			this.setAllowRepeatedCallsWhileInDoNotDisturbModeCheckedState(policy);
			this.setAllowedMessagesWhileInDoNotDisturbModeSummary(policy);
			this.setAllowedConversationsWhileInDoNotDisturbModeSummary(policy);
			this.setAllowEventsWhileInDoNotDisturbModeCheckedState(policy);
			this.setAllowRemindersWhileInDoNotDisturbModeCheckedState(policy);
			this.setAllowAlarmsWhileInDoNotDisturbModeCheckedState(policy);
			this.setAllowSystemSoundsWhileInDoNotDisturbModeCheckedState(policy);
			this.setAllowMediaPlaybackWhileInDoNotDisturbModeCheckedState(policy);
			this.setAllowAmbientEffectWhileDoNotDisturbModeCheckedState(policy);
			this.setAllowBadgeEffectWhileDoNotDisturbModeCheckedState(policy);
			this.setAllowFullScreenIntentEffectWhileDoNotDisturbModeCheckedState(policy);
			this.setAllowLightsEffectWhileDoNotDisturbModeCheckedState(policy);
			this.setAllowNotificationListEffectWhileDoNotDisturbModeCheckedState(policy);
			this.setAllowPeekEffectWhileDoNotDisturbModeCheckedState(policy);
			this.setAllowScreenOffEffectWhileDoNotDisturbModeCheckedState(policy);
			this.setAllowScreenOnEffectWhileDoNotDisturbModeCheckedState(policy);
			this.setAllowStatusBarEffectWhileDoNotDisturbModeCheckedState(policy);

			// Saving after the screen update records the system state as read at this refresh,
			// including changes made outside the app.
			this.saveCurrentNotificationPolicySettings(policy);
		}
		this.setBuyItAvailability();
		this.setDebugModeSummary();
		this.setVersionSummary();
	}

	/**
	 * Chooses the summary on two levels. Without the calls category bit the summary is always
	 * none; with it, priorityCallSenders selects anyone, starred or contacts, and any other value
	 * falls back to none. For example, calls bit set with PRIORITY_SENDERS_STARRED gives the
	 * starred-contacts text.
	 */
	private void setAllowedCallsWhileInDoNotDisturbModeSummary(final NotificationManager.Policy policy) {
		int title;
		if ((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_CALLS) == NotificationManager.Policy.PRIORITY_CATEGORY_CALLS) {
			if (policy.priorityCallSenders == NotificationManager.Policy.PRIORITY_SENDERS_ANY) {
				title = R.string.allow_calls_from_anyone_while_in_do_not_disturb_mode;
			} else if (policy.priorityCallSenders == NotificationManager.Policy.PRIORITY_SENDERS_STARRED) {
				title = R.string.allow_calls_from_starred_contacts_while_in_do_not_disturb_mode;
			} else if (policy.priorityCallSenders == NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS) {
				title = R.string.allow_calls_from_contacts_while_in_do_not_disturb_mode;
			} else {
				title = R.string.allow_calls_from_none_while_in_do_not_disturb_mode;
			}
		} else {
			title = R.string.allow_calls_from_none_while_in_do_not_disturb_mode;
		}
		PreferenceUtilities.setSummary(this.findPreference(ALLOWED_CALLS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), title);
	}

	/**
	 * Checked exactly when the repeat-callers bit is set in priorityCategories.
	 */
	private void setAllowRepeatedCallsWhileInDoNotDisturbModeCheckedState(final NotificationManager.Policy policy) {
		PreferenceUtilities.setChecked(this.findPreference(ALLOW_REPEATED_CALLS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS) == NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS);
	}
	
	/**
	 * Same two-level choice as the calls summary, using the messages category bit and
	 * priorityMessageSenders.
	 */
	private void setAllowedMessagesWhileInDoNotDisturbModeSummary(final NotificationManager.Policy policy) {
		int title;
		if ((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES) == NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES) {
			if (policy.priorityMessageSenders == NotificationManager.Policy.PRIORITY_SENDERS_ANY) {
				title = R.string.allow_messages_from_anyone_while_in_do_not_disturb_mode;
			} else if (policy.priorityMessageSenders == NotificationManager.Policy.PRIORITY_SENDERS_STARRED) {
				title = R.string.allow_messages_from_starred_contacts_while_in_do_not_disturb_mode;
			} else if (policy.priorityMessageSenders == NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS) {
				title = R.string.allow_messages_from_contacts_while_in_do_not_disturb_mode;
			} else {
				title = R.string.allow_messages_from_none_while_in_do_not_disturb_mode;
			}
		} else {
			title = R.string.allow_messages_from_none_while_in_do_not_disturb_mode;
		}
		PreferenceUtilities.setSummary(this.findPreference(ALLOWED_MESSAGES_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), title);
	}

	/**
	 * Runs only on R and later, where the conversation category and priorityConversationSenders
	 * exist; on older versions the summary is left untouched. Only anyone and important are
	 * matched, and every other value shows none.
	 */
	private void setAllowedConversationsWhileInDoNotDisturbModeSummary(final NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			int title;
			if ((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_CONVERSATIONS) == NotificationManager.Policy.PRIORITY_CATEGORY_CONVERSATIONS) {
				if (policy.priorityConversationSenders == NotificationManager.Policy.CONVERSATION_SENDERS_ANYONE) {
					title = R.string.allow_conversations_from_anyone_while_in_do_not_disturb_mode;
				} else if (policy.priorityConversationSenders == NotificationManager.Policy.CONVERSATION_SENDERS_IMPORTANT) {
					title = R.string.allow_conversations_from_important_while_in_do_not_disturb_mode;
				} else { // NotificationManager.Policy.CONVERSATION_SENDERS_NONE
					title = R.string.allow_conversations_from_none_while_in_do_not_disturb_mode;
				}
			} else {
				title = R.string.allow_conversations_from_none_while_in_do_not_disturb_mode;
			}
			PreferenceUtilities.setSummary(this.findPreference(ALLOWED_CONVERSATIONS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), title);
		}
	}
	
	/**
	 * Category checkboxes are checked when their bit is set, so each mirrors its priority category
	 * directly.
	 */
	private void setAllowEventsWhileInDoNotDisturbModeCheckedState(NotificationManager.Policy policy) {
		PreferenceUtilities.setChecked(this.findPreference(ALLOW_EVENTS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS) == NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS);
	}

	private void setAllowRemindersWhileInDoNotDisturbModeCheckedState(NotificationManager.Policy policy) {
		PreferenceUtilities.setChecked(this.findPreference(ALLOW_REMINDERS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_REMINDERS) == NotificationManager.Policy.PRIORITY_CATEGORY_REMINDERS);
	}

	/**
	 * Alarms, system sounds and media are updated only on P and later; on older versions the
	 * checkbox keeps whatever state it had.
	 */
	private void setAllowAlarmsWhileInDoNotDisturbModeCheckedState(NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_ALARMS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS) == NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS);
	}

	private void setAllowSystemSoundsWhileInDoNotDisturbModeCheckedState(NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_SYSTEM_SOUNDS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_SYSTEM) == NotificationManager.Policy.PRIORITY_CATEGORY_SYSTEM);
	}

	private void setAllowMediaPlaybackWhileInDoNotDisturbModeCheckedState(NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_MEDIA_PLAYBACK_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA) == NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA);
	}
	
	/**
	 * Visual-effect checkboxes are inverted: checked means the effect is allowed, that is, its bit
	 * is absent from suppressedVisualEffects. For example, a policy that suppresses only
	 * SUPPRESSED_EFFECT_BADGE leaves this ambient box checked and the badge box unchecked.
	 */
	private void setAllowAmbientEffectWhileDoNotDisturbModeCheckedState(final NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_AMBIENT_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.suppressedVisualEffects & NotificationManager.Policy.SUPPRESSED_EFFECT_AMBIENT) == 0);
	}

	private void setAllowBadgeEffectWhileDoNotDisturbModeCheckedState(final NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_BADGE_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.suppressedVisualEffects & NotificationManager.Policy.SUPPRESSED_EFFECT_BADGE) == 0);
	}
	
	private void setAllowFullScreenIntentEffectWhileDoNotDisturbModeCheckedState(final NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_FULL_SCREEN_INTENT_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.suppressedVisualEffects & NotificationManager.Policy.SUPPRESSED_EFFECT_FULL_SCREEN_INTENT) == 0);
	}
	
	private void setAllowLightsEffectWhileDoNotDisturbModeCheckedState(final NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_LIGHTS_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.suppressedVisualEffects & NotificationManager.Policy.SUPPRESSED_EFFECT_LIGHTS) == 0);
	}
	
	private void setAllowNotificationListEffectWhileDoNotDisturbModeCheckedState(final NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_NOTIFICATION_LIST_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.suppressedVisualEffects & NotificationManager.Policy.SUPPRESSED_EFFECT_NOTIFICATION_LIST) == 0);
	}
	
	private void setAllowPeekEffectWhileDoNotDisturbModeCheckedState(final NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_PEEK_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.suppressedVisualEffects & NotificationManager.Policy.SUPPRESSED_EFFECT_PEEK) == 0);
	}
	
	/**
	 * This setter and the screen-on one act only below P; on P and later they leave the checkbox
	 * as it is.
	 */
	private void setAllowScreenOffEffectWhileDoNotDisturbModeCheckedState(final NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_SCREEN_OFF_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.suppressedVisualEffects & NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_OFF) == 0);
	}

	private void setAllowScreenOnEffectWhileDoNotDisturbModeCheckedState(final NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_SCREEN_ON_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.suppressedVisualEffects & NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_ON) == 0);
	}

	/**
	 * Like the other P-and-later effects, checked when SUPPRESSED_EFFECT_STATUS_BAR is absent from
	 * suppressedVisualEffects.
	 */
	private void setAllowStatusBarEffectWhileDoNotDisturbModeCheckedState(final NotificationManager.Policy policy) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PreferenceUtilities.setChecked(this.findPreference(ALLOW_STATUS_BAR_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY), (policy.suppressedVisualEffects & NotificationManager.Policy.SUPPRESSED_EFFECT_STATUS_BAR) == 0);
	}
	
	/**
	 * Copies the policy's four integer fields into ApplicationPreferences, plus conversation
	 * senders on R and later. On older versions the conversation key is removed, so no
	 * conversation value stays stored alongside fields read on a version without that field.
	 */
	private void saveCurrentNotificationPolicySettings(NotificationManager.Policy policy) {
		ApplicationPreferences preferences = ApplicationPreferences.getInstance(this.getBaseContext());
		preferences.putInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CATEGORIES_KEY, policy.priorityCategories);
		preferences.putInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CALL_SENDERS_KEY, policy.priorityCallSenders);
		preferences.putInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_MESSAGE_SENDERS_KEY, policy.priorityMessageSenders);
		preferences.putInteger(ApplicationPreferences.NOTIFICATION_POLICY_SUPPRESSED_VISUAL_EFFECTS_KEY, policy.suppressedVisualEffects);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			preferences.putInteger(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CONVERSATION_SENDERS_KEY, policy.priorityConversationSenders);
		} else {
			preferences.removeKey(ApplicationPreferences.NOTIFICATION_POLICY_PRIORITY_CONVERSATION_SENDERS_KEY);
		}
	}

	/**
	 * Buy it can be used only while the pro version can be bought and has not been paid for. Also
	 * called from the broadcast receiver, hence the isAdded check, as in setVersionSummary.
	 */
	private void setBuyItAvailability() {
		if (this.isAdded()) PreferenceUtilities.setEnabled(this.findPreference(BUY_IT_KEY), Main.getInstance().canBuyProVersion() && (! Main.getInstance().hasPayedFor()));
	}
	
	/**
	 * Reads LogUtilities.isLoggingToFile when called, so the summary only changes on the next
	 * initializePreferencesUI; unlike the version and buy setters it has no isAdded guard and is
	 * not called by the receiver.
	 */
	private void setDebugModeSummary() {
		PreferenceUtilities.setSummary(this.findPreference(ApplicationPreferences.DEBUG_MODE_KEY), LogUtilities.isLoggingToFile() ? R.string.debug_mode_on : R.string.debug_mode_off);
	}
	
	/**
	 * Guarded by isAdded because the receiver also calls it and getString needs an attached
	 * fragment. The pro label is appended, separated by a space, only when pro features can be
	 * used.
	 */
	private void setVersionSummary() {
		if (this.isAdded()) {
			String title = this.getString(R.string.app_version);
			if (Main.getInstance().canUseProFeatures()) title = String.format("%s %s", title, this.getString(R.string.pro));
			PreferenceUtilities.setSummary(this.findPreference(APP_VERSION_KEY), title);
		}
	}

	/**
	 * Dispatches on the preference key and returns false for every key, so no click is reported to
	 * the framework as consumed.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (NOTIFICATION_SETTINGS_KEY.equals(preference.getKey())) {
			// Opens the system settings for this app's apply-on-boot notification channel; the
			// request code is not checked in onActivityResult.
			this.startActivityForResult(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, this.getBaseContext().getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, Main.APPLY_ON_BOOT_NOTIFICATIONS_CHANNEL), MANAGE_NOTIFICATION_SETTINGS);
		} else if (ALLOWED_CALLS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			// The policy is read again on each click instead of reusing the last refresh; if it
			// cannot be read, the click does nothing.
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.get(this.getBaseContext());
			if (policy != null) {
				// Display labels and internal values are parallel arrays, so their order must
				// match. The preselected value follows the summary rules: without the calls bit it
				// is none, otherwise the sender constant is mapped, with unknown values shown as
				// none.
				ListSelectionDialog dialog = new ListSelectionDialog(this.getActivity(), preference.getTitle().toString(),
						new String[] {
									this.getString(R.string.allow_calls_from_anyone_while_in_do_not_disturb_mode), 
									this.getString(R.string.allow_calls_from_starred_contacts_while_in_do_not_disturb_mode),
									this.getString(R.string.allow_calls_from_contacts_while_in_do_not_disturb_mode),
									this.getString(R.string.allow_calls_from_none_while_in_do_not_disturb_mode)
								},
						new String[] {
									MainPreferencesFragment.ALLOW_FROM_ANYONE,
									MainPreferencesFragment.ALLOW_FROM_STARRED_CONTACTS,
									MainPreferencesFragment.ALLOW_FROM_CONTACTS,
									MainPreferencesFragment.ALLOW_FROM_NONE
								},
						(((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_CALLS) != 0) ? (
							(policy.priorityCallSenders == Policy.PRIORITY_SENDERS_ANY) ? 
								MainPreferencesFragment.ALLOW_FROM_ANYONE : 
								((policy.priorityCallSenders == Policy.PRIORITY_SENDERS_STARRED) ? 
									MainPreferencesFragment.ALLOW_FROM_STARRED_CONTACTS :
									((policy.priorityCallSenders == Policy.PRIORITY_SENDERS_CONTACTS) ?
										MainPreferencesFragment.ALLOW_FROM_CONTACTS :
										MainPreferencesFragment.ALLOW_FROM_NONE))) :
							MainPreferencesFragment.ALLOW_FROM_NONE));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each constant is compared with equals against the selection, so a null
						// or unexpected selection maps to PRIORITY_SENDERS_NONE from the utilities
						// class rather than to a platform constant.
						String from = ((ListSelectionDialog)dialog).getSelected();
						NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setCallSenders(MainPreferencesFragment.this.getActivity(),
									MainPreferencesFragment.ALLOW_FROM_ANYONE.equals(from) ?
										NotificationManager.Policy.PRIORITY_SENDERS_ANY :
										(MainPreferencesFragment.ALLOW_FROM_STARRED_CONTACTS.equals(from) ?
											NotificationManager.Policy.PRIORITY_SENDERS_STARRED :
											(MainPreferencesFragment.ALLOW_FROM_CONTACTS.equals(from) ?
												NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS :
												NotificationManagerPolicyUtilities.PRIORITY_SENDERS_NONE)),
									MainPreferencesFragment.this.getOnNotificationManagerPolicyAccessDeniedListener()
						);
						// Only a non-null returned policy refreshes the summary and the snapshot;
						// on null both stay as they were.
						if (policy != null) {
							MainPreferencesFragment.this.setAllowedCallsWhileInDoNotDisturbModeSummary(policy);
							MainPreferencesFragment.this.saveCurrentNotificationPolicySettings(policy);
						}
					}
				});
				// Cancel closes the dialog without touching the policy.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
		} else if (ALLOWED_MESSAGES_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			// Same flow as the calls dialog, but for the messages category and
			// priorityMessageSenders through setMessageSenders.
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.get(this.getBaseContext());
			if (policy != null) {
				ListSelectionDialog dialog = new ListSelectionDialog(this.getActivity(), preference.getTitle().toString(),
						new String[] {
								this.getString(R.string.allow_messages_from_anyone_while_in_do_not_disturb_mode), 
								this.getString(R.string.allow_messages_from_starred_contacts_while_in_do_not_disturb_mode),
								this.getString(R.string.allow_messages_from_contacts_while_in_do_not_disturb_mode),
								this.getString(R.string.allow_messages_from_none_while_in_do_not_disturb_mode)
							},
						new String[] {
								MainPreferencesFragment.ALLOW_FROM_ANYONE,
								MainPreferencesFragment.ALLOW_FROM_STARRED_CONTACTS,
								MainPreferencesFragment.ALLOW_FROM_CONTACTS,
								MainPreferencesFragment.ALLOW_FROM_NONE
							},
						(((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES) != 0) ? (
							(policy.priorityMessageSenders == Policy.PRIORITY_SENDERS_ANY) ? 
									MainPreferencesFragment.ALLOW_FROM_ANYONE : 
									((policy.priorityMessageSenders == Policy.PRIORITY_SENDERS_STARRED) ? 
										MainPreferencesFragment.ALLOW_FROM_STARRED_CONTACTS :
										((policy.priorityMessageSenders == Policy.PRIORITY_SENDERS_CONTACTS) ?
											MainPreferencesFragment.ALLOW_FROM_CONTACTS :
											MainPreferencesFragment.ALLOW_FROM_NONE))) :
								MainPreferencesFragment.ALLOW_FROM_NONE));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String from = ((ListSelectionDialog)dialog).getSelected();
						NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setMessageSenders(MainPreferencesFragment.this.getActivity(),
								MainPreferencesFragment.ALLOW_FROM_ANYONE.equals(from) ?
									NotificationManager.Policy.PRIORITY_SENDERS_ANY :
									(MainPreferencesFragment.ALLOW_FROM_STARRED_CONTACTS.equals(from) ?
										NotificationManager.Policy.PRIORITY_SENDERS_STARRED :
										(MainPreferencesFragment.ALLOW_FROM_CONTACTS.equals(from) ?
											NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS :
											NotificationManagerPolicyUtilities.PRIORITY_SENDERS_NONE)),
								MainPreferencesFragment.this.getOnNotificationManagerPolicyAccessDeniedListener()
								);
						if (policy != null) {
							MainPreferencesFragment.this.setAllowedMessagesWhileInDoNotDisturbModeSummary(policy);
							MainPreferencesFragment.this.saveCurrentNotificationPolicySettings(policy);
						}
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
		} else if (ALLOWED_CONVERSATIONS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			// Three-choice variant for conversations: the dialog values are anyone, important and
			// none, mapped to the CONVERSATION_SENDERS constants of the platform.
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.get(this.getBaseContext());
			if (policy != null) {
				ListSelectionDialog dialog = new ListSelectionDialog(this.getActivity(), preference.getTitle().toString(),
						new String[] {
									this.getString(R.string.allow_conversations_from_anyone_while_in_do_not_disturb_mode), 
									this.getString(R.string.allow_conversations_from_important_while_in_do_not_disturb_mode),
									this.getString(R.string.allow_conversations_from_none_while_in_do_not_disturb_mode)
								},
						new String[] {
									MainPreferencesFragment.ALLOW_FROM_ANYONE,
									MainPreferencesFragment.ALLOW_FROM_IMPORTANT,
									MainPreferencesFragment.ALLOW_FROM_NONE
								},
						(((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_CONVERSATIONS) != 0) ? (
							(policy.priorityConversationSenders == NotificationManager.Policy.CONVERSATION_SENDERS_ANYONE) ? 
								MainPreferencesFragment.ALLOW_FROM_ANYONE : 
								((policy.priorityConversationSenders == NotificationManager.Policy.CONVERSATION_SENDERS_IMPORTANT) ? 
									MainPreferencesFragment.ALLOW_FROM_IMPORTANT :
									MainPreferencesFragment.ALLOW_FROM_NONE)) :
							MainPreferencesFragment.ALLOW_FROM_NONE));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String from = ((ListSelectionDialog)dialog).getSelected();
						// Anything other than anyone or important, including a null selection,
						// becomes CONVERSATION_SENDERS_NONE.
						NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setConversationSenders(MainPreferencesFragment.this.getActivity(),
									MainPreferencesFragment.ALLOW_FROM_ANYONE.equals(from) ?
										NotificationManager.Policy.CONVERSATION_SENDERS_ANYONE :
										(MainPreferencesFragment.ALLOW_FROM_IMPORTANT.equals(from) ?
											NotificationManager.Policy.CONVERSATION_SENDERS_IMPORTANT :
											NotificationManager.Policy.CONVERSATION_SENDERS_NONE),
									MainPreferencesFragment.this.getOnNotificationManagerPolicyAccessDeniedListener()
						);
						if (policy != null) {
							// The summary setter checks the R version again before touching the
							// preference.
							MainPreferencesFragment.this.setAllowedConversationsWhileInDoNotDisturbModeSummary(policy);
							MainPreferencesFragment.this.saveCurrentNotificationPolicySettings(policy);
						}
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
		} else if (SHOW_CONTACTS_KEY.equals(preference.getKey())) {
			// Any exception from launching the contacts viewer, such as no activity handling the
			// intent, is logged instead of ending the click handler abruptly.
			try {
		        Uri uri = ContactsContract.Contacts.CONTENT_URI;
		        this.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), SHOW_CONTACTS_ACTIVITY);
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
		} else if (MORE_BY_RYO_SOFTWARE_KEY.equals(preference.getKey())) {
			// Opens a store developer page; FLAG_ACTIVITY_NEW_TASK starts it in a separate task
			// from this screen.
			Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getActivity().startActivity(intent);
		} else if (BUY_IT_KEY.equals(preference.getKey())) {
			// The purchase flow is handled by Main; whether this preference is enabled at all is
			// decided in setBuyItAvailability.
			Main.getInstance().buyProVersion(this.getActivity());
		} else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
			// Shows the user data policy web page inside an HtmlViewerDialog with a single Close
			// button.
			HtmlViewerDialog dialog = new HtmlViewerDialog(this.getActivity(), "https://developer.example/android-apps-privacy.html#user-data-policy");
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.close_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (CHANGELOG_KEY.equals(preference.getKey())) {
			Main.getInstance().showChangelog(this.getActivity());
		} else if (preference.getKey().equals(FREE_SOFTWARE_LICENSES_KEY)) {
			// The licenses page is read from the app's bundled assets rather than from the
			// network.
			HtmlViewerDialog dialog = new HtmlViewerDialog(this.getActivity(), "file:///android_asset/licenses/licenses.html");
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.close_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (ApplicationPreferences.DEBUG_MODE_KEY.equals(preference.getKey())) {
			((MainActivity) this.getActivity()).setCurrentFragment(new DebugPreferencesFragment());
		} else if (APP_VERSION_KEY.equals(preference.getKey())) {
			// Counts clicks for the promo code entry: the seventh click gives 7 % 7 == 0 and calls
			// MainActivity.onPromoCodeEnterRequired, the eighth gives 1 and does nothing.
			this.appVersionKeyClicks ++;
			if ((this.appVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS) == 0) {
				MainActivity.onPromoCodeEnterRequired(this.getActivity(), false);
			}
			
		}
		return false;
	}

	/**
	 * Applies a checkbox change to the live policy and returns true only when
	 * NotificationManagerPolicyUtilities returned a non-null policy. Returning false makes the
	 * preference framework reject the new value, so the checkbox keeps its old state; unhandled
	 * keys also return false.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		if (ALLOW_REPEATED_CALLS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			// Category checkboxes pass the new Boolean unchanged to setCategoryFlag, so checked
			// asks for the category bit to be set.
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setCategoryFlag(
							this.getActivity(), NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS, ((Boolean)value).booleanValue(),
							this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				// The snapshot is saved before returning true, so ApplicationPreferences matches
				// the policy returned by the setter.
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_EVENTS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setCategoryFlag(
							this.getActivity(), NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS, ((Boolean)value).booleanValue(),
							this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_REMINDERS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setCategoryFlag(
					this.getActivity(), NotificationManager.Policy.PRIORITY_CATEGORY_REMINDERS, ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_ALARMS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setCategoryFlag(
					this.getActivity(), NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS, ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_SYSTEM_SOUNDS_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setCategoryFlag(
					this.getActivity(), NotificationManager.Policy.PRIORITY_CATEGORY_SYSTEM, ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_MEDIA_PLAYBACK_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setCategoryFlag(
					this.getActivity(), NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA, ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_AMBIENT_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			// Effect checkboxes pass the negated value to setSuppressedVisualEffects: ticking
			// allow (value true) passes false, asking for the suppression bit to be cleared,
			// matching the inverted reading in the effect setters.
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setSuppressedVisualEffects(
					this.getActivity(), NotificationManager.Policy.SUPPRESSED_EFFECT_AMBIENT, ! ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_BADGE_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setSuppressedVisualEffects(
					this.getActivity(), NotificationManager.Policy.SUPPRESSED_EFFECT_BADGE, ! ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_FULL_SCREEN_INTENT_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setSuppressedVisualEffects(
					this.getActivity(), NotificationManager.Policy.SUPPRESSED_EFFECT_FULL_SCREEN_INTENT, ! ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_LIGHTS_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setSuppressedVisualEffects(
					this.getActivity(), NotificationManager.Policy.SUPPRESSED_EFFECT_LIGHTS, ! ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_NOTIFICATION_LIST_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setSuppressedVisualEffects(
					this.getActivity(), NotificationManager.Policy.SUPPRESSED_EFFECT_NOTIFICATION_LIST, ! ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_PEEK_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setSuppressedVisualEffects(
					this.getActivity(), NotificationManager.Policy.SUPPRESSED_EFFECT_PEEK, ! ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_SCREEN_OFF_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setSuppressedVisualEffects(
					this.getActivity(), NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_OFF, ! ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_SCREEN_ON_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setSuppressedVisualEffects(
					this.getActivity(), NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_ON, ! ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if (ALLOW_STATUS_BAR_EFFECT_WHILE_IN_DO_NOT_DISTURB_MODE_KEY.equals(preference.getKey())) {
			NotificationManager.Policy policy = NotificationManagerPolicyUtilities.setSuppressedVisualEffects(
					this.getActivity(), NotificationManager.Policy.SUPPRESSED_EFFECT_STATUS_BAR, ! ((Boolean)value).booleanValue(),
					this.getOnNotificationManagerPolicyAccessDeniedListener());
			if (policy != null) {
				this.saveCurrentNotificationPolicySettings(policy);
				return true;
			}
		} else if ("apply-do-not-disturb-mode-policies-on-boot".equals(preference.getKey())) {
			// Turning apply-on-boot on is refused without pro features, and the premium dialog
			// appears only when the pro version can be bought. Turning it off, or on with pro, is
			// accepted as given.
			if (((Boolean) value).booleanValue() && (! Main.getInstance().canUseProFeatures())) {
				if (Main.getInstance().canBuyProVersion()) Main.getInstance().showPremiumFeatureDialog(this.getActivity());
				return false;
			} else return true;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes the screen only for the policy access request and only if access is now
		// granted; other request codes, or access still missing, leave the screen as it was.
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == MANAGE_NOTIFICATION_POLICY_ACCESS_SETTINGS) && (NotificationManagerPolicyUtilities.isAccessGranted(this.getBaseContext()))) this.initializePreferencesUI();
	}
	
	/**
	 * Handed to each NotificationManagerPolicyUtilities setter so access problems come back to
	 * onNotificationManagerPolicyAccessDenied on this fragment.
	 */
	private NotificationManagerPolicyUtilities.OnNotificationManagerPolicyAccessDeniedListener getOnNotificationManagerPolicyAccessDeniedListener() {
		return this;
	}
	
	/**
	 * Inner receiver bound to this fragment instance. enable registers it for the pro-version
	 * state action only, while disable, called in onPause, is inherited from
	 * EnhancedBroadcastReceiver.
	 */
	private class MainPreferencesFragmentBroadcastReceiver extends EnhancedBroadcastReceiver {
		
		MainPreferencesFragmentBroadcastReceiver(Context context) {
			super(context);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			// Any other action is only logged; on a pro-state change both the version summary and
			// the buy preference are refreshed, each guarded by isAdded.
			if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
				MainPreferencesFragment.this.setVersionSummary();
				MainPreferencesFragment.this.setBuyItAvailability();
			}
		}
		
		/**
		 * Overload without arguments so onResume can register the single action this screen
		 * handles.
		 */
		public void enable() {
			this.enable(new String[] { InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED } );
		}
	};
}
