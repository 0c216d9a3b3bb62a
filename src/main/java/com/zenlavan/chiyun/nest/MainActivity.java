package com.zenlavan.chiyun.nest;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.ACDevice;
import com.zenlavan.chiyun.amap.AmapDeviceData;
import com.zenlavan.chiyun.amap.DeviceListAdapter;
import com.zenlavan.chiyun.amap.GenericDevice;
import com.zenlavan.chiyun.amap.GenericDeviceHolder;
import com.zenlavan.chiyun.nest.networksetting.airkiss.AddDeviceStep1Activity;
import com.zenlavan.chiyun.nest.onboarding.CheckConfigModeActivity;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.util.Utils;
import com.zenlavan.chiyun.widget.Cycle;
import com.zenlavan.chiyun.widget.Switcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The device list of the account, owned and shared devices alike, one card each. Tapping a card
 * selects that device, and the panel under the list controls it: set temperature on the dial with
 * − and +, auto or manual mode, and the entries to its program, towel program, info and unbind
 * screens. A cooling unit has its control mode and fan speed in place of auto or manual mode.
 */
public class MainActivity extends BaseActivity implements AylaDeviceManager.DeviceManagerListener, View.OnClickListener {

    /**
     * − and + change the set temperature by 0.5 degrees, which the device holds as 5 tenths.
     */
    private static final int TEMP_STEP_TENTHS = 5;

    /**
     * A cooling unit's control modes and fan speeds, in the order of the arrays main_ac_modes and
     * main_ac_fun_speeds that its two choices show.
     */
    private static final int[] AC_MODES = {ACDevice.MODE_AUTO, ACDevice.MODE_COOL, ACDevice.MODE_FUN,
            ACDevice.MODE_HEAT, ACDevice.MODE_FLOOR_HEAT};
    private static final int[] AC_FUN_SPEEDS = {ACDevice.FUN_AUTO, ACDevice.FUN_LOW, ACDevice.FUN_MID,
            ACDevice.FUN_HIGH};

    private RecyclerView mRecyclerView;
    private MainDeviceAdapter mAdapter;
    private List<AmapDeviceData> mData = new ArrayList<>();
    private boolean init;

    private View mPanel;
    private TextView mPanelNameTextView;
    private Cycle mCycle;
    private Switcher mModeSwitcher;
    private View mTowelProgramView;
    private View mAutoModeView;
    private View mAcView;
    private Spinner mAcModeSpinner;
    private Spinner mAcFunSpeedSpinner;
    private TextView mAcStateTextView;

    /**
     * The device the panel shows, or null while none is selected.
     */
    private GenericDevice mSelectedModel;

    private AylaDevice.DeviceChangeListener mSelectedDeviceListener = new AylaDevice.DeviceChangeListener() {
        @Override
        public void deviceChanged(AylaDevice device, Change change) {
            // Removed devices arrive through deviceListChanged, so only value changes matter here.
            if (change.getType() == Change.ChangeType.Field || change.getType() == Change.ChangeType.Property) {
                updatePanel();
            }
        }

        @Override
        public void deviceLanStateChanged(AylaDevice device, boolean enabled) {

        }

        @Override
        public void deviceError(AylaDevice device, AylaError error) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle(R.string.my_app_name);

        mRecyclerView = findViewById(R.id.recycler_list);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Rows are inflated without a parent, so the layout manager gives them their params.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        initPanel();
        initDevices();
    }

