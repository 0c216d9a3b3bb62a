/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): what signs a session in. Each
 * provider asks the stand-in cloud for an authorization for its account.
 */
package com.aylanetworks.aylasdk.auth;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.ErrorListener;

public interface AylaAuthProvider {
    void authenticate(Response.Listener<AylaAuthorization> listener, ErrorListener errorListener);
}
