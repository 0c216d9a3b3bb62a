package com.zenlavan.chiyun.amap;

import android.text.TextUtils;

import com.aylanetworks.aylasdk.error.AuthError;
import com.aylanetworks.aylasdk.error.AylaError;
import com.zenlavan.chiyun.nest.AppApplication;
import com.zenlavan.chiyun.util.LogUtil;

/**
 * Tells the user why an account request failed.
 */
public class AmapErrorHandler {

    /**
     * Toasts the cloud's detail for an AuthError (unknown user, wrong password, unconfirmed
     * account...) and defaultMessage for any other error or an AuthError without a detail.
     */
    public static void toastAccountError(AylaError error, String defaultMessage) {
        String message = null;
        if (error instanceof AuthError) {
            message = ((AuthError) error).getDetailMessage();
        }
        if (TextUtils.isEmpty(message)) {
            message = defaultMessage;
        }
        LogUtil.d("account error: " + error.getMessage() + ", shown: " + message);
        AppApplication.getInstance().showToast(message);
    }
}
