/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): one device as a signed-in session sees it
 * (owned, or received through a share). Properties are cached here and refreshed by
 * fetchProperties; writes go to the stand-in cloud.
 */
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device data comes from AylaCloudStandIn inside the app process, and fetchProperties, unregister
 * and property writes go to it as well, unlike the Ayla SDK, whose device objects send these
 * requests to the Ayla cloud service over the network.
 */
public class AylaDevice {
    public enum ConnectionStatus {
        Online,
        Offline
    }

    public enum RegistrationType {
        APMode
    }

    public interface DeviceChangeListener {
        void deviceChanged(AylaDevice device, Change change);

        void deviceError(AylaDevice device, AylaError error);

        void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled);
    }

    private final AylaSessionManager mSession;
    private final AylaCloudStandIn.DeviceRecord mRecord;
    private final Map<String, AylaProperty> mProperties = new LinkedHashMap<>();
    private final List<DeviceChangeListener> mListeners = new CopyOnWriteArrayList<>();

    AylaDevice(AylaSessionManager session, AylaCloudStandIn.DeviceRecord record) {
        mSession = session;
        mRecord = record;
        for (Map.Entry<String, Object> entry : AylaCloudStandIn.readProperties(record.dsn).entrySet()) {
            mProperties.put(entry.getKey(), new AylaProperty(this, entry.getKey(), entry.getValue()));
        }
    }

    public String getDsn() {
        return mRecord.dsn;
    }

    public String getOemModel() {
        return mRecord.oemModel;
    }

    public String getModel() {
        return mRecord.model;
    }

    public String getProductName() {
        return mRecord.productName;
    }

    public String getSwVersion() {
        return mRecord.swVersion;
    }

    public ConnectionStatus getConnectionStatus() {
        return mRecord.online ? ConnectionStatus.Online : ConnectionStatus.Offline;
    }

    public boolean amOwner() {
        return mSession.mAccountKey.equals(mRecord.owner);
    }

    public synchronized AylaProperty getProperty(String name) {
        return mProperties.get(name);
    }

    public void addListener(DeviceChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(DeviceChangeListener listener) {
        mListeners.remove(listener);
    }

    public void notifyDeviceChanged(Change change) {
        for (DeviceChangeListener listener : mListeners) {
            listener.deviceChanged(this, change);
        }
    }

    /**
     * Reads the named properties (all when names is null) from the cloud into this device; each
     * property whose value changed is announced with a PropertyChange.
     */
    public void fetchProperties(final String[] names, final Response.Listener<AylaProperty[]> listener,
                                ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaProperty[]>() {
            @Override
            public AylaProperty[] run() throws AylaError {
                Map<String, Object> values = AylaCloudStandIn.readProperties(mRecord.dsn);
                List<AylaProperty> fetched = new ArrayList<>();
                List<String> changed = new ArrayList<>();
                synchronized (AylaDevice.this) {
                    for (Map.Entry<String, Object> entry : values.entrySet()) {
                        if (names != null && !Arrays.asList(names).contains(entry.getKey())) {
                            continue;
                        }
                        AylaProperty property = mProperties.get(entry.getKey());
                        if (property == null) {
                            property = new AylaProperty(AylaDevice.this, entry.getKey(), entry.getValue());
                            mProperties.put(entry.getKey(), property);
                            changed.add(entry.getKey());
                        } else if (property.update(entry.getValue())) {
                            changed.add(entry.getKey());
                        }
                        fetched.add(property);
                    }
                }
                for (String name : changed) {
                    notifyDeviceChanged(new PropertyChange(name));
                }
                return fetched.toArray(new AylaProperty[0]);
            }
        });
    }

    /**
     * Owner only: the device leaves the owner's account and every share of it ends.
     */
    public void unregister(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() throws AylaError {
                AylaCloudStandIn.unregister(mSession, mRecord.dsn);
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }

    /**
     * Builds the share to hand to AylaSessionManager.createShare; nothing is sent yet.
     */
    public AylaShare shareWithEmail(String email, String roleName, String shareName, String startDateAt,
                                    String endDateAt) {
        return new AylaShare(null, mRecord.dsn, null, email, roleName, shareName, startDateAt, endDateAt);
    }
}
