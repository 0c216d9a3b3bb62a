package com.zenlavan.chiyun.nest.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.nest.networksetting.airkiss.NetworkActivity;

/**
 * First step of binding a device by its id: the device must already be connected to the cloud.
 * Next opens BindDeviceFromOnboardingActivity, whose change-network button comes back here.
 */
public class CheckConfigModeActivity extends NetworkActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_config_mode);
        getSupportActionBar().setTitle(getString(R.string.onb_title_check_config_mode));
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            startActivity(new Intent(this, BindDeviceFromOnboardingActivity.class));
            finish();
        }
    }
}
