package com.zenlavan.chiyun.nest;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.zenlavan.chiyun.util.LogUtil;

/**
 * Keeps the phone's internet status while it runs (AppApplication starts it with the first
 * activity and stops it after the last). The status follows the connectivity state: ACCESS while
 * the active network is connected, NO_ACCESS otherwise, and CHECKING while the service is not
 * running, so nothing is known.
 */
public class InternetAccessCheckerService extends Service {

    public enum INTERNET_STATUS {CHECKING, ACCESS, NO_ACCESS}

    private static INTERNET_STATUS sStatus = INTERNET_STATUS.CHECKING;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectivity();
        }
    };

    public static INTERNET_STATUS isInternetConnectionAvailable() {
        return sStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkConnectivity();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkConnectivity();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mConnectivityReceiver);
        sStatus = INTERNET_STATUS.CHECKING;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkConnectivity() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        sStatus = info != null && info.isConnected() ? INTERNET_STATUS.ACCESS : INTERNET_STATUS.NO_ACCESS;
        LogUtil.d("internet status: " + sStatus);
    }
}
