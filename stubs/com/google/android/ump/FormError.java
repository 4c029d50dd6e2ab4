/*
 * Stand-in for the User Messaging Platform (consent) SDK, which this build cannot have: only the
 * members the app calls. No consent form is needed here and ads may be requested.
 */
package com.google.android.ump;

public class FormError {
    private final int iErrorCode;
    private final String iMessage;

    public FormError(int errorCode, String message) {
        iErrorCode = errorCode;
        iMessage = message;
    }

    public int getErrorCode() { return iErrorCode; }
    public String getMessage() { return iMessage; }
}
