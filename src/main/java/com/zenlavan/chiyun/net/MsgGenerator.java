package com.zenlavan.chiyun.net;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.zenlavan.protocol.model.Timer;

import java.util.List;

/**
 * Account and device operations. The void methods report results asynchronously through the
 * listener pair. The Object-returning methods return whatever the implementation builds;
 * MsgGeneratorAmapImpl builds JSON strings for MsgHelper.action in getOta, nitifyOTA and
 * getVersion, and returns null from the others.
 */
public interface MsgGenerator {
    /**
     * account may be an email address or a phone number. isReset picks the password-reset flow
     * over registration. For an email registration, password is the new account's password.
     */
    void getSecurityCode(String account, String password, String region, boolean isReset, Response.Listener<Object> responseListener, ErrorListener errorListener);

    /**
     * securityCode is the SMS code for phones or the confirmation token for email sign-up.
     */
    void registerAccount(String phone, String newPassword, String securityCode, Response.Listener<Object> responseListener, ErrorListener errorListener);

    void resetPassword(String account, String code, String newPassword, Response.Listener<AylaAPIRequest.EmptyResponse> responseListener, ErrorListener errorListener);

    void logout(Response.Listener<AylaAPIRequest.EmptyResponse> responseListener, ErrorListener errorListener);

    void modifyPassword(String account, String oldPassword, String newPassword, Response.Listener<Object> responseListener, ErrorListener errorListener);

    void setNickname(String account, String nickname, Response.Listener<AylaUser> responseListener, ErrorListener errorListener);

    void getNickname(String account, Response.Listener<AylaUser> responseListener, ErrorListener errorListener);

    /**
     * isLan requests a local-network connection check before registration. bindCode is the setup
     * token and dsn the device serial.
     */
    void bind(String account, String dsn, String bindCode, boolean isLan, Response.Listener<AylaDevice> responseListener, ErrorListener errorListener);

    void unbind(String dsn, Response.Listener<AylaAPIRequest.EmptyResponse> responseListener, ErrorListener errorListener);

    void setToken(String token);

    Object getDevice(final String id);

    Object getVersion(String account, String id);

    Object getDiscover(final String id);

    Object getOta(String id, String model, int version);

    Object nitifyOTA(String id, String model, int action);

    /**
     * type is varargs, so callers may pass any number of info keys, including none.
     */
    Object getInfo(String id, String... type);

    Object getTimer(String id, String type);

    Object getVerify(final String id, String bindCode);

    Object getPriv(final String id, String keyCode);

    Object forgetPassword(String key);

    Object getBindState(String id, String bindCode);

    Object getUnbind(String id, String unbindCode);

    Object getConnection(String id);

    Object setTemperature(String id, String type, float temperature);

    Object setInfo(String id, String key, int mode, float temperature, int humidity, int r_mode, int fan_spd);

    Object setMode(String id, String mode, int state);

    Object setTimer(String id, int dev, String mode, List<Timer.Trigger> triggers);

    Object setLtp(String id, String ltp, int start);

    Object setLtp2(String id, String ltp, int start);

    Object setLtpByPriv(String id, String ltp, int start);

    Object setActive(String id, String ltp, int start);
}
