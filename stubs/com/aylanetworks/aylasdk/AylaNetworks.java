/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the SDK's entry point.
 */
package com.aylanetworks.aylasdk;

public class AylaNetworks {
    private static final AylaNetworks INSTANCE = new AylaNetworks();
    private final AylaLoginManager mLoginManager = new AylaLoginManager();

    public static AylaNetworks sharedInstance() {
        return INSTANCE;
    }

    public AylaLoginManager getLoginManager() {
        return mLoginManager;
    }
}
