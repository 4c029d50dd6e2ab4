/*
 * Preference fragment whose getBaseContext returns the activity hosting it.
 */
package com.briravex.utilities;

import android.content.Context;
import android.preference.PreferenceFragment;

public class EnhancedPreferenceFragment extends PreferenceFragment {
	public Context getBaseContext() { return(getActivity()); }
}
