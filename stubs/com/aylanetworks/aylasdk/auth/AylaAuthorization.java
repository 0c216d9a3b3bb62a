/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the tokens the cloud hands out on sign-in.
 */
package com.aylanetworks.aylasdk.auth;

public class AylaAuthorization {
    private final String mAccessToken;
    private final String mRefreshToken;

    public AylaAuthorization(String accessToken, String refreshToken) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
