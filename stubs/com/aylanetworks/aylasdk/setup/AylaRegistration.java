/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): registers a connected, unowned device to
 * the session's account when its setup token matches.
 */
package com.aylanetworks.aylasdk.setup;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

public class AylaRegistration {
    private final AylaSessionManager mSession;

    public AylaRegistration(AylaSessionManager session) {
        mSession = session;
    }

    /**
     * Fails with "already registered to this account" in the message when the account owns the
     * device already.
     */
    public void registerCandidate(final AylaRegistrationCandidate candidate, Response.Listener<AylaDevice> listener,
                                  ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaDevice>() {
            @Override
            public AylaDevice run() throws AylaError {
                return AylaCloudStandIn.register(mSession, candidate.mDsn, candidate.mSetupToken);
            }
        });
    }
}
