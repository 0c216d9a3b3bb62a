/*
 * Stand-in for the maker's AirKiss Wi-Fi setup library (com.sunseaiot.larkairkiss): broadcasts the
 * home Wi-Fi to a device of the given maker that waits for AirKiss in the stand-in Ayla cloud. The
 * device joins when the SSID and password match a home Wi-Fi in the seed, and the callback answers
 * its DSN and setup token. No device waiting, a refused Wi-Fi, or stop() end in SunAirkissFailed.
 */
package com.sunseaiot.larkairkiss;

import android.content.Context;
import android.util.Log;

import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.aylanetworks.aylasdk.error.AylaError;

public class SunAirKiss {
    private static final String TAG = "SunAirKiss";

    public enum SunResultCode {
        NO_DEVICE,
        WIFI_FAILED,
        STOPPED
    }

    public interface Callback {
        void SunAirkissSuccess(String dsn, String regToken);

        void SunAirkissFailed(SunResultCode code, String message);
    }

    private int mRegion;
    private int mTimeout;
    /**
     * Counts runs, so an answer of a stopped run is dropped.
     */
    private int mRun;
    private Callback mRunningCallback;

    public void setRegion(int region) {
        mRegion = region;
    }

    public void setTimeout(int timeoutMs) {
        mTimeout = timeoutMs;
    }

    public void start(Context context, final String ssid, final String password, final String manufacturer,
                      final Callback callback) {
        final int run = ++mRun;
        mRunningCallback = callback;
        Log.d(TAG, "start: ssid " + ssid + ", region " + mRegion + ", timeout " + mTimeout + " ms");
        AylaCloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (run != mRun || mRunningCallback == null) {
                    return;
                }
                mRunningCallback = null;
                String dsn = AylaCloudStandIn.airKissDevice(manufacturer);
                if (dsn == null) {
                    callback.SunAirkissFailed(SunResultCode.NO_DEVICE, "No device is waiting for AirKiss");
                    return;
                }
                String token;
                try {
                    token = AylaCloudStandIn.airKissJoin(dsn, ssid, password);
                } catch (AylaError error) {
                    callback.SunAirkissFailed(SunResultCode.WIFI_FAILED, error.getMessage());
                    return;
                }
                callback.SunAirkissSuccess(dsn, token);
            }
        });
    }

    /**
     * Ends a running broadcast with SunAirkissFailed(STOPPED); does nothing otherwise.
     */
    public void stop() {
        final Callback callback = mRunningCallback;
        if (callback == null) {
            return;
        }
        mRunningCallback = null;
        mRun++;
        AylaCloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                callback.SunAirkissFailed(SunResultCode.STOPPED, "AirKiss stopped");
            }
        });
    }
}
