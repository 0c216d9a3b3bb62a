package com.zenlavan.chiyun.nest.networksetting.softap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.nest.networksetting.airkiss.NetworkActivity;
import com.zenlavan.chiyun.nest.networksetting.airkiss.SelectWifiStep2Activity;

/**
 * First screen of the soft-AP add-device flow: tells the user to put the device in AP mode. Next
 * asks for the home Wi-Fi the device should join.
 */
public class APAddDeviceStep1Activity extends NetworkActivity implements View.OnClickListener {

    public static void enter(Context context) {
        Intent intent = new Intent(context, APAddDeviceStep1Activity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_add_device_step1);
        getSupportActionBar().setTitle(getString(R.string.label_soft_ap_mode));
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                SelectWifiStep2Activity.enter(this, true);
                break;
        }
    }
}
