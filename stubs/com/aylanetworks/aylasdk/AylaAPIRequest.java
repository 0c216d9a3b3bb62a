/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the request type whose EmptyResponse
 * answers requests that return no data.
 */
package com.aylanetworks.aylasdk;

public class AylaAPIRequest {
    public static class EmptyResponse {
    }
}
