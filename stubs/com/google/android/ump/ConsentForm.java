/*
 * Stand-in for the User Messaging Platform (consent) SDK, which this build cannot have: only the
 * members the app calls. No consent form is needed here and ads may be requested.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
