/*
 * Base activity that shows one fragment at a time in the container with id R.id.fragment and
 * tracks it on the fragment back stack. Each entry is tagged and named with its fragment's class
 * name, so the current fragment is found from the name of the top entry. Back presses first close
 * an open search in a FragmentSearchable. Otherwise they pop the stack or finish the activity, and
 * the up arrow is set from willDisplayHomeAsUpEnabled. Ads are tied to the activity lifecycle, and
 * permission and activity results are passed on to the current fragment.
 */
package com.briravex.setNotificationPolicy;

import android.app.Fragment;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;

public abstract class FragmentActivity extends AppCompatActivity {
	private AdsUtilities.AdLoadedListener iAdLoadedListener;
	private AdsUtilities.AdInterstitial iInterstitialAd = null;

	protected void onCreateFinished(boolean initializeInterstitialAd) {
		// The up arrow starts hidden, and setCurrentFragment later sets it for each fragment.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		AdsUtilities.setAdsVisibility(this, (iAdLoadedListener = new AdsUtilities.AdLoadedListener(this)));
		if (initializeInterstitialAd) iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
	}

	@Override
	protected synchronized void onDestroy() {
		// Ads are destroyed before the superclass teardown, and on pause they are likewise paused
		// before super.onPause.
		AdsUtilities.destroyAds(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
	}

	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

	protected Fragment getCurrentFragment() { return(getFragmentManager().findFragmentByTag(getCurrentFragmentName())); }
	/**
	 * Requires at least one back-stack entry, because an empty stack would make the index -1.
	 */
	protected String getCurrentFragmentName() { return(getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName()); }
	protected boolean willDisplayHomeAsUpEnabled(Fragment fragment) { return(false); }

	public void setCurrentFragment(Fragment fragment) {
		// If a fragment of the same class is already on top, that entry is popped first, so
		// showing it again replaces it instead of stacking a duplicate.
		if ((getFragmentManager().getBackStackEntryCount() != 0) && (fragment.getClass().getName().equals(getCurrentFragmentName()))) getFragmentManager().popBackStackImmediate();
		getFragmentManager().beginTransaction().replace(R.id.fragment, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		// Runs the commit at once so that getCurrentFragment sees the new fragment straight away.
		getFragmentManager().executePendingTransactions();
		getSupportActionBar().setDisplayHomeAsUpEnabled(willDisplayHomeAsUpEnabled(fragment));
		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment instanceof FragmentSearchable) {
			FragmentSearchable fragmentSearchable = (FragmentSearchable) currentFragment;
			if (fragmentSearchable.isShowingSearchDialog()) {
				fragmentSearchable.closeSearchDialog();
				return;
			}
		}
		// Finishes when only one entry is left or when the current fragment does not use the up
		// arrow.
		if ((getFragmentManager().getBackStackEntryCount() == 1) || (!willDisplayHomeAsUpEnabled(getCurrentFragment())))
			finish();
		else {
			// Reads the up-arrow setting of the entry just below the top, which becomes visible
			// after the pop. For example, with three entries it checks index 1.
			boolean willDisplay = (getFragmentManager().getBackStackEntryCount() > 1 ? willDisplayHomeAsUpEnabled(getFragmentManager().findFragmentByTag(getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 2).getName())) : false);
			getFragmentManager().popBackStack();
			getSupportActionBar().setDisplayHomeAsUpEnabled(willDisplay);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passed on to the current fragment, so a fragment must be on the back stack when results
		// arrive.
		getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Same forwarding for activity results, which is how DebugPreferencesFragment receives its
		// switch answer.
		getCurrentFragment().onActivityResult(requestCode, resultCode, data);
	}
}
