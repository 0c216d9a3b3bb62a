package com.zenlavan.protocol.model;

/**
 * Answer to the software check. error 0 means the check ran. ota.result 0 means the device
 * already runs the newest version; otherwise ota.version_str names the offered one.
 */
public class OtaResponse {
    private int error;
    private Ota ota;

    public int getError() {
        return error;
    }

    public Ota getOta() {
        return ota;
    }

    public static class Ota {
        private int result;
        private String version_str;

        public int getResult() {
            return result;
        }

        public String getVersion_str() {
            return version_str;
        }
    }
}
