/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): sign-in with an email address and
 * password.
 */
package com.aylanetworks.aylasdk.auth;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

public class UsernameAuthProvider implements AylaAuthProvider {
    private final String mUsername;
    private final String mPassword;

    public UsernameAuthProvider(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    @Override
    public void authenticate(Response.Listener<AylaAuthorization> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAuthorization>() {
            @Override
            public AylaAuthorization run() throws AylaError {
                // Checks credentials with AylaCloudStandIn.emailLogin, not the Ayla cloud sign-in
                // service as the SDK does.
                return AylaCloudStandIn.emailLogin(mUsername, mPassword);
            }
        });
    }
}
