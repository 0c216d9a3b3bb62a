/*
 * Provisions a device onto the chosen Wi-Fi, then binds it, while a timed progress ring is shown.
 * onCreate reads the SSID and password extras and sets a 90-second timeout on sunAirkiss. start()
 * checks the Wi-Fi, records the start time, posts timeTask to redraw progress every 100 ms and
 * launches provisioning. On success the returned dsn and token are bound after 3 s, with bind
 * retries until about 84 s have passed. Success opens a dialog. Every end path calls stop(), which
 * cancels the timer, clears the configuring guard and refreshes the layouts from the two state
 * enums.
 */
package com.zenlavan.chiyun.nest.networksetting.airkiss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.AppParameters;
import com.zenlavan.chiyun.nest.SetNickNameActivity;
import com.zenlavan.chiyun.nest.networksetting.view.ConfiguringStepView;
import com.zenlavan.chiyun.net.MsgHelper;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.widget.RoundProgress;
import com.sunseaiot.larkairkiss.SunAirKiss;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConfiguringStep3Activity extends NetworkActivity implements View.OnClickListener {

    /**
     * Provisioning phase. SETTING and SET_SUCCESS show the progress layout; SET_FAIL swaps it for
     * the failure layout.
     */
    private enum SetupNetWorkState{
        SETTING,
        SET_SUCCESS,
        SET_FAIL
    }

    /**
     * Binding phase. Only BING_FAIL makes the bind "try again" text visible.
     */
    private enum BindState{
        BINGING,
        BING_SUCCESS,
        BING_FAIL,
        ALREADY_BIND
    }

    public static final String KEY_SSID = "ssid";

    public static final String KEY_PASSWORD = "password";

    private Handler mHandler = new Handler();

    /**
     * 60,000 + 30,000 = 90,000 ms. It is used as the library timeout, as the progress maximum and
     * as the window for bind retries.
     */
    private static final int TOTAL_TIME = 1000 * 60 + 1000 * 30;

    private String ssid;

    private String password;

    /**
     * Set by stop() and read by timeTask, which stops reposting itself once it is true.
     */
    private AtomicBoolean stop = new AtomicBoolean(false);

    /**
     * elapsedRealtime when the current attempt began. Progress and the retry window are both
     * measured from it.
     */
    private long start;

    /**
     * Guards against a second start() while provisioning runs. Only stop() clears it.
     */
    private boolean configuring;


    private String mDsn;
    private String mRegToken;

    private static final String TAG = "ConfiguringActivity";
    private SunAirKiss sunAirkiss;

    private RoundProgress mProgress;
    private TextView mProgressTv;
    private TextView mConfiguringTryAgainTv;
    private RelativeLayout mConfiguringLy;
    private LinearLayout mFailLy;
    private ConfiguringStepView mConfiguringStepView;
    private SetupNetWorkState mSetupNetWorkState = SetupNetWorkState.SETTING;
    private BindState mBindState = BindState.BINGING;


    private Dialog mBindDeviceSuccessDialog;

    private Dialog mDeviceAlreadyBindDialog;

    public static void enter(Context context, String ssid, String password) {
        Intent intent = new Intent(context, ConfiguringStep3Activity.class);
        intent.putExtra(KEY_SSID, ssid);
        intent.putExtra(KEY_PASSWORD, password);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuring_step3);
        getSupportActionBar().setTitle("");
        ssid = getIntent().getStringExtra(KEY_SSID);
        password = getIntent().getStringExtra(KEY_PASSWORD);
        // The views must exist before updateView touches them.
        initView();
        updateView();
        sunAirkiss = new SunAirKiss();
        sunAirkiss.setRegion(AppParameters.getRegionCode()); //设置用户选择的国家代码
        sunAirkiss.setTimeout(TOTAL_TIME); //设置超时时间90000ms
        // exitOnboarding only sends a broadcast, so onCreate still goes on to start() below.
        initAylaRegistration(); //检查设备管理器是否可用，不可用则退出配网
        start(); //开始添加设备
    }

    private void initView() {
        mProgress = findViewById(R.id.rp_configure);
        mProgress.setProgressMax(TOTAL_TIME);
        mProgressTv = findViewById(R.id.tv_progress);
        mConfiguringTryAgainTv = findViewById(R.id.tv_bind_device_try_again);
        mConfiguringLy = findViewById(R.id.rl_configuring);
        mFailLy = findViewById(R.id.ly_configure_failed);
        mConfiguringStepView = findViewById(R.id.configuring_step_view);
        mConfiguringStepView.setState(ConfiguringStepView.State.READY);
        findViewById(R.id.btn_try_again).setOnClickListener(this);
        mConfiguringTryAgainTv.setOnClickListener(this);
    }

    /**
     * Ends the whole onboarding flow when the shared core or its device manager is missing.
     */
    private void initAylaRegistration() {
        AMAPCore core = AMAPCore.sharedInstance();
        if (core == null) {
            exitOnboarding();
            return;
        }

        if (core.getDeviceManager() == null) {
            exitOnboarding();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stop();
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


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_try_again:
                start();
                break;
            case R.id.tv_bind_device_try_again:
                // Rebinds without provisioning again, using the dsn and token kept from the
                // earlier success. Resetting start restarts both the progress ring and the
                // 84-second retry window from zero.
                start = SystemClock.elapsedRealtime();
                stop.set(false);
                mHandler.post(timeTask);
                bindDevice(true);
                break;
        }
    }

    /**
     * Maps the two state enums to layout visibility. Only the SETTING state also redraws the
     * progress.
     */
    private void updateView() {

        switch (mSetupNetWorkState) {
            case SETTING:
                mConfiguringLy.setVisibility(View.VISIBLE);
                mFailLy.setVisibility(View.GONE);
                updateProgress();
                break;
            case SET_SUCCESS:
                mConfiguringLy.setVisibility(View.VISIBLE);
                mFailLy.setVisibility(View.GONE);
                break;
            case SET_FAIL:
                mConfiguringLy.setVisibility(View.GONE);
                mFailLy.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        switch (mBindState) {
            case BINGING:
                mConfiguringTryAgainTv.setVisibility(View.INVISIBLE);
                break;
            case BING_SUCCESS:
                mConfiguringTryAgainTv.setVisibility(View.INVISIBLE);
                break;
            case BING_FAIL:
                mConfiguringTryAgainTv.setVisibility(View.VISIBLE);
                break;
            case ALREADY_BIND:
                mConfiguringTryAgainTv.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void updateProgress() {
        // Milliseconds since start. The ring's maximum is also TOTAL_TIME, so the ring fills
        // exactly at 90 s.
        int time = (int)(SystemClock.elapsedRealtime() - start);
        mProgress.setProgress(time);
        // Integer percent: 45,000 ms gives 45,000 * 100 / 90,000 = 50, shown as "50%". At 120,000
        // ms the result is 133, and the clamp below turns it into 100.
        long progress = time * 100 / TOTAL_TIME;
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        mProgressTv.setText(progress + "%");
    }

    /**
     * Redraws the progress every 100 ms. It stops reposting once the stop flag is set or 90 s have
     * passed, whichever comes first.
     */
    private Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (!stop.get() && SystemClock.elapsedRealtime() - start < TOTAL_TIME) {
                mHandler.postDelayed(this, 100);
            }
        }
    };

    private void start() {

        // Uses the same lock as stop(), so starting and stopping cannot interleave.
        synchronized (this) {
            // The Wi-Fi check comes before any state change, so a failed check leaves the screen
            // as it was.
            if (!checkWifiConnection()) {
                return;
            }

            if (configuring) {
                return;
            }
            start = SystemClock.elapsedRealtime();
            configuring = true;
            stop.set(false);
            mHandler.post(timeTask);
            mSetupNetWorkState = SetupNetWorkState.SETTING;
            mConfiguringStepView.setState(ConfiguringStepView.State.STEP_1_WORKING);
            updateView();

            // The success callback stores dsn and regToken for binding. The failure callback marks
            // SET_FAIL, and stop()'s updateView then shows the failure layout.
            sunAirkiss.start(this, ssid, password,"sunfly", new SunAirKiss.Callback() {
                @Override
                public void SunAirkissSuccess(String dsn, String regToken) {
                    LogUtil.d("SunAirkissSuccess : dsn = " + dsn + " token = " + regToken);
                    mSetupNetWorkState = SetupNetWorkState.SET_SUCCESS;
                    mDsn = dsn;
                    mRegToken = regToken;
                    bindDeviceDelay(true, 3000); //3秒后发起绑定设备请求
                }

                @Override
                public void SunAirkissFailed(SunAirKiss.SunResultCode code, String message) {
                    mSetupNetWorkState = SetupNetWorkState.SET_FAIL;
                    mConfiguringStepView.setState(ConfiguringStepView.State.STEP_1_FAIL);
                    stop();
                }
            });

        }
    }

    /**
     * The Runnable is skipped if the activity has been destroyed during the delay, so no bind runs
     * for a closed screen.
     */
    private void bindDeviceDelay(final boolean autoRetry, int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    bindDevice(autoRetry);
                }
            }
        }, delay);
    }

    private void bindDevice(final boolean autoRetry) {
        Log.e("111", "------------Bind Device");
        mBindState = BindState.BINGING;
        mConfiguringStepView.setState(ConfiguringStepView.State.STEP_2_WORKING);
        updateView();

        // Binds using the dsn and registration token that provisioning returned.
        MsgHelper.getInstance().getGenerator().bind(null, mDsn, mRegToken, true, new Response.Listener<AylaDevice>() {
            @Override
            public void onResponse(AylaDevice device) {
                mBindState = BindState.BING_SUCCESS;
                mConfiguringStepView.setState(ConfiguringStepView.State.STEP_3_WORKING);
                stop();
                // No dialog once the screen is gone: its window can no longer be shown.
                if (!isDestroyed()) {
                    showBindDeviceSuccessDialog();
                }
                // Forces a full ring and 100% even if time remains, because stop() has already
                // halted timeTask.
                mProgress.setProgress(TOTAL_TIME);
                mProgressTv.setText("100%");
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                LogUtil.e(error.getMessage());
                // Retries every 3 s while elapsed time is under 90,000 − 6,000 = 84,000 ms. A
                // failure at 80 s retries at 83 s; a failure at 85 s ends in BING_FAIL. With
                // autoRetry false it fails straight away.
                if (autoRetry && SystemClock.elapsedRealtime() - start < TOTAL_TIME - 6000){
                    bindDeviceDelay(autoRetry, 3000);
                }else {
                    mBindState = BindState.BING_FAIL;
                    mConfiguringStepView.setState(ConfiguringStepView.State.STEP_2_FAIL);
                    updateView();
                    stop();
                    LogUtil.d("绑定设备： : onErrorResponse code = " + error);
                }
            }
        });
    }

    /**
     * Built once and reused, and it cannot be cancelled, so the user must pick a button. Both
     * buttons end onboarding through the exit broadcast. OK first opens SetNickNameActivity with
     * type 2 and the dsn as device id.
     */
    private void showBindDeviceSuccessDialog() {
        if (mBindDeviceSuccessDialog == null) {
            mBindDeviceSuccessDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_title_bind_success))
                    .setMessage(getString(R.string.dialog_content_bind_success_message, mDsn))
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            exitOnboarding();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent i = new Intent(getContext(), SetNickNameActivity.class);
                            i.putExtra("set_nickname_type", 2);
                            i.putExtra("device_id", mDsn);
                            startActivity(i);
                            exitOnboarding();
                        }
                    }).create();
        }
        // The isShowing check keeps a repeated success from showing the dialog twice.
        if (!mBindDeviceSuccessDialog.isShowing()) {
            mBindDeviceSuccessDialog.show();
        }
    }

    /**
     * Called from onDestroy, provisioning failure and bind success or final failure. Clearing
     * configuring here is what lets start() run again.
     */
    private void stop() {

        synchronized (this) {
            mHandler.removeCallbacks(timeTask);
            configuring = false;
            stop.set(true);
            sunAirkiss.stop();
            updateView();
        }

    }

    /**
     * Returns false when Wi-Fi is off, or when the connected SSID differs from the chosen one. An
     * empty chosen SSID skips the name comparison.
     */
    private boolean checkWifiConnection() {
        if (!isWifiConnected()) {
            Toast.makeText(getContext(), R.string.no_connectivity, Toast.LENGTH_SHORT).show();
            return false;
        }

        String connectedSsid = getWifiSSID(this);
        if (!TextUtils.isEmpty(ssid) && !ssid.equals(connectedSsid)) {
            Toast.makeText(getContext(), R.string.toast_wifi_ssid_changno_connectivity, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
