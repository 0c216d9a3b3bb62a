/*
 * Collects the password for the Wi-Fi the phone is on now and passes SSID and password to the next
 * setup screen. enter() stores the soft-AP flag in the intent, and onCreate reads it once into
 * mSoftAp. onResume refreshes the shown SSID each time the screen returns. The Next button checks
 * the connection again before choosing the next activity from that flag.
 */
package com.zenlavan.chiyun.nest.networksetting.airkiss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.nest.networksetting.softap.APConnectWifiStep3Activity;
import com.zenlavan.chiyun.util.LogUtil;

/**
 * Second step of adding a device: the Wi-Fi the device should join is the one the phone is on.
 * Shows its SSID and asks for its password. The AirKiss flow goes on to ConfiguringStep3Activity,
 * the soft-AP flow (KEY_SOFT_AP) to APConnectWifiStep3Activity.
 */
public class SelectWifiStep2Activity extends NetworkActivity implements View.OnClickListener {

    public static final String KEY_SOFT_AP = "soft_ap";

    private TextView mSsidTv;
    private EditText mPasswordEt;
    private boolean mSoftAp;

    /**
     * Same as enter(context, false), which opens the AirKiss flow.
     */
    public static void enter(Context context) {
        enter(context, false);
    }

    public static void enter(Context context, boolean softAp) {
        Intent intent = new Intent(context, SelectWifiStep2Activity.class);
        intent.putExtra(KEY_SOFT_AP, softAp);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wifi_step2);
        getSupportActionBar().setTitle(getString(R.string.onb_title_select_wifi));
        // Defaults to false when the extra is absent, so an intent not built by enter() leads to
        // the AirKiss flow.
        mSoftAp = getIntent().getBooleanExtra(KEY_SOFT_AP, false);
        mSsidTv = findViewById(R.id.tv_wifi_ssid);
        mPasswordEt = findViewById(R.id.et_wifi_password);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user may have changed the phone's Wi-Fi in the meantime.
        if (isWifiConnected()) {
            mSsidTv.setText(getWifiSSID(this));
        } else {
            mSsidTv.setText(R.string.onb_wifi_not_connected);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                if (!isWifiConnected()) {
                    Toast.makeText(getContext(), R.string.onb_toast_connect_phone_to_wifi, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Read again rather than taken from mSsidTv, which may hold the "not connected"
                // text and is updated only in onResume.
                String ssid = getWifiSSID(this);
                // An empty password is passed on as is; nothing here checks it.
                String password = mPasswordEt.getText().toString();
                LogUtil.d("selected wifi " + ssid + ", soft ap " + mSoftAp);
                if (mSoftAp) {
                    APConnectWifiStep3Activity.enter(this, ssid, password);
                } else {
                    ConfiguringStep3Activity.enter(this, ssid, password);
                }
                break;
        }
    }
}
