/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): email sign-up, confirmation and password
 * reset. The tokens the cloud would mail are written to the log (tag AylaStandIn).
 */
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

public class AylaLoginManager {

    /**
     * Every method here ignores its emailTemplate argument. The real SDK sends the template's id,
     * subject and body with the request, so the cloud mails the user with that template. Here,
     * tokens only reach the log.
     */
    public void signUp(final AylaUser user, AylaEmailTemplate emailTemplate, Response.Listener<AylaUser> listener,
                       ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaUser>() {
            @Override
            public AylaUser run() throws AylaError {
                return AylaCloudStandIn.signUp(user);
            }
        });
    }

    public void resendConfirmationEmail(final String email, AylaEmailTemplate emailTemplate,
                                        Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                        ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.resendConfirmation(email);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }

    public void confirmSignUp(final String token, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                              ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.confirmSignUp(token);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }

    public void requestPasswordReset(final String email, AylaEmailTemplate emailTemplate,
                                     Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                     ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.requestPasswordReset(email);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }

    public void resetPassword(final String token, final String newPassword,
                              Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.resetPassword(token, newPassword);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }
}
