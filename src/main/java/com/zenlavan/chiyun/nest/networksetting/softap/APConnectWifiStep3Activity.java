/*
 * Second soft-AP step: it keeps the home Wi-Fi SSID and password from its intent and lets the user
 * open the system Wi-Fi settings to join the device's access point. On every resume it checks
 * whether the current Wi-Fi name begins with a fixed prefix; if so, it launches step 4 with the
 * credentials and that SSID. It stays in the back stack until step 4 broadcasts ACTION_FINISH,
 * which its receiver answers by finishing.
 */
package com.zenlavan.chiyun.nest.networksetting.softap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.nest.networksetting.airkiss.NetworkActivity;

public class APConnectWifiStep3Activity extends NetworkActivity implements View.OnClickListener {
    public static final String KEY_SSID = "ssid";
    public static final String KEY_PASSWORD = "password";
    /**
     * Step 4 broadcasts this action when the user leaves it, closing this screen as well.
     */
    public static final String ACTION_FINISH = "com.zenlavan.chiyun.nest.onboading.APConnectWifiStep3Activity.finish";

    private TextView mNextTv;
    private String ssid;
    private String password;
    private String uSmartSSID;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };


    public static void enter(Context context, String ssid, String password) {
        Intent intent = new Intent(context, APConnectWifiStep3Activity.class);
        intent.putExtra(KEY_SSID, ssid);
        intent.putExtra(KEY_PASSWORD, password);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_select_wifi_step3);
        getSupportActionBar().setTitle(getString(R.string.title_ap_connect_wifi));
        ssid = getIntent().getStringExtra(KEY_SSID);
        password = getIntent().getStringExtra(KEY_PASSWORD);
        mNextTv = findViewById(R.id.tv_ap_go_to_wifi_setting);
        mNextTv.setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter(ACTION_FINISH);
        // The receiver is registered here and unregistered in onDestroy, so it only lives as long
        // as the activity.
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String wifiSSID = getWifiSSID(this);
        // This runs on every resume, so returning from Wi-Fi settings while joined to a matching
        // network opens step 4 without another tap.
        if (!TextUtils.isEmpty(wifiSSID) &&
                wifiSSID.startsWith("Sunfly")) {
            uSmartSSID = wifiSSID;
            APConfiguringStep4Activity.enter(this, ssid, password, uSmartSSID);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ap_go_to_wifi_setting:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
        }
    }
}
