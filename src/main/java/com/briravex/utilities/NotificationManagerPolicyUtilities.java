/*
 * Reads, logs and rewrites the system notification policy (the Do Not Disturb rules) through
 * NotificationManager. The get method fetches the current Policy. Each setX method changes one
 * field of it and rebuilds a new Policy, using the four-argument constructor before Android R and
 * the five-argument one, which adds conversation senders, from R on. It then hands the result to
 * set, which applies it only when notification policy access is granted and otherwise calls the
 * optional denied listener. The openSettings methods open the system screen where that access is
 * granted, and get and set log exceptions and return null or false instead of throwing.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * Static helpers only; no state is kept between calls, so every setter starts again from the
 * policy the system currently holds.
 */
public class NotificationManagerPolicyUtilities {
	/**
	 * Call or message senders meaning nobody, since PRIORITY_SENDERS_ANY is 0.
	 */
	public static final int PRIORITY_SENDERS_NONE = -1;

	/**
	 * Called by set when the policy cannot be applied because access is not granted, so the caller
	 * can, for example, call openSettings.
	 */
	public static interface OnNotificationManagerPolicyAccessDeniedListener {
		public void onNotificationManagerPolicyAccessDenied();
	}
	
	/**
	 * Prints the fields in hex, wrapped in "[ " and " ]" when aIncludeBrackets is true. From
	 * Android R on, conversation senders are printed fourth, before suppressed visual effects,
	 * which is not the order the five-argument Policy constructor takes them in.
	 */
	@SuppressLint("NewApi")
	public static String toString(NotificationManager.Policy aPolicy, boolean aIncludeBrackets) {
		String template = aIncludeBrackets ? "[ %s ]" : "%s";
		String result = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) result = String.format(template, String.format("0x%X, 0x%X, 0x%X, 0x%X",
			aPolicy.priorityCategories, aPolicy.priorityCallSenders, aPolicy.priorityMessageSenders, aPolicy.suppressedVisualEffects));
		else result = String.format(template, String.format("0x%X, 0x%X, 0x%X, 0x%X, 0x%X",
			aPolicy.priorityCategories, aPolicy.priorityCallSenders, aPolicy.priorityMessageSenders, aPolicy.priorityConversationSenders, aPolicy.suppressedVisualEffects));
		return result;
	}
	
	@SuppressLint("NewApi")
	public static String toString(NotificationManager.Policy aPolicy) {
		return toString(aPolicy, true);
	}
	
	/**
	 * Builds the message as header, then the bracketed policy, then tail, skipping a header or
	 * tail that StringUtilities.isNullOrEmpty rejects, and passes it to LogUtilities.show.
	 */
	public static void log(NotificationManager.Policy aPolicy, String aHeaderMessage, String aTailMessage) {
		StringBuilder builder = new StringBuilder();
		if (!StringUtilities.isNullOrEmpty(aHeaderMessage)) builder.append(aHeaderMessage);
		builder.append(toString(aPolicy));
		if (!StringUtilities.isNullOrEmpty(aTailMessage)) builder.append(aTailMessage);
		LogUtilities.show(NotificationManagerPolicyUtilities.class, builder.toString());
	}
	
	public static void log(NotificationManager.Policy aPolicy, String aHeaderMessage) {
		log(aPolicy, aHeaderMessage, null);
	}
	
	private static Intent getNotificationPolicyAccessSettingsIntent() {
		return new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
	}
	
	/**
	 * The settings screen's result comes back to aActivity's onActivityResult with aRequestId,
	 * where isAccessGranted can be checked again.
	 */
	public static void openSettings(Activity aActivity, int aRequestId) {
		aActivity.startActivityForResult(getNotificationPolicyAccessSettingsIntent(), aRequestId);
	}
	
	public static void openSettings(Context aContext) {
		Intent intent = getNotificationPolicyAccessSettingsIntent();
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an Activity, such as a service or the application context.
		if (! (aContext instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		aContext.startActivity(intent);
	}
	
	@SuppressLint("NewApi")
	public static boolean isAccessGranted(Context aContext) {
		NotificationManager manager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reports false when the notification service is not available, the same as when access is
		// denied.
		return manager != null ? manager.isNotificationPolicyAccessGranted() : false;
	}
	
	/**
	 * Returns null when the service is not available or the call throws, and the exception is
	 * logged; every setter treats null as "change nothing".
	 */
	@SuppressLint("NewApi")
	public static NotificationManager.Policy get(Context aContext) {
		NotificationManager.Policy result = null;
		try {
			NotificationManager manager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) result = manager.getNotificationPolicy();
		} catch (Exception exception) {
			LogUtilities.show(NotificationManagerPolicyUtilities.class, exception);
		}
		return result;
	}
	
	/**
	 * Returns true only when access is granted and setNotificationPolicy did not throw. The
	 * listener is called only for denied access, not for a missing service or an exception.
	 */
	@SuppressLint("NewApi")
	public static boolean set(Context aContext, NotificationManager.Policy aPolicy, OnNotificationManagerPolicyAccessDeniedListener aListener) {
		boolean result = false;
		try {
			NotificationManager manager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				log(aPolicy, "Trying to apply following notification policies: ");
				if (manager.isNotificationPolicyAccessGranted()) {
					manager.setNotificationPolicy(aPolicy);
					// Reads the policy back so the log shows what the system actually holds, which
					// can differ from what was requested.
					log(manager.getNotificationPolicy(), "Current notification policies: ");
					LogUtilities.show(NotificationManagerPolicyUtilities.class, "Notification policies has been applied");
					result = true;
				} else {
					LogUtilities.show(NotificationManagerPolicyUtilities.class, "Notification policies can't be applied due to access to the notifications manager isn't granted");
					if (aListener != null) aListener.onNotificationManagerPolicyAccessDenied();
				}
			}
		} catch (Exception exception) {
			LogUtilities.show(NotificationManagerPolicyUtilities.class, exception);
		}
		return result;
	}
	
	public static boolean set(Context aContext, NotificationManager.Policy aPolicy) {
		return set(aContext, aPolicy, null);
	}

	/**
	 * Sets or clears the aFlag bits in priorityCategories and leaves every other field as it was.
	 * For example, with categories 0x1D and aFlag 0x4, false gives 0x1D & ~0x4 = 0x19 and true
	 * gives 0x1D. Returns the applied policy, or null when reading or applying failed.
	 */
	@SuppressLint("NewApi")
	public static NotificationManager.Policy setCategoryFlag(Context aContext, int aFlag, boolean aEnabled, OnNotificationManagerPolicyAccessDeniedListener aListener) {
		NotificationManager.Policy policy = get(aContext);
		if (policy != null) {
			LogUtilities.show(NotificationManagerPolicyUtilities.class, String.format("Trying to set notification policy category flag 0x%X (%d) to %s", aFlag, aFlag, Boolean.toString(aEnabled)));
			// Clearing first and then OR-ing makes the result the same whether or not the bit was
			// set before.
			int categories = policy.priorityCategories & ~aFlag;
			if (aEnabled) categories |= aFlag;
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) policy = new NotificationManager.Policy(
					categories, policy.priorityCallSenders, policy.priorityMessageSenders, policy.suppressedVisualEffects);
			else policy = new NotificationManager.Policy(
					categories, policy.priorityCallSenders, policy.priorityMessageSenders, policy.suppressedVisualEffects, policy.priorityConversationSenders);
			
			if (! set(aContext, policy, aListener)) policy = null;
		}
		return policy;
	}
	
	public static NotificationManager.Policy setCategoryFlag(Context aContext, int aFlag, boolean aEnabled) {
		return setCategoryFlag(aContext, aFlag, aEnabled, null);
	}
	
	/**
	 * Returns the applied policy, or null when reading or applying failed.
	 */
	@SuppressLint("NewApi")
	public static NotificationManager.Policy setCallSenders(Context aContext, int aSenders, OnNotificationManagerPolicyAccessDeniedListener aListener) {
		NotificationManager.Policy policy = get(aContext);
		if (policy != null) {
			LogUtilities.show(NotificationManagerPolicyUtilities.class, String.format("Trying to set notification policy allowed call senders to 0x%X (%d)", aSenders, aSenders));
			// The calls category follows aSenders: PRIORITY_SENDERS_NONE removes it and keeps the
			// senders stored, any other value adds it.
			int categories = policy.priorityCategories & ~NotificationManager.Policy.PRIORITY_CATEGORY_CALLS;
			// For example, with priorityCallSenders 2 and aSenders -1, the calls category bit is
			// cleared and 2 is written back unchanged.
			if (aSenders != PRIORITY_SENDERS_NONE) categories |= NotificationManager.Policy.PRIORITY_CATEGORY_CALLS;
			else aSenders = policy.priorityCallSenders;

			// The constructor takes suppressed visual effects before conversation senders, so the
			// argument order differs from the toString output.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) policy = new NotificationManager.Policy(
					categories, aSenders, policy.priorityMessageSenders, policy.suppressedVisualEffects);
			else policy = new NotificationManager.Policy(
					categories, aSenders, policy.priorityMessageSenders, policy.suppressedVisualEffects, policy.priorityConversationSenders);
			
			if (! set(aContext, policy, aListener)) policy = null;
		}
		return policy;
	}
	
	public static NotificationManager.Policy setCallSenders(Context aContext, int aSenders) {
		return setCallSenders(aContext, aSenders, null);
	}
	
	/**
	 * Mirrors setCallSenders for message senders and the messages category, with the same null
	 * result when reading or applying fails.
	 */
	@SuppressLint("NewApi")
	public static NotificationManager.Policy setMessageSenders(Context aContext, int aSenders, OnNotificationManagerPolicyAccessDeniedListener aListener) {
		NotificationManager.Policy policy = get(aContext);
		if (policy != null) {
			LogUtilities.show(NotificationManagerPolicyUtilities.class, String.format("Trying to set notification policy allowed message senders to 0x%X (%d)", aSenders, aSenders));
			// The messages category follows aSenders: PRIORITY_SENDERS_NONE removes it and keeps the
			// senders stored, any other value adds it.
			int categories = policy.priorityCategories & ~NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES;
			if (aSenders != PRIORITY_SENDERS_NONE) categories |= NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES;
			else aSenders = policy.priorityMessageSenders;
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) policy = new NotificationManager.Policy(
					categories, policy.priorityCallSenders, aSenders, policy.suppressedVisualEffects);
			else policy = new NotificationManager.Policy(
					categories, policy.priorityCallSenders, aSenders, policy.suppressedVisualEffects, policy.priorityConversationSenders);

			if (! set(aContext, policy, aListener)) policy = null;
		}
		return policy;
	}
	
	public static NotificationManager.Policy setMessageSenders(Context aContext, int aSenders) {
		return setMessageSenders(aContext, aSenders, null);
	}
	
	/**
	 * Before Android R policy stays null, so nothing is read or applied and null is returned.
	 */
	@SuppressLint("NewApi")
	public static NotificationManager.Policy setConversationSenders(Context aContext, int aSenders, OnNotificationManagerPolicyAccessDeniedListener aListener) {
		NotificationManager.Policy policy = null;
		// Conversation senders only exist since Android R
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) policy = get(aContext);
		if (policy != null) {
			LogUtilities.show(NotificationManagerPolicyUtilities.class, String.format("Trying to set notification policy allowed conversation senders to 0x%X (%d)", aSenders, aSenders));
			int categories = policy.priorityCategories & ~NotificationManager.Policy.PRIORITY_CATEGORY_CONVERSATIONS;
			// Unlike calls and messages, CONVERSATION_SENDERS_NONE is itself stored in the new
			// policy while the conversations category bit is cleared.
			if (aSenders != NotificationManager.Policy.CONVERSATION_SENDERS_NONE) categories |= NotificationManager.Policy.PRIORITY_CATEGORY_CONVERSATIONS;

			NotificationManager.Policy newPolicy = new NotificationManager.Policy(
					categories, policy.priorityCallSenders, policy.priorityMessageSenders, policy.suppressedVisualEffects, aSenders);

			// The policy that was read is replaced by the new one only when set succeeds;
			// otherwise null is returned.
			if (set(aContext, newPolicy, aListener)) policy = newPolicy;
			else policy = null;
		}
		return policy;
	}
	
	public static NotificationManager.Policy setConversationSenders(Context aContext, int aSenders) {
		return setConversationSenders(aContext, aSenders, null);
	}
	
	/**
	 * Sets or clears the aEffect bits in suppressedVisualEffects with the same clear-then-OR step
	 * as setCategoryFlag, keeping categories and senders as they were.
	 */
	@SuppressLint("NewApi")
	public static NotificationManager.Policy setSuppressedVisualEffects(Context aContext, int aEffect, boolean aEnabled, OnNotificationManagerPolicyAccessDeniedListener aListener) {
		NotificationManager.Policy policy = get(aContext);
		if (policy != null) {
			LogUtilities.show(NotificationManagerPolicyUtilities.class, String.format("Trying to set notification policy suppressed visual effect 0x%X (%d) to %s", aEffect, aEffect, Boolean.toString(aEnabled)));
			int effects = policy.suppressedVisualEffects & ~aEffect;
			if (aEnabled) effects |= aEffect;
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) policy = new NotificationManager.Policy(
					policy.priorityCategories, policy.priorityCallSenders, policy.priorityMessageSenders, effects);
			else policy = new NotificationManager.Policy(
					policy.priorityCategories, policy.priorityCallSenders, policy.priorityMessageSenders, effects, policy.priorityConversationSenders);
			if (! set(aContext, policy, aListener)) policy = null;
		}
		return policy;
	}
	
	public static NotificationManager.Policy setSuppressedVisualEffects(Context aContext, int aEffect, boolean aEnabled) {
		return setSuppressedVisualEffects(aContext, aEffect, aEnabled, null);
	}
}
