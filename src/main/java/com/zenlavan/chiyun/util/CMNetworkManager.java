package com.zenlavan.chiyun.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's traffic on the Wi-Fi network during device setup. A device's own AP has no
 * internet, so without this the system may send the app's requests over mobile data instead.
 * Every network brought up is released by deBringupAllNetWork.
 */
public class CMNetworkManager {

    private static CMNetworkManager sInstance;

    private final Context mContext;

    private final ConnectivityManager mConnectivityManager;

    private final List<ConnectivityManager.NetworkCallback> mCallbacks = new ArrayList<>();

    private CMNetworkManager(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * One manager per application, so the activity that releases the networks reaches the
     * requests made before.
     */
    public static synchronized CMNetworkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new CMNetworkManager(appContext);
        }
        return sInstance;
    }

    /**
     * Asks for a Wi-Fi network, with or without internet, and binds the process to it once it is
     * available.
     */
    public synchronized void bringupWifiNetWork() {
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                LogUtil.d("wifi network available: " + network);
                bindProcessToNetwork(network);
            }

            @Override
            public void onLost(Network network) {
                LogUtil.d("wifi network lost: " + network);
            }
        };
        mCallbacks.add(callback);
        mConnectivityManager.requestNetwork(request, callback);
    }

    /**
     * Releases every network request and lets the system pick the process's network again.
     */
    public synchronized void deBringupAllNetWork() {
        for (ConnectivityManager.NetworkCallback callback : mCallbacks) {
            mConnectivityManager.unregisterNetworkCallback(callback);
        }
        mCallbacks.clear();
        bindProcessToNetwork(null);
    }

    @SuppressWarnings("deprecation")
    private void bindProcessToNetwork(Network network) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mConnectivityManager.bindProcessToNetwork(network);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }
}
