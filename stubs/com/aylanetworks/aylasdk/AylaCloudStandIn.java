/*
 * Stand-in for the Ayla IoT cloud service behind the Ayla SDK (com.aylanetworks.aylasdk): an
 * in-memory cloud with accounts, devices, their properties, shares and the home Wi-Fi networks
 * devices can join. Stub-only class: it is not part of the SDK's surface.
 *
 * State is seeded from a JSON file: the system property "ayla.standin.data", or
 * stubs/ayla-cloud.json relative to the working directory. reset() reloads it. Tokens and codes
 * the real service would mail or text are logged with tag "AylaStandIn":
 *   "confirmation token for EMAIL: TOKEN", "reset token for EMAIL: TOKEN", "sms code for PHONE: CODE".
 * Answers reach the callers on the main looper.
 */
package com.aylanetworks.aylasdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.error.AuthError;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaSetupDevice;
import com.aylanetworks.aylasdk.util.EmptyListener;
import com.aylanetworks.aylasdk.util.ObjectUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Simulates the Ayla cloud inside the app's own process: every account, device, share, token and
 * session lives in static maps guarded by the class lock, so all callers share one state and
 * nothing survives a restart except what reset() reloads from the seed file. Unlike the real
 * service, no request leaves the device: answer() queues each Call on the main looper, so callers
 * only ever see the AylaErrors these methods throw, never a network error or timeout. A seed file
 * that is missing or unreadable throws from the static initializer, so the class cannot load at
 * all.
 */
public class AylaCloudStandIn {
    public static final String TAG = "AylaStandIn";
    public static final String DATA_PROPERTY = "ayla.standin.data";
    public static final String DEFAULT_DATA = "stubs/ayla-cloud.json";
    static final String SMS_REGISTER = "register";
    static final String SMS_RESET = "forgot-password";
    static final long SMS_CODE_LIFE_MS = 10 * 60 * 1000;

    static class Account {
        String key;
        String email;
        String phone;
        String password;
        boolean confirmed;
        String firstname;
        String lastname;
        String country;
        String zip;
        String devKitNum;
    }

    static class DeviceRecord {
        String dsn;
        String oemModel;
        String model;
        String productName;
        String swVersion;
        String lanIp;
        String connectedAt;
        volatile boolean online;
        volatile String owner;
        String setupToken;
        boolean airKissWaiting;
        String apSsid;
        List<String> features = new ArrayList<>();
        final Map<String, Object> properties = new LinkedHashMap<>();
        String joinedSsid;
        String joinedToken;
    }

    static class ShareRecord {
        String id;
        String dsn;
        String owner;
        String recipient;
        String role;
        String name;
        String start;
        String end;
    }

    static class SmsCode {
        String code;
        String type;
        long issuedAt;
    }

    /**
     * Work done on the cloud for one request.
     */
    public interface Call<T> {
        T run() throws AylaError;
    }

    private static final Map<String, Account> sAccounts = new LinkedHashMap<>();
    private static final Map<String, DeviceRecord> sDevices = new LinkedHashMap<>();
    private static final List<ShareRecord> sShares = new ArrayList<>();
    private static final Map<String, String> sWifi = new LinkedHashMap<>();
    private static final Map<String, String> sConfirmationTokens = new HashMap<>();
    private static final Map<String, String> sResetTokens = new HashMap<>();
    private static final Map<String, SmsCode> sSmsCodes = new HashMap<>();
    private static final Map<String, String> sAccessTokens = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static int sLastShareId;
    private static AylaSessionManager sSession;

    static {
        reset();
    }

