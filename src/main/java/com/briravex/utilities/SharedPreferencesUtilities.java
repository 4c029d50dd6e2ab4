package com.briravex.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Versioned preferences. The stored version is compared with the one the subclass gives, and
 * upgrade or downgrade runs when they differ; the editor it returns, if any, is committed.
 */
public abstract class SharedPreferencesUtilities {
	private static final String VERSION_KEY = "settings-version";

	private final String iName;
	private final SharedPreferences iPreferences;
	private final boolean iCommit;

	/**
	 * A null name opens the app's default preferences, the ones preference screens write to. With
	 * commit, every put is written before it returns; otherwise it is written in the background.
	 */
	protected SharedPreferencesUtilities(Context context, String name, int version, boolean commit) {
		iName = (name != null) ? name : PreferenceManager.getDefaultSharedPreferencesName(context);
		iPreferences = context.getSharedPreferences(iName, Context.MODE_PRIVATE);
		iCommit = commit;
		initializeConstants(context);
		int storedVersion = iPreferences.getInt(VERSION_KEY, version);
		SharedPreferences.Editor editor = null;
		if (storedVersion < version) editor = upgrade(iPreferences, storedVersion);
		else if (storedVersion > version) editor = downgrade(iPreferences, storedVersion);
		if (editor != null) editor.commit();
		if (storedVersion != version || !iPreferences.contains(VERSION_KEY)) iPreferences.edit().putInt(VERSION_KEY, version).commit();
	}

	protected abstract void initializeConstants(Context context);
	protected abstract SharedPreferences.Editor upgrade(SharedPreferences preferences, int oldVersion);
	protected abstract SharedPreferences.Editor downgrade(SharedPreferences preferences, int oldVersion);

	public SharedPreferences getPreferences() { return(iPreferences); }

	/**
	 * The XML file that holds these preferences in the app's data folder.
	 */
	public File getApplicationSettingsFile(Context context) {
		return(new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), iName + ".xml"));
	}

	private void save(SharedPreferences.Editor editor) {
		if (iCommit) editor.commit();
		else editor.apply();
	}

	public boolean getBoolean(String key, boolean defaultValue) { return(iPreferences.getBoolean(key, defaultValue)); }
	public void putBoolean(String key, boolean value) { save(iPreferences.edit().putBoolean(key, value)); }
	public String getString(String key, String defaultValue) { return(iPreferences.getString(key, defaultValue)); }
	public void putString(String key, String value) { save(iPreferences.edit().putString(key, value)); }
	public int getInteger(String key, int defaultValue) { return(iPreferences.getInt(key, defaultValue)); }
	public void putInteger(String key, int value) { save(iPreferences.edit().putInt(key, value)); }
	public long getLong(String key, long defaultValue) { return(iPreferences.getLong(key, defaultValue)); }
	public void putLong(String key, long value) { save(iPreferences.edit().putLong(key, value)); }
	public void removeKey(String key) { save(iPreferences.edit().remove(key)); }
}
