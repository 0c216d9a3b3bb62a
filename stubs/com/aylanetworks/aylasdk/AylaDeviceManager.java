/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the session's device list: owned devices
 * plus devices received through shares. fetchDevices compares the list with the cloud and tells
 * the listeners what was added and removed.
 */
package com.aylanetworks.aylasdk;

import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.setup.AylaRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device list is read from AylaCloudStandIn inside the app process, both in start and in
 * fetchDevices, unlike the Ayla SDK, whose device manager fetches the list from the Ayla cloud
 * service over the network.
 */
public class AylaDeviceManager {
    public enum DeviceManagerState {
        Uninitialized,
        Ready
    }

    public interface DeviceManagerListener {
        void deviceManagerInitComplete(Map<String, AylaError> deviceFailures);

        void deviceManagerInitFailure(AylaError error, DeviceManagerState failedState);

        void deviceManagerStateChanged(DeviceManagerState oldState, DeviceManagerState newState);

        void deviceManagerError(AylaError error);

        void deviceListChanged(ListChange change);
    }

    private final AylaSessionManager mSession;
    private final String[] mSortingDescriptors;
    private final Map<String, AylaDevice> mDevices = new LinkedHashMap<>();
    private final List<DeviceManagerListener> mListeners = new CopyOnWriteArrayList<>();
    private final AylaRegistration mRegistration;
    private volatile DeviceManagerState mState = DeviceManagerState.Uninitialized;

    AylaDeviceManager(AylaSessionManager session, String[] sortingDescriptors) {
        mSession = session;
        mSortingDescriptors = sortingDescriptors;
        mRegistration = new AylaRegistration(session);
    }

    /**
     * Loads the account's devices and becomes Ready; listeners hear it on the main looper.
     */
    void start() {
        synchronized (this) {
            for (String dsn : AylaCloudStandIn.dsnsFor(mSession.mAccountKey)) {
                mDevices.put(dsn, new AylaDevice(mSession, AylaCloudStandIn.record(dsn)));
            }
        }
        setState(DeviceManagerState.Ready);
        AylaCloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerListener listener : mListeners) {
                    listener.deviceManagerInitComplete(new HashMap<String, AylaError>());
                }
            }
        });
    }

    void shutDown() {
        synchronized (this) {
            mDevices.clear();
        }
        setState(DeviceManagerState.Uninitialized);
    }

    private void setState(final DeviceManagerState newState) {
        final DeviceManagerState oldState = mState;
        mState = newState;
        AylaCloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerListener listener : mListeners) {
                    listener.deviceManagerStateChanged(oldState, newState);
                }
            }
        });
    }

    public void addListener(DeviceManagerListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(DeviceManagerListener listener) {
        mListeners.remove(listener);
    }

    public DeviceManagerState getState() {
        return mState;
    }

    public AylaRegistration getAylaRegistration() {
        return mRegistration;
    }

    /**
     * The devices sorted by the session's sorting descriptors ("connectedAt", "dsn").
     */
    public synchronized List<AylaDevice> getDevices() {
        List<AylaDevice> devices = new ArrayList<>(mDevices.values());
        if (mSortingDescriptors != null) {
            Collections.sort(devices, new Comparator<AylaDevice>() {
                @Override
                public int compare(AylaDevice a, AylaDevice b) {
                    for (String key : mSortingDescriptors) {
                        int result = 0;
                        if ("connectedAt".equals(key)) {
                            result = AylaCloudStandIn.connectedAt(a.getDsn()).compareTo(AylaCloudStandIn.connectedAt(b.getDsn()));
                        } else if ("dsn".equals(key)) {
                            result = a.getDsn().compareTo(b.getDsn());
                        }
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                }
            });
        }
        return devices;
    }

    public synchronized AylaDevice deviceWithDSN(String dsn) {
        return mDevices.get(dsn);
    }

    /**
     * Compares the list with the cloud. When devices came or went, the listeners get a ListChange,
     * and each removed device's own listeners get it too.
     */
    public void fetchDevices() {
        AylaCloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (mState != DeviceManagerState.Ready) {
                    return;
                }
                List<String> dsns = AylaCloudStandIn.dsnsFor(mSession.mAccountKey);
                List<AylaDevice> added = new ArrayList<>();
                List<AylaDevice> removed = new ArrayList<>();
                Set<String> removedIds = new HashSet<>();
                synchronized (AylaDeviceManager.this) {
                    for (String dsn : new ArrayList<>(mDevices.keySet())) {
                        if (!dsns.contains(dsn)) {
                            removed.add(mDevices.remove(dsn));
                            removedIds.add(dsn);
                        }
                    }
                    for (String dsn : dsns) {
                        if (!mDevices.containsKey(dsn)) {
                            AylaDevice device = new AylaDevice(mSession, AylaCloudStandIn.record(dsn));
                            mDevices.put(dsn, device);
                            added.add(device);
                        }
                    }
                }
                if (added.isEmpty() && removedIds.isEmpty()) {
                    return;
                }
                ListChange change = new ListChange(added, removedIds);
                for (AylaDevice device : removed) {
                    device.notifyDeviceChanged(change);
                }
                for (DeviceManagerListener listener : mListeners) {
                    listener.deviceListChanged(change);
                }
            }
        });
    }
}
