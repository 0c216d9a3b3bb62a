/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): soft-AP Wi-Fi setup. The phone joins the
 * device's own access point by SSID, hands the device the home Wi-Fi and a setup token, goes
 * back to its network, and confirms the device reached the cloud with that token.
 */
package com.aylanetworks.aylasdk.setup;

import android.content.Context;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AylaSetup {
    public interface DeviceWifiStateChangeListener {
        void wifiStateChanged(String currentState);
    }

    private final List<DeviceWifiStateChangeListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * DSN of the device whose access point the phone is on, or null.
     */
    private volatile String mConnectedDsn;

    /**
     * In this stub context is ignored, while the SDK's AylaSetup uses it to switch the phone's
     * Wi-Fi.
     */
    public AylaSetup(Context context, AylaSessionManager sessionManager) throws AylaError {
        if (sessionManager == null) {
            throw new AylaError("Setup needs a signed-in session");
        }
    }

    public void addListener(DeviceWifiStateChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(DeviceWifiStateChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * timeoutInSeconds is ignored in this stub and the phone's Wi-Fi is left as it is, unlike the
     * SDK, which joins the device's access point within that time.
     */
    public void connectToNewDevice(final String deviceSsid, int timeoutInSeconds,
                                   Response.Listener<AylaSetupDevice> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaSetupDevice>() {
            @Override
            public AylaSetupDevice run() throws AylaError {
                AylaSetupDevice device = AylaCloudStandIn.softApDevice(deviceSsid);
                mConnectedDsn = device.getDsn();
                return device;
            }
        });
    }

    /**
     * region, latitude, longitude and timeoutInSeconds are ignored in this stub, while the SDK
     * uses the timeout to bound its wait.
     */
    public void connectDeviceToService(final String ssid, final String password, final String setupToken,
                                       String region, Double latitude, Double longitude, int timeoutInSeconds,
                                       Response.Listener<AylaWifiStatus> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaWifiStatus>() {
            @Override
            public AylaWifiStatus run() throws AylaError {
                if (mConnectedDsn == null) {
                    throw new AylaError("Not connected to a device");
                }
                try {
                    AylaCloudStandIn.joinWifi(mConnectedDsn, ssid, password, setupToken);
                } catch (AylaError error) {
                    notifyState("error");
                    throw error;
                }
                notifyState("connected");
                return new AylaWifiStatus();
            }
        });
    }

    private void notifyState(String state) {
        for (DeviceWifiStateChangeListener listener : mListeners) {
            listener.wifiStateChanged(state);
        }
    }

    public void reconnectToOriginalNetwork(int timeoutInSeconds, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                           ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() {
                mConnectedDsn = null;
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }

    public void confirmDeviceConnected(int timeoutInSeconds, final String dsn, final String setupToken,
                                       Response.Listener<AylaSetupDevice> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaSetupDevice>() {
            @Override
            public AylaSetupDevice run() throws AylaError {
                return AylaCloudStandIn.confirmConnected(dsn, setupToken);
            }
        });
    }

    public void exitSetup(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaCloudStandIn.answer(listener, errorListener, new AylaCloudStandIn.Call<AylaAPIRequest.EmptyResponse>() {
            @Override
            public AylaAPIRequest.EmptyResponse run() {
                mConnectedDsn = null;
                return new AylaAPIRequest.EmptyResponse();
            }
        });
    }
}
