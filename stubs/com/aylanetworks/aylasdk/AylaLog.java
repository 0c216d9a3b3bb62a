/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the SDK's logger, writing to the Android
 * log.
 */
package com.aylanetworks.aylasdk;

import android.util.Log;

public class AylaLog {
    public enum LogLevel {
        Verbose
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
