/*
 * Runs the final stage of soft-AP onboarding: once the phone is on the device's access point, it
 * connects an AylaSetup to the device and sends it the home Wi-Fi credentials with a random setup
 * token. It then reconnects the phone to its original network and binds the device to the account,
 * retrying the bind until 6 seconds before the 90-second deadline. A main-thread Handler re-posts
 * timeTask to draw a progress ring from the time elapsed since `start`. The `configuring` field
 * and the `stop` flag, changed together inside synchronized blocks in start() and stop(), end that
 * loop. updateView reads the two state enums to pick the configuring or failure layout and whether
 * the bind retry link shows, and failure paths end in exitSetup.
 */
package com.zenlavan.chiyun.nest.networksetting.softap;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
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
import com.aylanetworks.agilelink.framework.Logger;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaRegistration;
import com.aylanetworks.aylasdk.setup.AylaSetup;
import com.aylanetworks.aylasdk.setup.AylaSetupDevice;
import com.aylanetworks.aylasdk.setup.AylaWifiStatus;
import com.aylanetworks.aylasdk.util.ObjectUtils;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.AppParameters;
import com.zenlavan.chiyun.nest.SetNickNameActivity;
import com.zenlavan.chiyun.nest.networksetting.airkiss.NetworkActivity;
import com.zenlavan.chiyun.nest.networksetting.view.ConfiguringStepView;
import com.zenlavan.chiyun.net.MsgHelper;
import com.zenlavan.chiyun.util.CMNetworkManager;
import com.zenlavan.chiyun.util.ErrorUtils;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.widget.RoundProgress;

import java.util.concurrent.atomic.AtomicBoolean;

public class APConfiguringStep4Activity extends NetworkActivity implements View.OnClickListener, AylaSetup.DeviceWifiStateChangeListener {
    /**
     * Intent extra keys written by enter() and read back by getData().
     */
    public static final String KEY_SSID = "mSSID";
    public static final String KEY_PASSWORD = "mPassWord";
    public static final String KEY_SUNFLY_SSID = "sunfly_ssid";

    /**
     * Request code passed with the location permission request made in requestScanPermissions().
     */
    private static final int REQUEST_LOCATION = 2;
    private static final String TAG = "APConfiguringStep4Activity";
    /**
     * Device serial taken from the device found by connectToNewDevice; it is used for binding, the
     * bind retry link, the success dialog and the nickname screen.
     */
    private String mDsn;
    /**
     * True while a run is in progress; start() does not begin a second run while it is set, and
     * stop() clears it.
     */
    private boolean configuring;
    private RoundProgress mProgress;
    /**
     * 90,000 ms: the progress ring maximum and the point at which timeTask calls exitSetup;
     * automatic bind retries stop at 84,000 ms.
     */
    private static final int TOTAL_TIME = 90 * 1000;
    /**
     * Elapsed-realtime base for progress and deadline checks; it is reset by start() and by the
     * bind retry link.
     */
    private long start;
    /**
     * Created with the activity on the main thread; it runs timeTask and the 2-second delay before
     * credentials are sent.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by stop() so the next timeTask tick returns without re-posting itself; it is cleared
     * whenever a run or a bind retry begins.
     */
    private AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * Built on the first successful bind and reused afterwards.
     */
    private Dialog mBindDeviceSuccessDialog;
    private TextView mProgressTv;
    private Dialog mDeviceAlreadyBindDialog;
    private LinearLayout mFailLy;
    private RelativeLayout mConfiguringLy;
    private TextView mConfiguringTryAgainTv;
    private ConfiguringStepView mConfiguringStepView;
    private String mSSID;
    private String mPassWord;

    /**
     * A new instance is created on each connectToDeviceAP call; it stays null until then, which is
     * why exitSetup checks for null.
     */
    private AylaSetup _aylaSetup;
    private String mUSmartSSID;
    /**
     * An 8-character random token generated per device connection; the same value is sent to the
     * device and then passed to the bind call.
     */
    private String mSetupToken;

