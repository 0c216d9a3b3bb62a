package com.zenlavan.protocol.model;

/**
 * Update notice sent to a device. ACTION says how the device installs the new version.
 */
public class OTANotify {
    public static class ACTION {
        /**
         * The device downloads and installs the new version by itself.
         */
        public static final int AUTO = 1;
    }
}
