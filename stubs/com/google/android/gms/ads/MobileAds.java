/*
 * Stand-in for the Mobile Ads SDK, which this build cannot have: only the members the app calls.
 * Banners report that they loaded; interstitials fail to load.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {}
}