    /**
     * Chooses whether the bind retry link is visible; exitSetup sets ALREADY_BIND so the link
     * stays hidden after setup is abandoned.
     */
    private enum BindState {
        BINGING, BING_SUCCESS, BING_FAIL, ALREADY_BIND
    }

    /**
     * Chooses between the configuring layout and the failure layout in updateView.
     */
    protected enum SetupNetWorkState {
        SETTING, SET_SUCCESS, SET_FAIL
    }

    private SetupNetWorkState mSetupNetWorkState = SetupNetWorkState.SETTING;
    private BindState mBindState = BindState.BINGING;

    /**
     * Called by step 3 with the home network credentials and the SSID of the device AP that the
     * phone has joined.
     */
    public static void enter(Context context, String ssid, String password, String uSmartSsid) {
        Intent intent = new Intent(context, APConfiguringStep4Activity.class);
        intent.putExtra(KEY_SSID, ssid);
        intent.putExtra(KEY_PASSWORD, password);
        intent.putExtra(KEY_SUNFLY_SSID, uSmartSsid);
        context.startActivity(intent);
    }

    private AylaRegistration _aylaRegistration;


    // 1.Connect to the device AP
    // 2.Send connectToService
    // 3.Send bindDec
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_configuring_step4);
        getSupportActionBar().setTitle("");
        // The views must exist before updateView and start() use them, and getData must run before
        // start(), which compares the current Wi-Fi against mUSmartSSID.
        initView();
        getData();
        // If the core or its device manager is missing, exitOnboarding is called, but onCreate
        // still goes on to updateView and start().
        initAylaRegistration();
        updateView();
        start();
    }

    private void getData() {
        mSSID = getIntent().getStringExtra(KEY_SSID);
        mPassWord = getIntent().getStringExtra(KEY_PASSWORD);
        mUSmartSSID = getIntent().getStringExtra(KEY_SUNFLY_SSID);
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

        mProgress.setProgress(0);
        updateProgress();
    }

    /**
     * Fetches the registration object from the shared core's device manager, and calls
     * exitOnboarding if either the core or the manager is null.
     */
    private void initAylaRegistration() {
        AMAPCore amapCore = AMAPCore.sharedInstance();
        if (amapCore == null) {
            exitOnboarding();
            return;
        }
        AylaDeviceManager deviceManager = amapCore.getDeviceManager();
        if (deviceManager == null) {
            exitOnboarding();
            return;
        }
        _aylaRegistration = deviceManager.getAylaRegistration();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // start() sets SET_FAIL without redrawing, so this onResume, which follows onCreate, is
        // what first shows the failure layout.
        updateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer first so that no further tick runs against a destroyed screen, then
        // releases the networks brought up in start().
        stop();
        CMNetworkManager.getInstance(getApplicationContext()).deBringupAllNetWork();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                // Broadcasts ACTION_FINISH so that step 3 also closes, and leaving this screen
                // skips back past it.
                sendBroadcast(new Intent(APConnectWifiStep3Activity.ACTION_FINISH));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        sendBroadcast(new Intent(APConnectWifiStep3Activity.ACTION_FINISH));
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Full retry: it reruns start(), which only proceeds if the phone is back on the
            // device AP.
            case R.id.btn_try_again:
                start();
                break;
            // Bind-only retry: it restarts the clock and the timer and reconnects to the original
            // network without joining the AP again, reusing mDsn and mSetupToken from the last
            // device connection.
            case R.id.tv_bind_device_try_again:
                start = SystemClock.elapsedRealtime();
                stop.set(false);
                mHandler.post(timeTask);
                connectMobileToOriginalNetworkAndConfirmDeviceConnection(mDsn, mSetupToken);
                break;
        }
    }

    private void updateView() {
        LogUtil.d("update view " + mSetupNetWorkState.name());
        LogUtil.d("update view " + mBindState.name());
        // SET_SUCCESS shows the same layout as SETTING but leaves the progress text to timeTask.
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
        }

        // Only BING_FAIL shows the retry link; INVISIBLE keeps the link's layout space.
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

    /**
     * The ring is set to the raw elapsed milliseconds and the text to a percentage; for example,
     * 45,000 ms elapsed gives 45,000 of 90,000 on the ring and 45000*100/90000 = 50%. The
     * percentage is clamped to 0..100.
     */
    private void updateProgress() {
        int time = (int) (SystemClock.elapsedRealtime() - start);
        mProgress.setProgress(time);
        long progressPercent = time * 100 / TOTAL_TIME;
        if (progressPercent < 0) {
            progressPercent = 0;
        }
        if (progressPercent > 100) {
            progressPercent = 100;
        }
        mProgressTv.setText(progressPercent + "%");
    }

    /**
     * Starts the configuration and the progress timer if the phone is on the device AP.
     */
    private void start() {
        CMNetworkManager.getInstance(getApplicationContext()).bringupWifiNetWork();
        LogUtil.d("------ 1");
        // Synchronized with stop() so that `configuring` and the `stop` flag change as a pair.
        synchronized (this) {
            // If the phone is not on the device AP, the method only marks failure and returns; the
            // failure layout appears on the next updateView call.
            if (!checkWifiConnection()) {
                LogUtil.d("------ 2");
                mSetupNetWorkState = SetupNetWorkState.SET_FAIL;
                return;
            } else {
                LogUtil.d("------ 3");
                // While a run is already active, repeated calls do nothing.
                if (!configuring) {
                    start = SystemClock.elapsedRealtime();
                    configuring = true;
                    stop.set(false);
                    mHandler.post(timeTask);
                    mSetupNetWorkState = SetupNetWorkState.SETTING;
                    mConfiguringStepView.setState(ConfiguringStepView.State.STEP_1_WORKING);
                    updateView();
                    LogUtil.d("------ 4");
                    connectToDeviceAP(mUSmartSSID);
                    LogUtil.d("------ 5");
                }
            }
        }
    }

    // Connect to the device AP
    private void connectToDeviceAP(final String apSsid) {
        try {
            // A fresh setup object is created for every attempt; the listener registered here is
            // removed in exitSetup.
            _aylaSetup = new AylaSetup(AMAPCore.sharedInstance().getContext(),
                    AMAPCore.sharedInstance().getSessionManager());
            _aylaSetup.addListener(this);
        } catch (AylaError error) {
            AylaLog.e(TAG, "Failed to create AylaSetup object: " + error);
            Toast.makeText(AMAPCore.sharedInstance().getContext(), error.toString(), Toast.LENGTH_LONG).show();
            exitSetup();
            return;
        }
        // The value 20 is passed as the timeout argument; both success and failure paths continue
        // asynchronously.
        _aylaSetup.connectToNewDevice(apSsid, 20, new Response.Listener<AylaSetupDevice>() {
            @Override
            public void onResponse(AylaSetupDevice device) {
                // check if it has the sunfly feature
                if (!device.hasFeature("sunfly")) {
                    // failed and exit
                    Toast.makeText(getContext(), R.string.retry_setup, Toast.LENGTH_LONG).show();
                    exitSetup();
                    LogUtil.d("connectToDeviceAP fail : feature sunfly not found");
                    return;
                }
                Logger.logDebug(TAG,
                        "rn: set _needsExit");
                mDsn = device.getDsn();
                // A new token is generated each time the phone connects to a device.
                mSetupToken = ObjectUtils.generateRandomToken(8);
                LogUtil.d("connectToDeviceAP success");
                //延时2s
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("延时开始 connectDeviceToService");
                        if (!isDestroyed()) {
                            connectDeviceToService(mSSID, mPassWord, mSetupToken);
                        }
                    }
                }, 2000);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                Toast.makeText(getContext(),
                        ErrorUtils.getUserMessage(getContext(),
                                error, R.string.retry_setup), Toast.LENGTH_LONG).show();
                exitSetup();
                LogUtil.d("connectToDeviceAP fail");
            }
        });
    }

    // Send connectToService
    private void connectDeviceToService(final String ssid, final String password,
                                        final String setupToken) {
        // Sends the home SSID and password to the device, attaching the last known location only
        // when a location provider is enabled, both location permissions are granted and a fix
        // exists; otherwise latitude and longitude go out as null.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // Don't send the location if location services aren't enabled
        // or the location permissions aren't granted.
        Double lat = 0.0, lng = 0.0;
        boolean useLocation = false;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gpsEnabled || networkEnabled) {
            // getBestProvider is asked with enabledOnly false, and getLastKnownLocation may return
            // null; in that case useLocation stays false.
            String provider = locationManager.getBestProvider(criteria, false);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                Location location = locationManager.getLastKnownLocation(provider);

                if (location != null) {
                    lat = location.getLatitude();
                    lng = location.getLongitude();
                    useLocation = true;
                }
            } else {
                // The permission request is fired, but this call does not wait for it and
                // continues without a location.
                requestScanPermissions();
            }
        } else {
            // Warn the user that location services are disabled
            Toast.makeText(this,
                    R.string.warning_location_accuracy, Toast.LENGTH_SHORT).show();
        }

        // mSetupToken holds the same value as setupToken on the only call path; the region string
        // and a timeout of 60 are also passed.
        _aylaSetup.connectDeviceToService(ssid,
                password,
                mSetupToken,
                AppParameters.getRegionStr(),
                useLocation ? lat : null,
                useLocation ? lng : null,
                60,
                new Response.Listener<AylaWifiStatus>() {
                    @Override
                    public void onResponse(AylaWifiStatus status) {
                        mSetupNetWorkState = SetupNetWorkState.SET_SUCCESS;
                        updateView();
                        LogUtil.d("connectDeviceToService success");
                        connectMobileToOriginalNetworkAndConfirmDeviceConnection(mDsn, setupToken);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        // A failure here still moves on to reconnect and bind, leaving
                        // mSetupNetWorkState at SETTING, so the bind result decides the outcome.
                        LogUtil.d("connectDeviceToService fail,but continue to connectMobileToOriginalNetworkAndConfirmDeviceConnection");
                        connectMobileToOriginalNetworkAndConfirmDeviceConnection(mDsn, setupToken);
                    }
                });
    }

    // Reconnect the phone to its original Wi-Fi, then bind the device
    private void connectMobileToOriginalNetworkAndConfirmDeviceConnection(final String dsn, final String setupToken) {
        // The phone rejoins the network it was on before joining the AP, with 20 as the timeout;
        // failure abandons setup.
        _aylaSetup.reconnectToOriginalNetwork(20, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                mConfiguringStepView.setState(ConfiguringStepView.State.STEP_2_WORKING);
                LogUtil.d("connectMobileToOriginalNetworkAndConfirmDeviceConnection：连接到原来的wifi成功 success");

                // The first bind attempt runs 5000 ms after reconnecting, with automatic retry
                // enabled.
                bindDeviceDelay(dsn, setupToken, true, 5000);
            }

        }, new ErrorListener() {

            @Override
            public void onErrorResponse(AylaError error) {

                Toast.makeText(getContext(),
                        ErrorUtils.getUserMessage(getContext(),
                                error, R.string.unknown_error), Toast.LENGTH_LONG)
                        .show();
                exitSetup();
                LogUtil.d("connectMobileToOriginalNetworkAndConfirmDeviceConnection：连接到原来的wifi失败 fail");
            }

        });
    }

    private void bindDeviceDelay(final String dsn, final String setupToken, final boolean autoRetry, int delay) {
        // A new Handler is created per attempt; the isDestroyed check drops attempts after the
        // screen closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    // 绑定设备 Send bindDec
                    bindDevice(dsn, setupToken, autoRetry);
                }
            }
        }, delay);
    }


    // Bind the device to the user account
    private void bindDevice(final String dsn, final String setupToken, final boolean autoRetry) {
        // Binds the device by serial and token. On success it stops the timer, shows the dialog
        // and fills the ring; on failure it retries after 3000 ms while under 84,000 ms elapsed,
        // so a failure at 80 s retries but a failure at 85 s sets BING_FAIL and shows the retry
        // link.
        Log.e("111", "------------Bind Device");
        mBindState = BindState.BINGING;
        mConfiguringStepView.setState(ConfiguringStepView.State.STEP_2_WORKING);
        MsgHelper.getInstance().getGenerator().bind(null, dsn,
                setupToken, true,
                new Response.Listener<AylaDevice>() {
                    @Override
                    public void onResponse(AylaDevice device) {
                        mBindState = BindState.BING_SUCCESS;
                        mConfiguringStepView.setState(ConfiguringStepView.State.STEP_3_WORKING);
                        // Stopping before the dialog appears keeps timeTask from reaching the
                        // deadline and calling exitSetup after a successful bind.
                        stop();
                        // No dialog once the screen is gone: its window can no longer be shown.
                        if (!isDestroyed()) {
                            showBindDeviceSuccessDialog();
                        }
                        mProgress.setProgress(TOTAL_TIME);
                        mProgressTv.setText("100%");
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        LogUtil.e(error.getMessage());
                        // 如果绑定失败, 尝试重试
                        if (autoRetry &&
                                SystemClock.elapsedRealtime() - start < TOTAL_TIME - 6000) {
                            bindDeviceDelay(dsn, setupToken, autoRetry, 3000);
                        } else {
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
     * The runnable that updates the progress and exits setup after the time is up.
     */
    private Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (stop.get()) {
                return;
            } else if (SystemClock.elapsedRealtime() - start < TOTAL_TIME) {
                if (!isDestroyed()) {
                    mHandler.postDelayed(this, 100);
                }
            } else { // Exit setup when setup timed out
                exitSetup();
            }
        }
    };

    // Exit setup
    private void exitSetup() {
        if (_aylaSetup != null) {
            _aylaSetup.removeListener(this);
            _aylaSetup.exitSetup(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                    AylaLog.d(TAG, "AylaSetup.exitSetup returned success");
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    AylaLog.e(TAG, "AylaSetup.exitSetup returned " + error);
                }
            });
        }
        mSetupNetWorkState = SetupNetWorkState.SET_FAIL;
        mBindState = BindState.ALREADY_BIND;
        updateView();
        stop();
    }

    @Override
    public void wifiStateChanged(String currentState) {
    }

    private void requestScanPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_LOCATION);
    }

    /**
     * Built lazily and not cancelable, so the user must pick a button; both buttons end with
     * exitOnboarding, and OK first opens the nickname screen with type 2 and the device serial.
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
                            Intent intent = new Intent(getContext(), SetNickNameActivity.class);
                            intent.putExtra("set_nickname_type", 2);
                            intent.putExtra("device_id", mDsn);
                            startActivity(intent);
                            exitOnboarding();
                        }
                    })
                    .create();
        }
        // The isShowing check stops a second show of the same dialog.
        if (!mBindDeviceSuccessDialog.isShowing()) {
            mBindDeviceSuccessDialog.show();
        }
    }


    /**
     * Removes any pending timeTask, clears `configuring` and sets the flag, so start() can begin a
     * new run afterwards.
     */
    private void stop() {
        synchronized (this) {
            mHandler.removeCallbacks(timeTask);
            configuring = false;
            stop.set(true);
        }
    }


    /**
     * Checks that the phone is still connected to the device AP.
     *
     * @return false if the current Wi-Fi differs from the device AP
     */
    private boolean checkWifiConnection() {
        // An empty or null mUSmartSSID always passes; otherwise any mismatch with the current SSID
        // shows a toast and returns false.
        String currentSSID = getWifiSSID(this);
        if (!TextUtils.isEmpty(mUSmartSSID) &&
                !mUSmartSSID.equals(currentSSID)) {
            Toast.makeText(getContext(), R.string.toast_ap_wifi_ssid_change_connectivity, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
