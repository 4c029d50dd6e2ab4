/*
 * Null-tolerant helpers for legacy android.preference items. The setters do nothing for a null
 * preference, and the remove helpers take a preference out of its parent group, for example when
 * the running Android version is outside a given range.
 */
package com.briravex.utilities;

import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

public class PreferenceUtilities {
	public static void setEnabled(@Nullable Preference aPreference, boolean aEnabled) {
		if (aPreference != null) aPreference.setEnabled(aEnabled);
	}
	
	public static void setSummary(@Nullable Preference aPreference, @StringRes int aSummary) {
		if (aPreference != null) aPreference.setSummary(aSummary);
	}
	
	public static void setSummary(@Nullable Preference aPreference, @Nullable String aSummary) {
		if (aPreference != null) aPreference.setSummary(aSummary);
	}
	
	public static void setChecked(@Nullable Preference aPreference, boolean aChecked) {
		// The cast throws ClassCastException if aPreference is not a CheckBoxPreference.
		if (aPreference != null) ((CheckBoxPreference) aPreference).setChecked(aChecked);
	}
	
	public static void remove(@NonNull Preference aPreference) {
		// The preference must already belong to a group.
		aPreference.getParent().removePreference(aPreference);
	}
	
	public static void removeIfNoSupportedAndroidVersion(@NonNull Preference aPreference, int aMinVersion, int aMaxVersion) {
		// -1 turns off either bound. For example, min 26 and max -1 removes the preference on SDK
		// 24 and keeps it on SDK 30.
		if (((aMinVersion != -1) && (Build.VERSION.SDK_INT < aMinVersion)) || ((aMaxVersion != -1) && (Build.VERSION.SDK_INT > aMaxVersion))) remove(aPreference);
	}
}
