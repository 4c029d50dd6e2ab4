/*
 * Stand-in for the User Messaging Platform (consent) SDK, which this build cannot have: only the
 * members the app calls. No consent form is needed here and ads may be requested.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The update succeeds, on the main thread, as soon as the main thread is free.
 */
public class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         final OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { successListener.onConsentInfoUpdateSuccess(); }
        });
    }

    public boolean canRequestAds() { return true; }
}
