/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): a signed-in session: profile, password,
 * shares, and the session's device manager. After shutDown every request fails.
 */
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

public class AylaSessionManager {
    final String mAccountKey;
    private final AylaDeviceManager mDeviceManager;
    private volatile boolean mActive = true;

    AylaSessionManager(String accountKey, String[] sortingDescriptors) {
        mAccountKey = accountKey;
        mDeviceManager = new AylaDeviceManager(this, sortingDescriptors);
        mDeviceManager.start();
    }

    public AylaDeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    boolean isActive() {
        return mActive;
    }

    void close() {
        mActive = false;
        mDeviceManager.shutDown();
    }

    public void shutDown(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.endSession(AylaSessionManager.this);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }

    public void fetchUserProfile(Response.Listener<AylaUser> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaUser>() {
            @Override
            public AylaUser run() throws AylaError {
                return AylaCloudStandIn.profile(AylaSessionManager.this);
            }
        });
    }

    public void updateUserProfile(final AylaUser user, Response.Listener<AylaUser> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaUser>() {
            @Override
            public AylaUser run() throws AylaError {
                return AylaCloudStandIn.updateProfile(AylaSessionManager.this, user);
            }
        });
    }

    public void updatePassword(final String newPassword, final String currentPassword,
                               Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.changePassword(AylaSessionManager.this, newPassword, currentPassword);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }

    /**
     * The recipient must have an account; a device is shared with a recipient only once.
     */
    public void createShare(final AylaShare share, String emailTemplateId, Response.Listener<AylaShare> listener,
                            ErrorListener errorListener) {
        // This stub never uses emailTemplateId. The real SDK passes it to the cloud, which uses
        // that template for the mail sent to the share's recipient.
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaShare>() {
            @Override
            public AylaShare run() throws AylaError {
                return AylaCloudStandIn.createShare(AylaSessionManager.this, share);
            }
        });
    }

    public void fetchOwnedShares(Response.Listener<AylaShare[]> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaShare[]>() {
            @Override
            public AylaShare[] run() throws AylaError {
                return AylaCloudStandIn.shares(AylaSessionManager.this, true);
            }
        });
    }

    public void fetchReceivedShares(Response.Listener<AylaShare[]> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaShare[]>() {
            @Override
            public AylaShare[] run() throws AylaError {
                return AylaCloudStandIn.shares(AylaSessionManager.this, false);
            }
        });
    }

    public void deleteShare(final String shareId, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                            ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.deleteShare(AylaSessionManager.this, shareId);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }
}
