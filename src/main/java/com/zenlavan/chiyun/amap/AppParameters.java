/*
 * Supplies region-dependent settings for the Ayla session. A static serviceLocation, USA until
 * onCountryChanged runs, drives every lookup here. getAppId, getAppSecret and getOemId pick values
 * for China, USA or Europe, while getRegionCode and getRegionStr map the same location to codes.
 * onCountryChanged picks the location from a locale and then reinitializes AMAPCore with
 * getAppParameters, so the location must be set before parameters are built for the new region to
 * apply.
 */
package com.zenlavan.chiyun.amap;

import android.content.Context;

import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDSManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSystemSettings;
import com.zenlavan.chiyun.nest.AppApplication;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.util.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppParameters {
    public final static String TARGET_MFG_NAME = "sunfly";

    private static final String CN_OEMID = "CN_OEM_ID_PLACEHOLDER";
    private static final String EU_US_OEMID = "EU_US_OEM_ID_PLACEHOLDER";

    private static final String CN_APP_ID = "CN_APP_ID_PLACEHOLDER";
    private static final String CN_APP_SECRET = "CN_APP_SECRET_PLACEHOLDER";
    private static final String US_FILED_APP_ID = "US_APP_ID_PLACEHOLDER";
    private static final String US_FILED_APP_SECRET = "US_APP_SECRET_PLACEHOLDER";
    private static final String US_DEV_APP_ID = "US_APP_ID_PLACEHOLDER";
    private static final String US_DEV_APP_SECRET = "US_APP_SECRET_PLACEHOLDER";

    private static final String EU_FILED_APP_ID = "EU_APP_ID_PLACEHOLDER";
    private static final String EU_FILED_APP_SECRET = "EU_APP_SECRET_PLACEHOLDER";
    private static final String EU_DEV_APP_ID = "EU_APP_ID_PLACEHOLDER";
    private static final String EU_DEV_APP_SECRET = "EU_APP_SECRET_PLACEHOLDER";


    /**
     * Numeric region codes returned by getRegionCode: US is 0, China 1 and Europe 2.
     */
    private static final int CN = 1;
    private static final int US = 0;
    private static final int EU = 2;

    /**
     * Upper-case ISO country codes that select the Europe location in onCountryChanged.
     */
    private static final List<String> EU_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GB", "GR", "HR",
            "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK"
    );


    public static String getAppId() {
        // This start value is kept only if the location matches none of the three cases.
        String result = US_FILED_APP_ID;
        switch (getServiceLocation()) {
            case China:
                result = CN_APP_ID;
                break;
            case USA:
                // getServiceType always returns Field, so isField is true and the field value is
                // chosen; the same holds in getAppSecret.
                result = isField() ? US_FILED_APP_ID : US_DEV_APP_ID;
                break;
            case Europe:
                result = isField() ? EU_FILED_APP_ID : EU_DEV_APP_ID;
                break;
        }
        return result;
    }

    public static String getAppSecret() {
        String result = US_FILED_APP_SECRET;
        switch (getServiceLocation()) {
            case China:
                result = CN_APP_SECRET;
                break;
            case USA:
                result = isField() ? US_FILED_APP_SECRET : US_DEV_APP_SECRET;
                break;
            case Europe:
                result = isField() ? EU_FILED_APP_SECRET : EU_DEV_APP_SECRET;
                break;
        }
        return result;

    }

    public static String getOemId() {
        // Only China gets its own OEM id; USA and Europe share one.
        String oemId = getServiceLocation() == AylaSystemSettings.ServiceLocation.China ? CN_OEMID : EU_US_OEMID;
        LogUtil.e("--- omeId:" + oemId);
        return oemId;
    }

    private static boolean isField() {
        return getServiceType() == AylaSystemSettings.ServiceType.Field;
    }

    /**
     * Fixed to Field; both isField and getAppParameters read this value.
     */
    public static AylaSystemSettings.ServiceType getServiceType() {
        return AylaSystemSettings.ServiceType.Field;
    }

    /**
     * Shared by every getter in this class; it starts as USA and changes only in onCountryChanged.
     */
    private static AylaSystemSettings.ServiceLocation serviceLocation = AylaSystemSettings.ServiceLocation.USA;

    public static AylaSystemSettings.ServiceLocation getServiceLocation() {
        return serviceLocation;
    }


    /**
     * Call this when the country changes. Picks the service location for the
     * country and reinitializes the agile link core.
     *
     * @param locale country locale
     */
    public static void onCountryChanged(Locale locale) {
        // Locale.CHINA's country is "CN", so any locale with country CN maps to China. For
        // example, Locale.GERMANY gives "DE", which is in EU_COUNTRIES, so it maps to Europe. A
        // locale with no country gives "", which falls through to USA. A null locale throws
        // NullPointerException.
        if (Locale.CHINA.getCountry().equals(locale.getCountry())) {
            serviceLocation = AylaSystemSettings.ServiceLocation.China;
        } else if (EU_COUNTRIES.contains(locale.getCountry().toUpperCase(Locale.US))) {
            serviceLocation = AylaSystemSettings.ServiceLocation.Europe;
        } else {
            serviceLocation = AylaSystemSettings.ServiceLocation.USA;
        }
        // This must follow the location update, because getAppParameters reads serviceLocation for
        // the app id, secret and location.
        AMAPCore.initialize(getAppParameters(AppApplication.getInstance()), AppApplication.getInstance());
    }


    /**
     * Sets up and retrieves the parameters used to initialize the SDK.
     */
    public static AMAPCore.SessionParameters getAppParameters(Context context) {
        AMAPCore.SessionParameters sessionParameters =
                new AMAPCore.SessionParameters(context);

        // These four values come from serviceLocation and getServiceType at call time, so
        // parameters built before onCountryChanged keep the old region.
        sessionParameters.appId = getAppId();
        sessionParameters.appSecret = getAppSecret();
        sessionParameters.serviceType = getServiceType();
        sessionParameters.serviceLocation = getServiceLocation();

        // Configure the view model provider
        sessionParameters.viewModelProvider = new AMAPViewModelProvider();

        // Default network timeout of 30 seconds.
        sessionParameters.defaultNetworkTimeoutMs = 30000;
        sessionParameters.appVersion = Utils.getAppVersion(context);
        // Label used for the session
        sessionParameters.sessionName = "AMAPSession";
        // LAN mode is enabled for devices, but logging in over LAN is not allowed.
        sessionParameters.enableLANMode = true;
        sessionParameters.allowLANLogin = false;

        // Set up device service
        sessionParameters.allowDSS = true;

        // Subscribe to datapoint updates
        sessionParameters.dssSubscriptionTypes = new String[]
                {
                        AylaDSManager.AylaDSSubscriptionType.AylaDSSubscriptionTypeDatapoint.stringValue(),
                };

        sessionParameters.loggingLevel = AylaLog.LogLevel.Verbose;

        sessionParameters.ssoLogin = false;

        sessionParameters.registrationEmailSubject = null;
        sessionParameters.resetPasswordEmailSubject = null;
        sessionParameters.notificationEmailSubject = null;
        sessionParameters.registrationEmailTemplateId = "sunfly_sign_confirmation";
        sessionParameters.resetPasswordEmailTemplateId = "sunfly_reset_password";
        sessionParameters.registrationEmailBodyHTML = null;
        // Falls back to the library's default support address only when the newly built parameters
        // leave this field null.
        if (sessionParameters.logsEmailAddress == null)
            sessionParameters.logsEmailAddress = AMAPCore.DEFAULT_SUPPORT_EMAIL_ADDRESS;

        // Sort keys in order: connectedAt first, then dsn.
        sessionParameters.deviceSortingDescriptors = new String[]{"connectedAt", "dsn"};

        return sessionParameters;
    }

    public static int getRegionCode() {
        // Any location other than the three listed returns China's code 1, not the USA start
        // value.
        switch (serviceLocation) {
            case China:
                return CN;
            case USA:
                return US;
            case Europe:
                return EU;
            default:
                return CN;
        }
    }

    public static String getRegionStr() {
        // Lower-case two-letter strings for the same three regions, again defaulting to "cn".
        switch (serviceLocation) {
            case China:
                return "cn";
            case USA:
                return "us";
            case Europe:
                return "eu";
            default:
                return "cn";
        }
    }

}