    /**
     * Drops every change and session and reloads the seed file.
     */
    public static synchronized void reset() {
        sAccounts.clear();
        sDevices.clear();
        sShares.clear();
        sWifi.clear();
        sConfirmationTokens.clear();
        sResetTokens.clear();
        sSmsCodes.clear();
        sAccessTokens.clear();
        sLastShareId = 0;
        sSession = null;
        String path = System.getProperty(DATA_PROPERTY, DEFAULT_DATA);
        JsonObject seed;
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the Ayla stand-in data " + path, e);
        }
        for (JsonElement element : seed.getAsJsonArray("wifi")) {
            JsonObject wifi = element.getAsJsonObject();
            sWifi.put(wifi.get("ssid").getAsString(), wifi.get("password").getAsString());
        }
        for (JsonElement element : seed.getAsJsonArray("accounts")) {
            JsonObject json = element.getAsJsonObject();
            Account account = new Account();
            account.email = string(json, "email");
            account.phone = string(json, "phone");
            account.key = account.email != null ? account.email.toLowerCase(Locale.US) : account.phone;
            account.password = string(json, "password");
            account.confirmed = json.get("confirmed").getAsBoolean();
            account.firstname = string(json, "firstname");
            account.lastname = string(json, "lastname");
            account.country = string(json, "country");
            account.zip = string(json, "zip");
            sAccounts.put(account.key, account);
            String token = string(json, "confirmation_token");
            if (token != null) {
                sConfirmationTokens.put(token, account.key);
            }
        }
        for (JsonElement element : seed.getAsJsonArray("devices")) {
            JsonObject json = element.getAsJsonObject();
            DeviceRecord device = new DeviceRecord();
            device.dsn = string(json, "dsn");
            device.oemModel = string(json, "oem_model");
            device.model = string(json, "model");
            device.productName = string(json, "product_name");
            device.swVersion = string(json, "sw_version");
            device.lanIp = string(json, "lan_ip");
            device.connectedAt = string(json, "connected_at");
            device.online = json.get("online").getAsBoolean();
            device.owner = key(string(json, "owner"));
            device.setupToken = string(json, "setup_token");
            device.airKissWaiting = json.has("airkiss_waiting") && json.get("airkiss_waiting").getAsBoolean();
            device.apSsid = string(json, "ap_ssid");
            if (json.has("features")) {
                for (JsonElement feature : json.getAsJsonArray("features")) {
                    device.features.add(feature.getAsString());
                }
            }
            for (Map.Entry<String, JsonElement> property : json.getAsJsonObject("properties").entrySet()) {
                JsonPrimitive value = property.getValue().getAsJsonPrimitive();
                device.properties.put(property.getKey(), value.isNumber() ? (Object) value.getAsInt() : value.getAsString());
            }
            sDevices.put(device.dsn, device);
        }
        for (JsonElement element : seed.getAsJsonArray("shares")) {
            JsonObject json = element.getAsJsonObject();
            ShareRecord share = new ShareRecord();
            share.id = string(json, "id");
            share.dsn = string(json, "dsn");
            share.owner = key(string(json, "owner"));
            share.recipient = key(string(json, "recipient"));
            share.role = string(json, "role");
            sShares.add(share);
            sLastShareId = Math.max(sLastShareId, Integer.parseInt(share.id));
        }
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * Account key of an email address or phone number.
     */
    private static String key(String account) {
        return account == null ? null : account.toLowerCase(Locale.US);
    }

