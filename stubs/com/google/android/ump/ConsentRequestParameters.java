/*
 * Stand-in for the User Messaging Platform (consent) SDK, which this build cannot have: only the
 * members the app calls. No consent form is needed here and ads may be requested.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
