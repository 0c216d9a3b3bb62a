/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the error every failed request
 * reports. Written from how the app calls it; the work happens in AylaCloudStandIn.
 */
package com.aylanetworks.aylasdk.error;

public class AylaError extends Exception {
    public AylaError(String message) {
        super(message);
    }
}
