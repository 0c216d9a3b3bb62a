/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the device-service subscription types.
 */
package com.aylanetworks.aylasdk;

public class AylaDSManager {
    public enum AylaDSSubscriptionType {
        AylaDSSubscriptionTypeDatapoint("datapoint");

        private final String mValue;

        AylaDSSubscriptionType(String value) {
            mValue = value;
        }

        public String stringValue() {
            return mValue;
        }
    }
}
