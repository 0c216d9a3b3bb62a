/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the Wi-Fi state a device reports after it
 * was given a network.
 */
package com.aylanetworks.aylasdk.setup;

public class AylaWifiStatus {
    private final String mSsid;
    private final String mState;

    AylaWifiStatus(String ssid, String state) {
        mSsid = ssid;
        mState = state;
    }

    @Override
    public String toString() {
        return mSsid + ": " + mState;
    }
}
