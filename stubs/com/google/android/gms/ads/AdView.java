/*
 * Stand-in for the Mobile Ads SDK, which this build cannot have: only the members the app calls.
 * Banners report that they loaded; interstitials fail to load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * An empty banner view that reports every request as loaded.
 */
public class AdView extends View {
    private AdListener iAdListener;

    public AdView(Context context) { super(context); }

    public void setAdListener(AdListener listener) { iAdListener = listener; }
    public void setAdUnitId(String adUnitId) {}
    public void setAdSize(AdSize size) {}

    public void loadAd(AdRequest request) {
        if (iAdListener != null) iAdListener.onAdLoaded();
    }

    public void pause() {}
    public void resume() {}
    public void destroy() {}
}
