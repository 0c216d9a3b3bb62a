/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): a device to register to the signed-in
 * account.
 */
package com.aylanetworks.aylasdk.setup;

import com.aylanetworks.aylasdk.AylaDevice;

public class AylaRegistrationCandidate {
    String mDsn;
    String mSetupToken;
    AylaDevice.RegistrationType mRegistrationType;
    String mLanIp;

    public void setDsn(String dsn) {
        mDsn = dsn;
    }

    public void setSetupToken(String setupToken) {
        mSetupToken = setupToken;
    }

    public void setRegistrationType(AylaDevice.RegistrationType registrationType) {
        mRegistrationType = registrationType;
    }

    public void setLanIp(String lanIp) {
        mLanIp = lanIp;
    }
}
