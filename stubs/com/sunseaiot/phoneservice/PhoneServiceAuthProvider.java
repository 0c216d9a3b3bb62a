/*
 * Stand-in for the maker's phone-number account service (com.sunseaiot.phoneservice): SMS codes
 * (6 digits, written to the log, tag AylaStandIn, valid 10 minutes) for sign-up and password
 * reset, sign-up with a code, SSO login, password change and reset, sign-out and account removal
 * on the stand-in Ayla cloud. After ssoLogin it signs an AMAPCore session in.
 */
package com.sunseaiot.phoneservice;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.auth.AylaAuthProvider;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.error.AuthError;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

/**
 * Each call passes its listeners and its work to AylaCloudStandIn.answer, except signout, which
 * only calls shutDown on the session manager it is given. ssoLogin and authenticate share the
 * mIdentity field, so they must be called in that order: mIdentity is set only when ssoLogin
 * succeeds, and authenticate fails with AuthError while it is still null. A later failed ssoLogin
 * leaves the previous identity in place.
 */
public class PhoneServiceAuthProvider implements AylaAuthProvider {

    public static class SSOUser {
        private String mPhone;
        private String mPassword;
        private String mFirstname;
        private String mLastname;
        private String mNickname;

        public void setPhone(String phone) {
            mPhone = phone;
        }

        public void setPassword(String password) {
            mPassword = password;
        }

        public void setFirstname(String firstname) {
            mFirstname = firstname;
        }

        public void setLastname(String lastname) {
            mLastname = lastname;
        }

        public void setNickname(String nickname) {
            mNickname = nickname;
        }
    }

    /**
     * What the identity service answers on login.
     */
    public static class IdentityProviderAuth {
        private final AylaAuthorization mAuthorization;

        IdentityProviderAuth(AylaAuthorization authorization) {
            mAuthorization = authorization;
        }

        /**
         * The account the identity service created.
         */
        public static class UserBean {
        }
    }

    private IdentityProviderAuth mIdentity;

    /**
     * type is "register" (refused for a known phone) or "forgot-password" (refused for an unknown
     * one).
     */
    public void getSmsCode(final String phone, String appName, String oemId, final String type, String language,
                           Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.sendSmsCode(phone, type);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }

    public void idpSignUp(final SSOUser user, final String code, String oemId,
                          Response.Listener<IdentityProviderAuth.UserBean> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<IdentityProviderAuth.UserBean>() {
            @Override
            public IdentityProviderAuth.UserBean run() throws AylaError {
                AylaCloudStandIn.phoneSignUp(user.mPhone, user.mPassword, user.mFirstname, user.mLastname, code);
                return new IdentityProviderAuth.UserBean();
            }
        });
    }

    public void ssoLogin(final String phone, final String password,
                         final Response.Listener<IdentityProviderAuth> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(new Response.Listener<IdentityProviderAuth>() {
            @Override
            public void onResponse(IdentityProviderAuth identity) {
                mIdentity = identity;
                listener.onResponse(identity);
            }
        }, errorListener, new AylaCloudStandIn.Call<IdentityProviderAuth>() {
            @Override
            public IdentityProviderAuth run() throws AylaError {
                return new IdentityProviderAuth(AylaCloudStandIn.phoneLogin(phone, password));
            }
        });
    }

    /**
     * Signs the session in with the authorization ssoLogin got.
     */
    @Override
    public void authenticate(Response.Listener<AylaAuthorization> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAuthorization>() {
            @Override
            public AylaAuthorization run() throws AylaError {
                if (mIdentity == null) {
                    throw new AuthError("Not signed in with the phone service");
                }
                return mIdentity.mAuthorization;
            }
        });
    }

    public void requestPasswordUpdate(final String newPassword, final String code, final String phone, String oemId,
                                      Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                      ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.phoneResetPassword(phone, code, newPassword);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }

    /**
     * Changes the password of the account signed in to the current session.
     */
    public void updatePassword(final String newPassword, final String oldPassword,
                               Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.changePassword(AylaCloudStandIn.currentSession(), newPassword, oldPassword);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }

    public void signout(AylaSessionManager sessionManager, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                        ErrorListener errorListener) {
        sessionManager.shutDown(listener, errorListener);
    }

    /**
     * Removes the session's account, its devices' registrations and its shares, and ends the
     * session.
     */
    public void deleteUser(final AylaSessionManager sessionManager,
                           Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.deleteAccount(sessionManager);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }
}
