/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): what changed on a device or in the device
 * list.
 */
package com.aylanetworks.aylasdk.change;

public abstract class Change {
    public enum ChangeType {
        Field,
        Property,
        List
    }

    private final ChangeType mType;

    protected Change(ChangeType type) {
        mType = type;
    }

    public ChangeType getType() {
        return mType;
    }
}
