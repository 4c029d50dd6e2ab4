/*
 * Activity base that shows one fragment at a time in R.id.fragment and tracks it through the
 * fragment back stack, where each entry name and tag is the fragment's class name. Menu creation,
 * item selection, permission results and activity results are forwarded to the fragment on top of
 * that stack. Back presses first close an open search, then consult overridable hooks before
 * popping or finishing. Ads are shown and paused through AdsUtilities, and the activity recreates
 * itself when the dark theme setting changes between creation and a later resume.
 */
package com.briravex.utilities;

import android.app.Fragment;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.briravex.setNotificationPolicy.R;

abstract public class FragmentActivity extends AppCompatActivity {
	private AdsUtilities.AdInterstitial iInterstitialAd = null;
	private AdsUtilities.AdLoadedListener iAdLoadedListener = null;
	private boolean iRecreating = false;
	private boolean iDarkThemeActive = false;
	
	/**
	 * Subclasses call this once the support action bar exists; it records the theme state that
	 * onResume compares against, and it loads an interstitial only when asked to.
	 */
	protected void onCreateFinished(boolean interstitialAd){
		iDarkThemeActive = ThemeUtilities.isDarkThemeActive(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        iAdLoadedListener = new AdsUtilities.AdLoadedListener(this);
        AdsUtilities.setAdsVisibility(this, iAdLoadedListener);
		if (interstitialAd) iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
	}
	
    @Override
    synchronized protected void onDestroy() {
		AdsUtilities.destroyAds(this);
        super.onDestroy();
    }
	
    @Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
		// XOR is true only when the theme differs from the one recorded at creation, for example
		// recorded false and now true, which rebuilds the activity.
		if (ThemeUtilities.isDarkThemeActive(this) ^ iDarkThemeActive) recreate();
	}
    
    @Override
	protected void onPause() {
    	AdsUtilities.pauseAds(this);
        super.onPause();
	}
    
    @CallSuper
    @Override
	public void finish() {
		Fragment fragment = getCurrentFragment();
		// Gives an EnhancedFragment a chance to run its onFinishing step before the activity
		// closes.
		if (fragment instanceof EnhancedFragment) ((EnhancedFragment) fragment).onFinishing();
		super.finish();
	}
    
    @CallSuper
	@Override
    public void recreate() {
    	// Set before super.recreate, so code that runs during teardown can check isRecreating.
    	iRecreating = true;
    	super.recreate();
    }
    
    public boolean isRecreating() { return(iRecreating); }
    public boolean isDarkThemeActive() { return(iDarkThemeActive); }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getCurrentFragment().onCreateOptionsMenu(menu, getMenuInflater());
		return(true);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	// The home button acts like the back key; every other item goes to the current fragment,
    	// and true is always returned.
    	if (item.getItemId() == android.R.id.home) onBackPressed();
	    else getCurrentFragment().onOptionsItemSelected(item);
	    return(true);
    }
    
	/**
	 * The fragment is found by tag because setCurrentFragment uses the class name both as the tag
	 * and as the back-stack name.
	 */
	protected Fragment getCurrentFragment() { return(getFragmentManager().findFragmentByTag(getCurrentFragmentName())); }
	/**
	 * Reads the name of the top back-stack entry, so at least one entry must exist.
	 */
	protected String getCurrentFragmentName() { return(getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1).getName()); }
	
	@Override
    public void onAttachFragment(Fragment fragment) {
		// Rebuilds the menu for the newly attached fragment and sets the up arrow from the
		// willDisplayHomeAsUpEnabled hook.
		invalidateOptionsMenu();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(willDisplayHomeAsUpEnabled(fragment));
	}
    
    public void setCurrentFragment(Fragment fragment) {
	    if (getFragmentManager().getBackStackEntryCount() != 0) {
	    	// If the top fragment has the same class, it is popped first so the same screen is not
	    	// stacked twice.
	    	if (fragment.getClass().getName().equals(getCurrentFragmentName()))
	            getFragmentManager().popBackStackImmediate();
	    }
	    // Replaces the container content and records the transaction under the class name, so back
	    // navigation and getCurrentFragment can find it.
	    getFragmentManager().beginTransaction().replace(
	            R.id.fragment,
	            fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
    }

    @Override
    public void onBackPressed() {
    	Fragment fragment = getCurrentFragment();
    	// An open search is closed first and consumes the back press.
    	if (fragment instanceof FragmentSearchable) {
    		FragmentSearchable searchableFragment = (FragmentSearchable) fragment;
    		if (searchableFragment.isShowingSearchDialog()) {
        		searchableFragment.closeSearchDialog();
        		return;
    		}
    	}
        // The hook can return false to consume the press.
        if (! onBackPressed(fragment)) return;
    	// With only one entry, or when the current fragment shows no up arrow, back leaves the
    	// activity instead of popping.
    	if (getFragmentManager().getBackStackEntryCount() == 1 || ! willDisplayHomeAsUpEnabled(getCurrentFragment())) finish();
        else getFragmentManager().popBackStack();
    }
    
    protected FragmentActivity getActivity() {
    	return(this);
    }

    /**
     * Hooks for subclasses: no up arrow by default, and back presses go ahead by default.
     */
    protected boolean willDisplayHomeAsUpEnabled(Fragment fragment) { return(false); }
    protected boolean onBackPressed(Fragment fragment) { return(true); }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@CallSuper
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getCurrentFragment().onActivityResult(requestCode, resultCode, data);
	}
	
	public void openActivityAfterInterstitial(final Intent intent) {
		// The intent is started only from the ad's dismissal callback, so navigation waits until
		// the interstitial has closed.
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdsUtilities.AdInterstitial.OnInterstitialDismissed() {
			@Override
			public void onAdClosed() {
				startActivity(intent);
			}
		});
	}
	
	public void openActivityForResultAfterInterstitial(final Intent intent, final int request_code) {
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdsUtilities.AdInterstitial.OnInterstitialDismissed() {
			@Override
			public void onAdClosed() {
				startActivityForResult(intent, request_code);
			}
		});
	}
}
