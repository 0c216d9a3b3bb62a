package com.zenlavan.chiyun.util;

import android.util.Log;

/**
 * App-wide logging under one tag. A null message is logged as "null" rather than throwing.
 */
public class LogUtil {
    private static final String TAG = "chiyun";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
