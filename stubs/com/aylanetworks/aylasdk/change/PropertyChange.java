/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): a change of one device property.
 */
package com.aylanetworks.aylasdk.change;

public class PropertyChange extends Change {
    private final String mPropertyName;

    public PropertyChange(String propertyName) {
        super(ChangeType.Property);
        mPropertyName = propertyName;
    }

    @Override
    public String toString() {
        return "PropertyChange(" + mPropertyName + ")";
    }
}
