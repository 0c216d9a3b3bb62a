/*
 * Base activity for onboarding screens. Each instance registers a receiver for a private exit
 * action in onCreate and removes it in onDestroy. exitOnboarding broadcasts that action, so every
 * screen still registered finishes, including the sender. It also reads Wi-Fi state for
 * subclasses: whether Wi-Fi is connected and which SSID it reports, with quote handling that
 * differs by API level.
 */
package com.zenlavan.chiyun.nest.networksetting.airkiss;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.zenlavan.chiyun.nest.BaseActivity;
import com.zenlavan.chiyun.util.LogUtil;

public class NetworkActivity extends BaseActivity {

    /**
     * Action string shared by the broadcast sender and all registered receivers.
     */
    private static final String ACTION = "com.zenlavan.chiyun.nest.onboading.EXIT";

    private Context mContext;

    private static final String UNKONWN_SSID = "#unknown id#";

    /**
     * Returns null until onCreate has run.
     */
    public Context getContext() {
        return mContext;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    protected static final int STEP_TOTAL = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(ACTION);
        // Must stay paired with the unregisterReceiver in onDestroy; unregistering a receiver that
        // was never registered throws.
        registerReceiver(mReceiver, filter);
        mContext = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The sending screen is registered too, so it also finishes.
     */
    public void exitOnboarding() {
        Intent intent = new Intent(ACTION);
        sendBroadcast(intent);
    }
    /**
     * Returns false when there is no connectivity service, no Wi-Fi network info, or the Wi-Fi
     * network is not connected.
     */
    public boolean isWifiConnected(){
        ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan == null) {
            return false;
        }
        NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean isConnected = netInfo != null && netInfo.isConnected();
        LogUtil.d(" wifi state : " + netInfo + " / " + isConnected);
        return isConnected;

    }
    public WifiInfo getConnectedWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }

        return wifiManager.getConnectionInfo();
    }

    /**
     * Quotes are stripped only from API 17 on; below that the reported value is returned
     * unchanged.
     */
    public String getSSID(WifiInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return removeDoubleQuotes(info.getSSID());
        }
        return info.getSSID();
    }

    /**
     * Turns "\"Home\"" into "Home". A single '"' has a length of 1 and is returned unchanged, as
     * is an empty string.
     */
    public String removeDoubleQuotes(String string) {
        int length = string.length();
        if (length > 1 && string.charAt(0) == '"' && string.charAt(length - 1) == '"') {
            return string.substring(1, length - 1);
        }
        return string;
    }


    public String getWifiSSID(Activity activity) {
        // On API 27 the name is read from the active network's extra info. When there is no
        // connected network or it reports no name, UNKONWN_SSID is returned, and that will not
        // match a chosen SSID.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            NetworkInfo networkInfo = ((ConnectivityManager) (activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getExtraInfo()!=null){
                    return networkInfo.getExtraInfo().replace("\"","");
                }
            }
            return UNKONWN_SSID;
        }
        // Outside API 27 the name comes from WifiManager. From KitKat on, every double quote is
        // removed, so "\"Home\"" becomes "Home".
        WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return wm.getConnectionInfo().getSSID();
        } else {
            return wm.getConnectionInfo().getSSID().replace("\"","");
        }

    }
}
