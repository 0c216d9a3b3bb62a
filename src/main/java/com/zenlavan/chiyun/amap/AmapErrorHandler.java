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
     * Toasts the cloud's reason: the detail of an AuthError (unknown user, wrong password,
     * unconfirmed account), else the error's message (a wrong or expired code, an email taken).
     * defaultMessage is shown when the error says nothing.
     */
    public static void toastAccountError(AylaError error, String defaultMessage) {
        String message = error instanceof AuthError ? ((AuthError) error).getDetailMessage()
                : error.getMessage();
        if (TextUtils.isEmpty(message)) {
            message = defaultMessage;
        }
        LogUtil.d("account error: " + error.getMessage());
        AppApplication.getInstance().showToast(message);
    }
}
