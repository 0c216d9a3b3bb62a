/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the failure callback of every request.
 */
package com.aylanetworks.aylasdk.error;

public interface ErrorListener {
    void onErrorResponse(AylaError error);
}
