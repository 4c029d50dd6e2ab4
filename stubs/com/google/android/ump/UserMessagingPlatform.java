/*
 * Stand-in for the User Messaging Platform (consent) SDK, which this build cannot have: only the
 * members the app calls. No consent form is needed here and ads may be requested.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    private static final ConsentInformation iConsentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) { return iConsentInformation; }

    /**
     * No form is required, so the listener hears at once that it was dismissed without error.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
