/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): a device met during Wi-Fi setup, with its
 * DSN, LAN address and feature list.
 */
package com.aylanetworks.aylasdk.setup;

import java.util.ArrayList;
import java.util.List;

public class AylaSetupDevice {
    private final String mDsn;
    private final String mLanIp;
    private final List<String> mFeatures;

    public AylaSetupDevice(String dsn, String lanIp, List<String> features) {
        mDsn = dsn;
        mLanIp = lanIp;
        mFeatures = new ArrayList<>(features);
    }

    public String getDsn() {
        return mDsn;
    }

    public String getLanIp() {
        return mLanIp;
    }

    public boolean hasFeature(String feature) {
        return mFeatures.contains(feature);
    }
}
