/*
 * Stand-in for the Ayla app framework AMAP (com.aylanetworks.agilelink.framework): its logger, writing to the
 * Android log.
 */
package com.aylanetworks.agilelink.framework;

import android.util.Log;

public class Logger {
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
