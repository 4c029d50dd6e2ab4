/*
 * Wraps the application's shared preferences as one process-wide instance created on the first
 * getInstance call and reused after that, using the base class SharedPreferencesUtilities. It
 * holds the preference keys and defaults that other screens use to read and write settings. The
 * boot-policy default is read from a string resource in initializeConstants. It reports settings
 * version 1 and supplies no editor from either version-migration hook.
 */
package com.briravex.setNotificationPolicy;

import android.content.Context;
import android.content.SharedPreferences;

import com.briravex.utilities.SharedPreferencesUtilities;

public class ApplicationPreferences extends SharedPreferencesUtilities {
	public static final long LICENSE_GRACE_TIME = 43200000;
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";
	public static final String PRO_VERSION_KEY = "pro-key";
	public static final String LAST_LICENSE_VERIFICATION_TIME_KEY = "last-license-verification-time";
	public static final String APPLY_DO_NOT_DISTURB_MODE_POLICIES_ON_BOOT_KEY = "apply-do-not-disturb-mode-policies-on-boot";
	/**
	 * This field is not final and is assigned only in initializeConstants, so until that runs it
	 * holds Java's default of false.
	 */
	public static boolean APPLY_DO_NOT_DISTURB_MODE_POLICIES_ON_BOOT_DEFAULT;
	public static final String NOTIFICATION_POLICY_PRIORITY_CALL_SENDERS_KEY = "notification-policy-priority-call-senders";
	public static final String NOTIFICATION_POLICY_PRIORITY_CATEGORIES_KEY = "notification-policy-priority-categories";
	public static final String NOTIFICATION_POLICY_PRIORITY_CONVERSATION_SENDERS_KEY = "notification-policy-priority-conversation-senders";
	public static final String NOTIFICATION_POLICY_PRIORITY_MESSAGE_SENDERS_KEY = "notification-policy-priority-message-senders";
	public static final String NOTIFICATION_POLICY_SUPPRESSED_VISUAL_EFFECTS_KEY = "notification-policy-suppressed-visual-effects";

    public static final String DEBUG_MODE_KEY = "debug-mode";
    public static final boolean DEBUG_MODE_DEFAULT = false;

	public static final String RYO_SOFTWARE_EMAIL_ADDRESS = "info@vendor.example";
    public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Example+Vendor";

	private static ApplicationPreferences iInstance;

	private static final String VERSION_KEY = "settings-version";
	public static final int VERSION_VALUE = 1;

	ApplicationPreferences(Context context) { super(context, null, VERSION_VALUE, true); }
	/**
	 * Synchronized so that concurrent first calls cannot build two instances. Only the first
	 * caller's context is used, and later contexts are ignored.
	 */
	public static synchronized ApplicationPreferences getInstance(Context context) {
		if (iInstance == null) iInstance = new ApplicationPreferences(context);
		return(iInstance);
	}

	@Override
	protected void initializeConstants(Context context) {
		// Boolean.parseBoolean gives true only for the text "true" in any letter case; every other
		// resource value gives false.
		APPLY_DO_NOT_DISTURB_MODE_POLICIES_ON_BOOT_DEFAULT = Boolean.parseBoolean(context.getString(R.string.apply_do_not_disturb_mode_policies_on_boot_default));
	}

	/**
	 * Both hooks return null whatever old version is passed in.
	 */
	@Override protected SharedPreferences.Editor downgrade(SharedPreferences preferences, int oldVersion) { return(null); }
	@Override protected SharedPreferences.Editor upgrade(SharedPreferences preferences, int oldVersion) { return(null); }
}
