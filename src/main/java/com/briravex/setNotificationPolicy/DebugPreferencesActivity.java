/*
 * Hosts DebugPreferencesFragment in the shared fragment layout, colours the status bar with the
 * accent colour and completes setup through onCreateFinished with interstitial loading requested.
 */
package com.briravex.setNotificationPolicy;

import android.app.Fragment;
import android.os.Bundle;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class DebugPreferencesActivity extends com.briravex.utilities.FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
		setSupportActionBar(findViewById(R.id.toolbar));
		StatusBarUtilities.setColor(DebugPreferencesActivity.this, ColorUtilities.getColorFromResource(getBaseContext(), R.color.accent));
		setCurrentFragment(new DebugPreferencesFragment());
		onCreateFinished(true);
	}

	/**
	 * Returns true for every fragment, so the up arrow is requested whatever fragment is shown.
	 */
	@Override protected boolean willDisplayHomeAsUpEnabled(Fragment fragment) { return(true); }
}
