package com.zenlavan.protocol.model;

/**
 * Answer to the version query: the software version the device reports now, as a string (sv) and
 * as a number (version).
 */
public class VersionResponse {
    private int error;
    private Version version;

    public int getError() {
        return error;
    }

    public Version getVersion() {
        return version;
    }

    public static class Version {
        private String sv;
        private int version;

        public String getSv() {
            return sv;
        }

        public int getVersion() {
            return version;
        }
    }
}
