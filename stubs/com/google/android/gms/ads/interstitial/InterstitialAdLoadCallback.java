/*
 * Stand-in for the Mobile Ads SDK, which this build cannot have: only the members the app calls.
 * Banners report that they loaded; interstitials fail to load.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {}
    public void onAdFailedToLoad(LoadAdError error) {}
}
