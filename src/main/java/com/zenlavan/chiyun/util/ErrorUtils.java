package com.zenlavan.chiyun.util;

import android.content.Context;
import android.text.TextUtils;

import com.aylanetworks.aylasdk.error.AylaError;

/**
 * Texts shown to the user for failed cloud and setup requests.
 */
public class ErrorUtils {

    /**
     * The text of defaultStringId, followed by the error's own message when it has one, e.g.
     * "Setup failed, please try again (no device found)".
     */
    public static String getUserMessage(Context context, AylaError error, int defaultStringId) {
        String message = context.getString(defaultStringId);
        if (error != null && !TextUtils.isEmpty(error.getMessage())) {
            message = message + " (" + error.getMessage() + ")";
        }
        LogUtil.d("user message for " + error + ": " + message);
        return message;
    }
}
