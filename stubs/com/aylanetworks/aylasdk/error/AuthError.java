/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): a failed sign-in. The detail message
 * says why (unknown account, wrong password, account not confirmed).
 */
package com.aylanetworks.aylasdk.error;

public class AuthError extends AylaError {
    private final String mDetailMessage;

    public AuthError(String detailMessage) {
        super("Authentication failed: " + detailMessage);
        mDetailMessage = detailMessage;
    }

    public String getDetailMessage() {
        return mDetailMessage;
    }
}
