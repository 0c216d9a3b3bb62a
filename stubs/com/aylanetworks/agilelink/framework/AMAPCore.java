/*
 * Stand-in for the Ayla app framework AMAP (com.aylanetworks.agilelink.framework): holds the session parameters the app
 * sets up, starts the session with an auth provider, and hands out the session and device
 * managers of the stand-in Ayla cloud.
 */
package com.aylanetworks.agilelink.framework;

import android.content.Context;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.AylaSystemSettings;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.auth.AylaAuthProvider;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

public class AMAPCore {
    public static final String DEFAULT_SUPPORT_EMAIL_ADDRESS = "support@example.com";

    public static class SessionParameters {
        public String appId;
        public String appSecret;
        public AylaSystemSettings.ServiceType serviceType;
        public AylaSystemSettings.ServiceLocation serviceLocation;
        public ViewModelProvider viewModelProvider;
        public int defaultNetworkTimeoutMs;
        public String appVersion;
        public String sessionName;
        public boolean enableLANMode;
        public boolean allowLANLogin;
        public boolean allowDSS;
        public String[] dssSubscriptionTypes;
        public AylaLog.LogLevel loggingLevel;
        public boolean ssoLogin;
        public String registrationEmailSubject;
        public String resetPasswordEmailSubject;
        public String notificationEmailSubject;
        public String registrationEmailTemplateId;
        public String resetPasswordEmailTemplateId;
        public String registrationEmailBodyHTML;
        public String resetPasswordEmailBodyHTML;
        public String logsEmailAddress;
        public String[] deviceSortingDescriptors;

        public SessionParameters(Context context) {
        }
    }

    private static AMAPCore sInstance;

    private final SessionParameters mSessionParameters;
    private final Context mContext;
    private AylaUser mCurrentUser;

    private AMAPCore(SessionParameters sessionParameters, Context context) {
        mSessionParameters = sessionParameters;
        mContext = context;
    }

    /**
     * Null until initialize has been called.
     */
    public static AMAPCore sharedInstance() {
        return sInstance;
    }

    public static void initialize(SessionParameters sessionParameters, Context context) {
        sInstance = new AMAPCore(sessionParameters, context);
    }

    public SessionParameters getSessionParameters() {
        return mSessionParameters;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Signs in through the provider and starts a session; the previous session ends. The device
     * manager is Ready before the listener hears of the authorization.
     */
    public void startSession(AylaAuthProvider authProvider, final Response.Listener<AylaAuthorization> listener,
                             final ErrorListener errorListener) {
        authProvider.authenticate(new Response.Listener<AylaAuthorization>() {
            @Override
            public void onResponse(AylaAuthorization authorization) {
                try {
                    AylaCloudStandIn.startSession(authorization, mSessionParameters.deviceSortingDescriptors);
                } catch (AylaError error) {
                    errorListener.onErrorResponse(error);
                    return;
                }
                mCurrentUser = null;
                listener.onResponse(authorization);
            }
        }, errorListener);
    }

    /**
     * The last session started, also after it was shut down; null before any sign-in.
     */
    public AylaSessionManager getSessionManager() {
        return AylaCloudStandIn.currentSession();
    }

    public AylaDeviceManager getDeviceManager() {
        AylaSessionManager sessionManager = getSessionManager();
        return sessionManager == null ? null : sessionManager.getDeviceManager();
    }

    public AylaUser getCurrentUser() {
        return mCurrentUser;
    }

    public void setCurrentUser(AylaUser user) {
        mCurrentUser = user;
    }
}
