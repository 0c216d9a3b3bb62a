/*
 * Runs the first onboarding screen: it loops a device animation and offers two ways on. The Next
 * button opens SelectWifiStep2Activity, and the menu item opens APAddDeviceStep1Activity. The
 * animation is started in onCreate and stopped in onDestroy. Both calls check isRunning first, so
 * calling either one twice does nothing extra.
 */
package com.zenlavan.chiyun.nest.networksetting.airkiss;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.nest.networksetting.softap.APAddDeviceStep1Activity;

public class AddDeviceStep1Activity extends NetworkActivity implements View.OnClickListener{

    private TextView nextBtn;
    private ImageView mDeviceShowIv;
    private AnimationDrawable mAnimationDrawable;

    /**
     * Static launcher that starts this screen from any context with an explicit intent, so callers
     * need no extras.
     */
    public static void enter(Context context) {
        Intent intent = new Intent(context, AddDeviceStep1Activity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step1);
        getSupportActionBar().setTitle(getString(R.string.title_add_device));
        mDeviceShowIv = findViewById(R.id.iv_device_show);
        nextBtn = findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(this);
        // The cast only works while R.drawable.device_show is a frame animation. The drawable
        // becomes the ImageView background, so its frames play behind any image content.
        mAnimationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.device_show);
        mDeviceShowIv.setBackgroundDrawable(mAnimationDrawable);
        mDeviceShowIv.setBackgroundDrawable(mAnimationDrawable);
        startAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the inflated menu. Its action_soft_ap_mode item is handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.soft_ap_mode, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_soft_ap_mode:
                APAddDeviceStep1Activity.enter(this);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the frame loop when the screen is torn down, so no further frames are requested.
        stopAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                SelectWifiStep2Activity.enter(this);
                break;

        }
    }

    /**
     * The null check covers a call made before onCreate has assigned the drawable.
     */
    protected void startAnimation(){
        if(mAnimationDrawable != null && !mAnimationDrawable.isRunning()){
            mAnimationDrawable.start();
        }
    }

    protected void stopAnimation() {
        if(mAnimationDrawable != null && mAnimationDrawable.isRunning()) {
            mAnimationDrawable.stop();
        }
    }
}