    private static void log(String message) {
        Log.i(TAG, message);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Does the request's work on the main looper and answers the listener or the error listener.
     */
    public static <T> void answer(final Response.Listener<T> listener, final ErrorListener errorListener,
                                  final Call<T> call) {
        // The Call runs on the main thread when this message is handled, not on a network thread,
        // so slow work here blocks the UI. Requests posted from one thread are answered in the
        // order they were posted.
        post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = call.run();
                } catch (AylaError error) {
                    log("request failed: " + error.getMessage());
                    if (errorListener != null) {
                        errorListener.onErrorResponse(error);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onResponse(result);
                }
            }
        });
    }

    private static String token() {
        return ObjectUtils.generateRandomToken(20);
    }

    // ----- accounts

    private static Account emailAccount(String email) throws AylaError {
        Account account = email == null ? null : sAccounts.get(key(email));
        if (account == null || account.email == null) {
            throw new AylaError("No account for " + email);
        }
        return account;
    }

    private static void removeTokensOf(Map<String, String> tokens, String accountKey) {
        Iterator<Map.Entry<String, String>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().equals(accountKey)) {
                it.remove();
            }
        }
    }

    private static void sendConfirmation(Account account) {
        removeTokensOf(sConfirmationTokens, account.key);
        String token = token();
        sConfirmationTokens.put(token, account.key);
        log("confirmation token for " + account.email + ": " + token);
    }

    static synchronized AylaUser signUp(AylaUser user) throws AylaError {
        if (sAccounts.containsKey(key(user.mEmail))) {
            throw new AylaError("email has already been taken");
        }
        Account account = new Account();
        account.key = key(user.mEmail);
        account.email = user.mEmail;
        account.password = user.mPassword;
        account.firstname = user.mFirstname;
        account.lastname = user.mLastname;
        account.country = user.mCountry;
        account.zip = user.mZip;
        account.phone = user.mPhone;
        account.devKitNum = user.mAylaDevKitNum;
        sAccounts.put(account.key, account);
        sendConfirmation(account);
        return profile(account);
    }

    static synchronized void resendConfirmation(String email) throws AylaError {
        Account account = emailAccount(email);
        if (account.confirmed) {
            throw new AylaError("email was already confirmed");
        }
        sendConfirmation(account);
    }

    static synchronized void confirmSignUp(String token) throws AylaError {
        String accountKey = sConfirmationTokens.remove(token);
        if (accountKey == null) {
            throw new AylaError("confirmation token is invalid");
        }
        sAccounts.get(accountKey).confirmed = true;
    }

    static synchronized void requestPasswordReset(String email) throws AylaError {
        Account account = emailAccount(email);
        removeTokensOf(sResetTokens, account.key);
        String token = token();
        sResetTokens.put(token, account.key);
        log("reset token for " + account.email + ": " + token);
    }

    static synchronized void resetPassword(String token, String newPassword) throws AylaError {
        String accountKey = sResetTokens.remove(token);
        if (accountKey == null) {
            throw new AylaError("reset password token is invalid");
        }
        sAccounts.get(accountKey).password = newPassword;
    }

    /**
     * type is "register" or "forgot-password".
     */
    public static synchronized void sendSmsCode(String phone, String type) throws AylaError {
        boolean known = sAccounts.containsKey(phone);
        if (SMS_REGISTER.equals(type) && known) {
            throw new AylaError("phone number " + phone + " is already registered");
        }
        if (SMS_RESET.equals(type) && !known) {
            throw new AylaError("phone number " + phone + " is not registered");
        }
        SmsCode code = new SmsCode();
        code.code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        code.type = type;
        code.issuedAt = SystemClock.elapsedRealtime();
        sSmsCodes.put(phone, code);
        log("sms code for " + phone + ": " + code.code);
    }

    private static void useSmsCode(String phone, String type, String code) throws AylaError {
        SmsCode sent = sSmsCodes.get(phone);
        if (sent == null || !sent.type.equals(type) || !sent.code.equals(code)) {
            throw new AylaError("sms code is wrong");
        }
        if (SystemClock.elapsedRealtime() - sent.issuedAt > SMS_CODE_LIFE_MS) {
            throw new AylaError("sms code has expired");
        }
        sSmsCodes.remove(phone);
    }

    public static synchronized void phoneSignUp(String phone, String password, String firstname, String lastname,
                                                String code) throws AylaError {
        useSmsCode(phone, SMS_REGISTER, code);
        if (sAccounts.containsKey(phone)) {
            throw new AylaError("phone number " + phone + " is already registered");
        }
        Account account = new Account();
        account.key = phone;
        account.phone = phone;
        account.password = password;
        account.confirmed = true;
        account.firstname = firstname;
        account.lastname = lastname;
        sAccounts.put(phone, account);
    }

    public static synchronized void phoneResetPassword(String phone, String code, String newPassword) throws AylaError {
        useSmsCode(phone, SMS_RESET, code);
        sAccounts.get(phone).password = newPassword;
    }

    public static synchronized AylaAuthorization emailLogin(String email, String password) throws AuthError {
        return authorize(email == null ? null : sAccounts.get(key(email)), password);
    }

    public static synchronized AylaAuthorization phoneLogin(String phone, String password) throws AuthError {
        return authorize(sAccounts.get(phone), password);
    }

    private static AylaAuthorization authorize(Account account, String password) throws AuthError {
        if (account == null) {
            throw new AuthError("Account not found");
        }
        if (!account.password.equals(password)) {
            throw new AuthError("Wrong password");
        }
        if (!account.confirmed) {
            throw new AuthError("Account not confirmed: confirm it with the emailed token first");
        }
        AylaAuthorization authorization = new AylaAuthorization(ObjectUtils.generateRandomToken(32),
                ObjectUtils.generateRandomToken(32));
        sAccessTokens.put(authorization.getAccessToken(), account.key);
        return authorization;
    }

    // ----- sessions

    /**
     * Starts the session of the authorization's account, ending the one before.
     */
    public static synchronized AylaSessionManager startSession(AylaAuthorization authorization,
                                                               String[] sortingDescriptors) throws AylaError {
        String accountKey = sAccessTokens.get(authorization.getAccessToken());
        if (accountKey == null) {
            throw new AuthError("Authorization is not valid");
        }
        if (sSession != null && sSession.isActive()) {
            sSession.close();
        }
        sSession = new AylaSessionManager(accountKey, sortingDescriptors);
        log("session started for " + accountKey);
        return sSession;
    }

    /**
     * The last session started (also once shut down), or null.
     */
    public static synchronized AylaSessionManager currentSession() {
        return sSession;
    }

    private static Account accountOf(AylaSessionManager session) throws AylaError {
        if (session == null || !session.isActive()) {
            throw new AylaError("Not signed in");
        }
        return sAccounts.get(session.mAccountKey);
    }

    static synchronized void endSession(AylaSessionManager session) throws AylaError {
        Account account = accountOf(session);
        session.close();
        log("session ended for " + account.key);
    }

    private static AylaUser profile(Account account) {
        AylaUser user = new AylaUser();
        user.mEmail = account.email;
        user.mFirstname = account.firstname;
        user.mLastname = account.lastname;
        user.mCountry = account.country;
        user.mZip = account.zip;
        user.mPhone = account.phone;
        user.mAylaDevKitNum = account.devKitNum;
        return user;
    }

    static synchronized AylaUser profile(AylaSessionManager session) throws AylaError {
        return profile(accountOf(session));
    }

    /**
     * Takes the names, country and zip of user; fields it leaves null stay as they were.
     */
    static synchronized AylaUser updateProfile(AylaSessionManager session, AylaUser user) throws AylaError {
        Account account = accountOf(session);
        if (user.mFirstname != null) {
            account.firstname = user.mFirstname;
        }
        if (user.mLastname != null) {
            account.lastname = user.mLastname;
        }
        if (user.mCountry != null) {
            account.country = user.mCountry;
        }
        if (user.mZip != null) {
            account.zip = user.mZip;
        }
        return profile(account);
    }

    public static synchronized void changePassword(AylaSessionManager session, String newPassword,
                                                   String currentPassword) throws AylaError {
        Account account = accountOf(session);
        if (!account.password.equals(currentPassword)) {
            throw new AylaError("Current password is wrong");
        }
        account.password = newPassword;
    }

    /**
     * Removes the session's account: its devices become unregistered, its shares end, and the
     * session is shut down.
     */
    public static synchronized void deleteAccount(AylaSessionManager session) throws AylaError {
        Account account = accountOf(session);
        for (DeviceRecord device : sDevices.values()) {
            if (account.key.equals(device.owner)) {
                device.owner = null;
            }
        }
        Iterator<ShareRecord> it = sShares.iterator();
        while (it.hasNext()) {
            ShareRecord share = it.next();
            if (account.key.equals(share.owner) || account.key.equals(share.recipient)) {
                it.remove();
            }
        }
        sAccounts.remove(account.key);
        session.close();
        log("account deleted: " + account.key);
    }

    // ----- devices

    /**
     * DSNs of the devices the account owns, then of those shared with it.
     */
    static synchronized List<String> dsnsFor(String accountKey) {
        List<String> dsns = new ArrayList<>();
        for (DeviceRecord device : sDevices.values()) {
            if (accountKey.equals(device.owner)) {
                dsns.add(device.dsn);
            }
        }
        for (ShareRecord share : sShares) {
            if (accountKey.equals(share.recipient) && !dsns.contains(share.dsn)) {
                dsns.add(share.dsn);
            }
        }
        return dsns;
    }

    static synchronized DeviceRecord record(String dsn) {
        return sDevices.get(dsn);
    }

    static synchronized String connectedAt(String dsn) {
        String connectedAt = sDevices.get(dsn).connectedAt;
        return connectedAt == null ? "" : connectedAt;
    }

    static synchronized Map<String, Object> readProperties(String dsn) {
        return new LinkedHashMap<>(sDevices.get(dsn).properties);
    }

    /**
     * A value the device itself reports (its software version after an update): stored in the
     * cloud, then the signed-in session's copy of the device fetches it, as a datapoint push would.
     */
    public static void deviceReports(final String dsn, final String name, final Object value) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (AylaCloudStandIn.class) {
                    DeviceRecord device = sDevices.get(dsn);
                    device.properties.put(name, value);
                    if ("version".equals(name)) {
                        device.swVersion = (String) value;
                    }
                }
                AylaSessionManager session = currentSession();
                AylaDevice held = session == null || !session.isActive() ? null : session.getDeviceManager().deviceWithDSN(dsn);
                if (held != null) {
                    EmptyListener<AylaProperty[]> ignored = new EmptyListener<>();
                    held.fetchProperties(new String[]{name}, ignored, ignored);
                }
            }
        });
    }

    static synchronized void writeProperty(String dsn, String name, Object value) throws AylaError {
        DeviceRecord device = sDevices.get(dsn);
        if (!device.online) {
            throw new AylaError("Device " + dsn + " is offline");
        }
        device.properties.put(name, value);
    }

    static synchronized void unregister(AylaSessionManager session, String dsn) throws AylaError {
        Account account = accountOf(session);
        DeviceRecord device = sDevices.get(dsn);
        if (!account.key.equals(device.owner)) {
            throw new AylaError("Only the owner can unregister " + dsn);
        }
        device.owner = null;
        device.joinedToken = null;
        Iterator<ShareRecord> it = sShares.iterator();
        while (it.hasNext()) {
            if (it.next().dsn.equals(dsn)) {
                it.remove();
            }
        }
        log("device unregistered: " + dsn);
    }

    // ----- setup and registration

    /**
     * The unregistered device whose access point has this SSID.
     */
    public static synchronized AylaSetupDevice softApDevice(String ssid) throws AylaError {
        for (DeviceRecord device : sDevices.values()) {
            if (device.owner == null && ssid != null && ssid.equals(device.apSsid)) {
                return new AylaSetupDevice(device.dsn, device.lanIp, device.features);
            }
        }
        throw new AylaError("No device found with SSID " + ssid);
    }

    /**
     * The device of this maker waiting for AirKiss, or null.
     */
    public static synchronized String airKissDevice(String manufacturer) {
        for (DeviceRecord device : sDevices.values()) {
            if (device.airKissWaiting && device.owner == null && device.features.contains(manufacturer)) {
                return device.dsn;
            }
        }
        return null;
    }

    /**
     * The device joins the Wi-Fi with its seeded setup token, which is returned.
     */
    public static synchronized String airKissJoin(String dsn, String ssid, String password) throws AylaError {
        DeviceRecord device = sDevices.get(dsn);
        joinWifi(dsn, ssid, password, device.setupToken);
        device.airKissWaiting = false;
        return device.setupToken;
    }

    /**
     * The device joins a home Wi-Fi of the seed when the password matches, keeps the setup token
     * and reaches the cloud.
     */
    public static synchronized void joinWifi(String dsn, String ssid, String password, String setupToken) throws AylaError {
        if (!sWifi.containsKey(ssid)) {
            throw new AylaError("Device " + dsn + " found no Wi-Fi " + ssid);
        }
        if (!sWifi.get(ssid).equals(password)) {
            throw new AylaError("Device " + dsn + " could not join " + ssid + ": wrong password");
        }
        DeviceRecord device = sDevices.get(dsn);
        device.joinedSsid = ssid;
        device.joinedToken = setupToken;
        device.online = true;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        device.connectedAt = format.format(new Date());
        log("device " + dsn + " joined " + ssid);
    }

    /**
     * Succeeds when the device has joined a Wi-Fi with this setup token.
     */
    public static synchronized AylaSetupDevice confirmConnected(String dsn, String setupToken) throws AylaError {
        DeviceRecord device = sDevices.get(dsn);
        if (device == null || device.joinedSsid == null || device.joinedToken == null
                || !device.joinedToken.equals(setupToken)) {
            throw new AylaError("Device " + dsn + " has not connected with this setup token");
        }
        return new AylaSetupDevice(device.dsn, device.lanIp, device.features);
    }

    /**
     * Registers a connected device nobody owns to the session's account. The token must be the one
     * the device joined with, else its seeded one; a device with neither takes any token.
     */
    public static synchronized AylaDevice register(AylaSessionManager session, String dsn, String setupToken)
            throws AylaError {
        Account account = accountOf(session);
        DeviceRecord device = dsn == null ? null : sDevices.get(dsn);
        if (device == null) {
            throw new AylaError("Device " + dsn + " not found");
        }
        if (account.key.equals(device.owner)) {
            throw new AylaError("Device " + dsn + " is already registered to this account");
        }
        if (device.owner != null) {
            throw new AylaError("Device " + dsn + " is registered to another account");
        }
        if (!device.online) {
            throw new AylaError("Device " + dsn + " is not connected to the service");
        }
        String expected = device.joinedToken != null ? device.joinedToken : device.setupToken;
        if (expected != null && !expected.equals(setupToken)) {
            throw new AylaError("Setup token does not match for " + dsn);
        }
        device.owner = account.key;
        log("device " + dsn + " registered to " + account.key);
        return new AylaDevice(session, device);
    }

    // ----- shares

    private static AylaShare share(ShareRecord share) {
        Account owner = sAccounts.get(share.owner);
        Account recipient = sAccounts.get(share.recipient);
        return new AylaShare(share.id, share.dsn, owner == null ? null : owner.email,
                recipient == null ? null : recipient.email, share.role, share.name, share.start, share.end);
    }

    static synchronized AylaShare createShare(AylaSessionManager session, AylaShare request) throws AylaError {
        Account account = accountOf(session);
        DeviceRecord device = sDevices.get(request.mResourceId);
        if (device == null || !account.key.equals(device.owner)) {
            throw new AylaError("Only the owner can share " + request.mResourceId);
        }
        Account recipient = request.mUserEmail == null ? null : sAccounts.get(key(request.mUserEmail));
        if (recipient == null || recipient.email == null) {
            throw new AylaError("No account for " + request.mUserEmail);
        }
        if (recipient == account) {
            throw new AylaError("A device cannot be shared with its owner");
        }
        for (ShareRecord share : sShares) {
            if (share.dsn.equals(device.dsn) && share.recipient.equals(recipient.key)) {
                throw new AylaError("Device " + device.dsn + " is already shared with " + recipient.email);
            }
        }
        ShareRecord share = new ShareRecord();
        share.id = String.valueOf(++sLastShareId);
        share.dsn = device.dsn;
        share.owner = account.key;
        share.recipient = recipient.key;
        share.role = request.mRoleName;
        share.name = request.mShareName;
        share.start = request.mStartDateAt;
        share.end = request.mEndDateAt;
        sShares.add(share);
        log("device " + device.dsn + " shared with " + recipient.email);
        return share(share);
    }

    /**
     * The shares the session's account made (owned) or received.
     */
    static synchronized AylaShare[] shares(AylaSessionManager session, boolean owned) throws AylaError {
        Account account = accountOf(session);
        List<AylaShare> shares = new ArrayList<>();
        for (ShareRecord share : sShares) {
            if (account.key.equals(owned ? share.owner : share.recipient)) {
                shares.add(share(share));
            }
        }
        return shares.toArray(new AylaShare[0]);
    }

    /**
     * The owner or the recipient ends a share.
     */
    static synchronized void deleteShare(AylaSessionManager session, String shareId) throws AylaError {
        Account account = accountOf(session);
        Iterator<ShareRecord> it = sShares.iterator();
        while (it.hasNext()) {
            ShareRecord share = it.next();
            if (share.id.equals(shareId) && (account.key.equals(share.owner) || account.key.equals(share.recipient))) {
                it.remove();
                log("share " + shareId + " of " + share.dsn + " deleted");
                return;
            }
        }
        throw new AylaError("Share " + shareId + " not found");
    }
}