    private void initPanel() {
        mPanel = findViewById(R.id.ll_device_panel);
        mPanelNameTextView = findViewById(R.id.tv_panel_name);
        mCycle = findViewById(R.id.cycle_temperature);
        mModeSwitcher = findViewById(R.id.sw_auto_mode);
        mTowelProgramView = findViewById(R.id.tv_towel_program);
        mAutoModeView = findViewById(R.id.ll_auto_mode);
        mAcView = findViewById(R.id.ll_ac_controls);
        mAcModeSpinner = findViewById(R.id.spn_ac_mode);
        mAcFunSpeedSpinner = findViewById(R.id.spn_ac_fun_speed);
        mAcStateTextView = findViewById(R.id.tv_ac_state);

        findViewById(R.id.tv_temp_minus).setOnClickListener(this);
        findViewById(R.id.tv_temp_plus).setOnClickListener(this);
        findViewById(R.id.tv_week_program).setOnClickListener(this);
        mTowelProgramView.setOnClickListener(this);
        findViewById(R.id.tv_panel_device_info).setOnClickListener(this);
        findViewById(R.id.tv_panel_unbind).setOnClickListener(this);

        mModeSwitcher.setListener(new Switcher.OnSwitchListener() {
            @Override
            public void onViewSwitch(View view, boolean status) {
                if (mSelectedModel != null) {
                    mSelectedModel.setMode(status, mResultListener);
                }
            }
        });
        mAcModeSpinner.setOnItemSelectedListener(mAcChoiceListener);
        mAcFunSpeedSpinner.setOnItemSelectedListener(mAcChoiceListener);
    }

