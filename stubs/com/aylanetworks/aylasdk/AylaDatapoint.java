/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): one value written to a device property.
 */
package com.aylanetworks.aylasdk;

public class AylaDatapoint {
    private final Object mValue;

    AylaDatapoint(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }
}
