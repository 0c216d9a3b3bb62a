package com.zenlavan.protocol.model;

/**
 * Answer to the update notice. error 0 means the device was told to install the version named in
 * the ota part.
 */
public class OTANotifyResponse {
    private int error;
    private OtaResponse.Ota ota;

    public int getError() {
        return error;
    }

    public OtaResponse.Ota getOta() {
        return ota;
    }
}