    /**
     * Writes the cooling unit's mode or fan speed the user chose. The panel showing the device's
     * own value selects it too, and then nothing is sent.
     */
    private AdapterView.OnItemSelectedListener mAcChoiceListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!(mSelectedModel instanceof ACDevice)) {
                return;
            }
            ACDevice device = (ACDevice) mSelectedModel;
            if (parent == mAcModeSpinner) {
                if (AC_MODES[position] != device.getControlMode()) {
                    device.setControlMode(AC_MODES[position], mResultListener);
                }
            } else if (AC_FUN_SPEEDS[position] != device.getFunSpeed()) {
                device.setFunSpeed(AC_FUN_SPEEDS[position], mResultListener);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private void initDevices() {
        // As in ShareDeviceActivity: the listener goes first, so a manager turning Ready between
        // the two calls still reaches deviceManagerInitComplete, and the init flag stops a second
        // run.
        AMAPCore.sharedInstance().getDeviceManager().addListener(this);
        if (AMAPCore.sharedInstance().getDeviceManager().getState() == AylaDeviceManager.DeviceManagerState.Ready) {
            deviceManagerInitComplete(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nicknames and icons set on other screens are stored locally, so the cards and the panel
        // are drawn again on return.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        updatePanel();
        // Devices added, removed or shared elsewhere reach the list through deviceListChanged.
        AMAPCore.sharedInstance().getDeviceManager().fetchDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AMAPCore.sharedInstance().getDeviceManager().removeListener(this);
        selectDevice(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_account:
                startActivity(new Intent(this, AccountManagerActivity.class));
                return true;
            case R.id.action_add_device:
                AddDeviceStep1Activity.enter(this);
                return true;
            case R.id.action_bind_device:
                startActivity(new Intent(this, CheckConfigModeActivity.class));
                return true;
            case R.id.action_share_device:
                startActivity(new Intent(this, ShareDeviceActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (mSelectedModel == null) {
            return;
        }
        Intent intent = null;
        switch (v.getId()) {
            case R.id.tv_temp_minus:
                changeTemperatureSet(-TEMP_STEP_TENTHS);
                break;
            case R.id.tv_temp_plus:
                changeTemperatureSet(TEMP_STEP_TENTHS);
                break;
            case R.id.tv_week_program:
                intent = new Intent(this, TemperatureTimeSettingsActivity.class);
                break;
            case R.id.tv_towel_program:
                intent = new Intent(this, TowelTimeSettingsActivity.class);
                break;
            case R.id.tv_panel_device_info:
                intent = new Intent(this, DeviceManagerActivity.class);
                break;
            case R.id.tv_panel_unbind:
                intent = new Intent(this, UnBindDeviceActivity.class);
                break;
            default:
                break;
        }
        if (intent != null) {
            intent.putExtra("device_id", mSelectedModel.getDevice().getDsn());
            startActivity(intent);
        }
    }

    /**
     * Works in tenths, as the device does, so repeated steps stay on the 0.5 degree grid. A step
     * past the device's min or max set temperature stops at that bound (a device that reports no
     * bounds, such as a cooling unit, reads 0 for both and is not bounded), and a step that
     * changes nothing sends nothing.
     */
    private void changeTemperatureSet(int stepTenths) {
        int current = Math.round(mSelectedModel.getTemperatureSet() * 10);
        int target = current + stepTenths;
        if (hasSetTempBounds()) {
            target = Math.min(target, Math.round(mSelectedModel.getMaxSetTemp() * 10));
            target = Math.max(target, Math.round(mSelectedModel.getMinSetTemp() * 10));
        }
        if (target == current) {
            return;
        }
        mSelectedModel.setTemperatureSet(target / 10.0F, mResultListener);
    }

    private boolean hasSetTempBounds() {
        return mSelectedModel.getMaxSetTemp() > mSelectedModel.getMinSetTemp();
    }

    /**
     * A refused write leaves the device as it was: the toast says so and the panel shows the
     * device's values again.
     */
    private GenericDevice.ResultListener mResultListener = new GenericDevice.ResultListener() {
        @Override
        public void onResult(boolean success) {
            if (!success) {
                AppApplication.getInstance().showToast(getString(R.string.main_control_failed));
            }
            updatePanel();
        }
    };

    private void selectDevice(GenericDevice model) {
        if (mSelectedModel != null) {
            mSelectedModel.getDevice().removeListener(mSelectedDeviceListener);
        }
        mSelectedModel = model;
        if (mSelectedModel != null) {
            mSelectedModel.getDevice().addListener(mSelectedDeviceListener);
        }
        updatePanel();
    }

    private void updatePanel() {
        if (mSelectedModel == null) {
            mPanel.setVisibility(View.GONE);
            return;
        }
        mPanel.setVisibility(View.VISIBLE);

        String name = Utils.getNickNameForDevice(this, mSelectedModel.getDevice().getDsn());
        if (name == null || name.trim().isEmpty()) {
            name = mSelectedModel.getDefaultDeviceNickName();
        }
        mPanelNameTextView.setText(name);

        // The bounds go first, because setValue clamps against the bounds the dial has now; without
        // bounds from the device the dial keeps those of its layout.
        if (hasSetTempBounds()) {
            mCycle.setMinValue(mSelectedModel.getMinSetTemp());
            mCycle.setMaxValue(mSelectedModel.getMaxSetTemp());
        }
        mCycle.setValue(mSelectedModel.getTemperatureSet());
        mCycle.setCenterText(getTemperatureText(mSelectedModel.getTemperature()));

        boolean cooling = mSelectedModel instanceof ACDevice;
        mAutoModeView.setVisibility(cooling ? View.GONE : View.VISIBLE);
        mAcView.setVisibility(cooling ? View.VISIBLE : View.GONE);
        if (cooling) {
            updateAcPanel((ACDevice) mSelectedModel);
        } else {
            mCycle.setHintText(getString(mSelectedModel.getHeatingState() ? R.string.main_heating : R.string.main_not_heating));
            mModeSwitcher.setSwitch(mSelectedModel.isAutoMode());
        }
        mTowelProgramView.setVisibility(mSelectedModel.supportTowel() ? View.VISIBLE : View.GONE);
    }

    /**
     * A value the choices do not list leaves them as they are.
     */
    private void updateAcPanel(ACDevice device) {
        mCycle.setHintText(getString(device.isCoolWork() ? R.string.main_cooling : R.string.main_standby));
        setSelection(mAcModeSpinner, AC_MODES, device.getControlMode());
        setSelection(mAcFunSpeedSpinner, AC_FUN_SPEEDS, device.getFunSpeed());
        Float tuyereTemp = device.getTuyereTemp();
        mAcStateTextView.setText(getString(R.string.main_ac_state_format,
                tuyereTemp == null ? getString(R.string.temperature_none) : String.format(getString(R.string.temperate_format), tuyereTemp),
                getString(device.isLocked() ? R.string.main_locked : R.string.main_unlocked)));
    }

    private static void setSelection(Spinner spinner, int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * The room temperature as the card shows it, with the same no-sensor and none readings.
     */
    private String getTemperatureText(float temperature) {
        int tempInt = (int) (temperature + 0.5F);
        if (tempInt == getResources().getInteger(R.integer.temperature_value_no_sensor)) {
            return getString(R.string.temperature_no_sensor);
        } else if (tempInt == getResources().getInteger(R.integer.temperature_value_none)) {
            return getString(R.string.temperature_none);
        }
        return String.format(getString(R.string.temperate_format), temperature);
    }

    private AmapDeviceData createDeviceData(AylaDevice device) {
        AmapDeviceData deviceData = new AmapDeviceData();
        deviceData.setViewModel(AMAPCore.sharedInstance().getSessionParameters().viewModelProvider
                .viewModelForDevice(device));
        return deviceData;
    }

    @Override
    public synchronized void deviceManagerInitComplete(Map<String, AylaError> map) {
        if (!init) {
            init = true;
            mAdapter = new MainDeviceAdapter(mData);
            mData.clear();
            for (AylaDevice device : AMAPCore.sharedInstance().getDeviceManager().getDevices()) {
                mData.add(createDeviceData(device));
            }
            LogUtil.d("MainActivity devices : " + mData.size());
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void deviceManagerInitFailure(AylaError aylaError, AylaDeviceManager.DeviceManagerState deviceManagerState) {
        LogUtil.e("deviceManagerInitFailure : " + aylaError.getMessage());
    }

    @Override
    public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState oldState, AylaDeviceManager.DeviceManagerState newState) {

    }

    @Override
    public void deviceManagerError(AylaError aylaError) {
        LogUtil.e("deviceManagerError : " + aylaError.getMessage());
    }

    @Override
    public void deviceListChanged(ListChange listChange) {
        // Before the first load the whole list is read then, so changes are left to it.
        if (listChange == null || !init) {
            return;
        }
        List addedDevices = listChange.getAddedItems();
        Set<String> removedDevices = listChange.getRemovedIdentifiers();
        if (addedDevices != null) {
            for (AylaDevice device : (List<AylaDevice>) addedDevices) {
                mData.add(createDeviceData(device));
            }
        }
        if (removedDevices != null && !removedDevices.isEmpty()) {
            for (Iterator<AmapDeviceData> it = mData.iterator(); it.hasNext();) {
                if (removedDevices.contains(it.next().getViewModel().getDevice().getDsn())) {
                    it.remove();
                }
            }
            // The panel closes when its device is gone.
            if (mSelectedModel != null && removedDevices.contains(mSelectedModel.getDevice().getDsn())) {
                selectDevice(null);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Cards come from the view model provider; a tap on a card selects its device.
     */
    public class MainDeviceAdapter extends DeviceListAdapter {

        public MainDeviceAdapter(@NonNull List<AmapDeviceData> devices) {
            super(devices);
        }

        /**
         * The card is found by the DSN its holder shows, not by position, so a tap selects the
         * right device after the list has changed.
         */
        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            if (object instanceof GenericDeviceHolder) {
                String dsn = ((GenericDeviceHolder) object).mId;
                for (AmapDeviceData data : getDevices()) {
                    if (data.getViewModel().getDevice().getDsn().equals(dsn)) {
                        selectDevice((GenericDevice) data.getViewModel());
                        break;
                    }
                }
            }
        }
    }
}
