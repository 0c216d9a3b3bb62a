/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): keeps the last authorization in the app's
 * shared preferences.
 */
package com.aylanetworks.aylasdk.auth;

import android.content.Context;

public class CachedAuthProvider {
    private static final String PREFS = "ayla_cached_auth";

    public static void cacheAuthorization(Context context, AylaAuthorization authorization) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", authorization.getAccessToken())
                .putString("refresh_token", authorization.getRefreshToken())
                .apply();
    }
}
