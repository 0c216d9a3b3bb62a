/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the Wi-Fi state a device reports after it
 * was given a network.
 */
package com.aylanetworks.aylasdk.setup;

public class AylaWifiStatus {
}
