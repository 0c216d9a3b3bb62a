/*
 * Shows the details of one device, found by the DSN passed in the "device_id" extra, and opens
 * child screens to change its icon, nickname and software. onCreate looks up the device through
 * AMAPCore and its view model, builds the views, fills them through updateViews, and then
 * registers a change listener. The listener refreshes the views on field or property changes and
 * goes back to MainActivity when the device is removed; onDestroy unregisters it. Results from the
 * child screens update the nickname and version fields, and leaving by Back or Up returns the
 * nickname and frost state to the caller.
 */
package com.zenlavan.chiyun.nest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.ACDevice;
import com.zenlavan.chiyun.amap.GenericDevice;
import com.zenlavan.chiyun.util.AccountPhotoUtils;
import com.zenlavan.chiyun.util.DeviceBitmapCache;
import com.zenlavan.chiyun.util.Utils;
import com.zenlavan.chiyun.widget.Switcher;

import java.io.FileNotFoundException;

public class DeviceManagerActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceManagerActivity";
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * child screen has returned.
     */
    private static final int REQUEST_SET_ICON = 161;
    private static final int REQUEST_UPDATE = 162;
    private static final int REQUEST_SET_NICK_NAME = 163;

    private TextView mNickNameTextView;
    private TextView mDeviceTypeTextView;
    private ImageView mDeviceIconImageView;
    private TextView mDeviceIdTextView;
    private TextView mSoftwareVersionTextView;
    private TextView mHardwareVersionTextView;
    private Switcher mFrostPreventSwitcher;

    private String mDeviceId;
    private String mDeviceNickName;
    private String mDeviceModel;
    private int mDeviceType;
    /**
     * Sent to the software update screen and replaced only by the "device_version" extra that
     * screen returns, so it stays 0 until then.
     */
    private int mDeviceVersion;

    /**
     * View model for the device; initViews, the listener and most handlers read it, so it must be
     * set before initViews runs.
     */
    private GenericDevice mModel;

    /**
     * Registered on the device at the end of onCreate and removed in onDestroy, so it only fires
     * while this activity exists.
     */
    private AylaDevice.DeviceChangeListener mDeviceChangeListener = new AylaDevice.DeviceChangeListener() {
        @Override
        public void deviceChanged(AylaDevice aylaDevice, Change change) {
            // Field and property changes redraw every view; any other change is handled as a
            // ListChange, and if this device's DSN is among the removed identifiers the activity
            // opens MainActivity and finishes.
            if (change.getType() == Change.ChangeType.Field ||
                    change.getType() == Change.ChangeType.Property) {
                updateViews();
            }else {
                ListChange listChange = (ListChange) change;
                if(listChange.getRemovedIdentifiers().contains(mModel.getDevice().getDsn())) {
                    startActivity(new Intent(DeviceManagerActivity.this, MainActivity.class));
                    finish();
                }
            }
        }

        @Override
        public void deviceLanStateChanged(AylaDevice aylaDevice, boolean lanModeEnabled) {

        }

        @Override
        public void deviceError(AylaDevice aylaDevice, AylaError aylaError) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.device_info);

        if(getIntent() != null){
            mDeviceId = getIntent().getStringExtra("device_id");
            // Finds the device by DSN in the shared device manager, then asks the session's view
            // model provider for its model, cast to GenericDevice.
            AylaDevice device = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(mDeviceId);
            mModel = (GenericDevice) AMAPCore.sharedInstance().getSessionParameters().viewModelProvider
                    .viewModelForDevice(device);
            mDeviceType = mModel.getItemViewType();
            mDeviceModel = mModel.getDevice().getModel();
        }

        // initViews reads mDeviceId and mModel, so it must follow the lookup above.
        initViews();

        // The first fill happens before the listener is added, so the screen is populated even if
        // no change ever arrives.
        updateViews();
        // Listen for changes to this device
        mModel.getDevice().addListener(mDeviceChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mModel.getDevice().removeListener(mDeviceChangeListener);
    }

    private void initViews(){
        mNickNameTextView = findViewById(R.id.tv_device_nick_name);
        mDeviceTypeTextView = findViewById(R.id.tv_device_type);
        mDeviceIconImageView = findViewById(R.id.iv_device_icon);
        mDeviceIdTextView = findViewById(R.id.tv_device_id);
        mHardwareVersionTextView = findViewById(R.id.tv_hardware_version);
        mSoftwareVersionTextView = findViewById(R.id.tv_software_version);
        LinearLayout llFrostPreventive = findViewById(R.id.ll_frost_preventive);
        mFrostPreventSwitcher = findViewById(R.id.sw_frost_preventive);

        // The device id and type name are set only here; updateViews never changes them.
        mDeviceIdTextView.setText(mDeviceId);
        mDeviceTypeTextView.setText(mModel.getDefaultDeviceTypeName());
        // The frost prevention row is hidden for ACDevice models and shown for every other model.
        llFrostPreventive.setVisibility(mModel instanceof ACDevice  ? View.GONE : View.VISIBLE);

        mFrostPreventSwitcher.setListener(new Switcher.OnSwitchListener(){
            @Override
            public void onViewSwitch(View view, boolean checked) {
                // The switch is disabled while the request is pending, so another toggle can't be
                // sent. On any result, success or not, it is re-enabled and set to the model's
                // frost state, so the switch matches the model rather than the user's tap.
                mFrostPreventSwitcher.setEnabled(false);
                mModel.setFrostState(checked, new GenericDevice.ResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        mFrostPreventSwitcher.setEnabled(true);
                        mFrostPreventSwitcher.setSwitch(mModel.getFrostState());
                    }
                });
            }
        });

    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()){
            case R.id.rl_device_icon:
                intent = new Intent(DeviceManagerActivity.this, AccountIconActivity.class);
                intent.putExtra("set_icon_type", 1);
                intent.putExtra("device_id", mDeviceId);
                startActivityForResult(intent, REQUEST_SET_ICON);
                break;
            case R.id.ll_device_nick_name:
                intent = new Intent(DeviceManagerActivity.this, SetNickNameActivity.class);
                intent.putExtra("nick_name", mDeviceNickName);
                intent.putExtra("device_id", mDeviceId);
                intent.putExtra("set_nickname_type", 1);
                startActivityForResult(intent, REQUEST_SET_NICK_NAME);
                break;
            case R.id.ll_software_update:
                intent = new Intent(DeviceManagerActivity.this, SoftwareUpdateActivity.class);
                // The update screen gets the current software version, the model string and
                // mDeviceVersion along with the device id.
                intent.putExtra("device_software_version", mModel.getDevice().getSwVersion());
                intent.putExtra("device_id", mDeviceId);
                intent.putExtra("device_model", mDeviceModel);
                intent.putExtra("device_version", mDeviceVersion);
                startActivityForResult(intent, REQUEST_UPDATE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The Up arrow returns the same RESULT_OK data as onBackPressed: the current nickname
            // and frost state.
            case android.R.id.home:
                Intent intent = new Intent();
                intent.putExtra("nick_name", mDeviceNickName);
                intent.putExtra("frost_preventive", mModel.getFrostState());
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("nick_name", mDeviceNickName);
        intent.putExtra("frost_preventive", mModel.getFrostState());
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child screen changes nothing, and super.onActivityResult is skipped as well.
        if(resultCode == Activity.RESULT_CANCELED){
            return;
        }

        switch (requestCode){
            case REQUEST_SET_ICON:
                // After a new icon is chosen, the photo is reloaded, the cached bitmap for this
                // DSN is evicted, and the device's listeners are notified with a PropertyChange
                // named "myIcon" so that other screens redraw it.
                updateDevicePhoto();
                DeviceBitmapCache.getInstance(AppApplication.getInstance()).remove(mModel.getDevice().getDsn());
                mModel.getDevice().notifyDeviceChanged(new PropertyChange("myIcon"));
                break;
            case REQUEST_UPDATE:
                // The label and mDeviceVersion change only if the result carries a software
                // version; without a "device_version" extra the current value is kept.
                if(data != null && data.hasExtra("device_software_version")) {
                    String softwareVersion = data.getStringExtra("device_software_version");
                    mSoftwareVersionTextView.setText(softwareVersion);
                    mDeviceVersion = data.getIntExtra("device_version", mDeviceVersion);
                }
                break;
            case REQUEST_SET_NICK_NAME:
                if(data != null && data.hasExtra("nick_name")){
                    mDeviceNickName = data.getStringExtra("nick_name");
                    mNickNameTextView.setText(mDeviceNickName);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refreshes photo, nickname, versions and frost switch from the stored data and the model;
     * called from onCreate and on every field or property change.
     */
    private void updateViews(){
        updateDevicePhoto();
        updateDeviceNickName();
        updateVersion();
        updateFreezeState();

    }

    private void updateDeviceNickName(){
        // A saved nickname wins; a null or blank one falls back to the model's default nickname.
        mDeviceNickName = Utils.getNickNameForDevice(DeviceManagerActivity.this, mDeviceId);
        if (mDeviceNickName == null || mDeviceNickName.trim().isEmpty()) {
            mDeviceNickName =  mModel.getDefaultDeviceNickName();
        }
        mNickNameTextView.setText(mDeviceNickName);
    }

    /**
     * 更新硬件版本号和软件版本号
     */
    public void updateVersion() {
            // The hardware version row is hidden, but its text view is still filled with the
            // device's model string.
            findViewById(R.id.rl_device_hardware_version).setVisibility(View.GONE);
            mSoftwareVersionTextView.setText(mModel.getdevSWVersion());
            mHardwareVersionTextView.setText(mModel.getDevice().getModel());
    }

    public void updateDevicePhoto(){
        Bitmap bitmap = null;
        // The icon is a cropped image whose URI is derived from the device id. If there is no URI,
        // or the file is missing (FileNotFoundException is logged), the bitmap stays null and the
        // default living room drawable is shown.
        Uri croppedImageUri = AccountPhotoUtils.generateTempCroppedImageUri(DeviceManagerActivity.this, mDeviceId);
        if(croppedImageUri != null) {
            try {
                bitmap = AccountPhotoUtils.getBitmapFromUri(DeviceManagerActivity.this, croppedImageUri);
                mDeviceIconImageView.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "get photo from uri :" + croppedImageUri + " failed Exception:" + e);
            }
        }

        if(bitmap == null){
            mDeviceIconImageView.setImageResource(R.drawable.icon_living_room);
        }
    }

    private void updateFreezeState(){
        mFrostPreventSwitcher.setSwitch(mModel.getFrostState());
    }

}
