/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the service type and region the app
 * picks.
 */
package com.aylanetworks.aylasdk;

public class AylaSystemSettings {
    public enum ServiceType {
        Field
    }

    public enum ServiceLocation {
        China,
        USA,
        Europe
    }
}
