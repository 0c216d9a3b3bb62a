package com.zenlavan.chiyun;

import static com.zenlavan.chiyun.DeviceTestSupport.COOLER;
import static com.zenlavan.chiyun.DeviceTestSupport.HEATER;
import static com.zenlavan.chiyun.DeviceTestSupport.HEATER_TOWEL;
import static com.zenlavan.chiyun.DeviceTestSupport.OFFLINE;
import static com.zenlavan.chiyun.DeviceTestSupport.SHARED;
import static com.zenlavan.chiyun.DeviceTestSupport.assertStarted;
import static com.zenlavan.chiyun.DeviceTestSupport.card;
import static com.zenlavan.chiyun.DeviceTestSupport.device;
import static com.zenlavan.chiyun.DeviceTestSupport.forDevice;
import static com.zenlavan.chiyun.DeviceTestSupport.idle;
import static com.zenlavan.chiyun.DeviceTestSupport.model;
import static com.zenlavan.chiyun.DeviceTestSupport.startMain;
import static com.zenlavan.chiyun.DeviceTestSupport.string;
import static com.zenlavan.chiyun.DeviceTestSupport.text;
import static com.zenlavan.chiyun.DeviceTestSupport.value;
import static com.zenlavan.chiyun.util.AccountPhotoUtils.generateTempCroppedImageUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.aylanetworks.agilelink.framework.ViewModel;
import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.zenlavan.chiyun.amap.ACDevice;
import com.zenlavan.chiyun.amap.GenericDevice;
import com.zenlavan.chiyun.beans.TowelTrigger;
import com.zenlavan.chiyun.beans.Trigger;
import com.zenlavan.chiyun.nest.AccountIconActivity;
import com.zenlavan.chiyun.nest.AccountManagerActivity;
import com.zenlavan.chiyun.nest.DeviceManagerActivity;
import com.zenlavan.chiyun.nest.MainActivity;
import com.zenlavan.chiyun.nest.SetNickNameActivity;
import com.zenlavan.chiyun.nest.ShareDeviceActivity;
import com.zenlavan.chiyun.nest.TemperatureTimeSettingsActivity;
import com.zenlavan.chiyun.nest.TowelTimeSettingsActivity;
import com.zenlavan.chiyun.nest.UnBindDeviceActivity;
import com.zenlavan.chiyun.nest.networksetting.airkiss.AddDeviceStep1Activity;
import com.zenlavan.chiyun.nest.onboarding.CheckConfigModeActivity;
import com.zenlavan.chiyun.util.DeviceBitmapCache;
import com.zenlavan.chiyun.widget.Cycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The device list, the panel of the selected device, device info,
 * unbind, and the view models on the stand-in devices.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @Before
    public void setUp() {
        // Resetting first and then logging in gives every test the same five devices and a fresh
        // session.
        AylaCloudStandIn.reset();
        DeviceTestSupport.loginAlice();
    }

    /**
     * Results of view model writes, in order.
     */
    private final StringBuilder mResults = new StringBuilder();
    private final GenericDevice.ResultListener mResult = new GenericDevice.ResultListener() {
        @Override
        public void onResult(boolean success) {
            // One character per finished write, so the expected string encodes both the count and
            // the order of the results.
            mResults.append(success ? 'T' : 'F');
        }
    };

    @Test
    public void listShowsEveryDeviceAndTheCardSwitchesPower() {
        MainActivity main = startMain();
        for (String dsn : Arrays.asList(HEATER_TOWEL, HEATER, COOLER, OFFLINE, SHARED)) {
            assertNotNull(dsn, card(main, dsn));
        }
        assertNull(card(main, "AC000W000000010"));
        assertEquals(HEATER, text(card(main, HEATER), R.id.tv_id));
        assertEquals(string(R.string.device_type_air_condition), text(card(main, COOLER), R.id.tv_type));

        // The heater starts switched on, so a single click writes power_state 0.
        card(main, HEATER).findViewById(R.id.switcher).performClick();
        idle();
        assertEquals(0, value(HEATER, "power_state"));

        Class<?>[] screens = {AccountManagerActivity.class, AddDeviceStep1Activity.class,
                CheckConfigModeActivity.class, ShareDeviceActivity.class};
        int[] items = {R.id.action_account, R.id.action_add_device, R.id.action_bind_device, R.id.action_share_device};
        // The two arrays pair up by index, so a menu item and its expected screen must sit at the
        // same position.
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void cards_showNoSensorAndNoneReadings_offlineCardCannotSwitch() {
        MainActivity main = startMain();
        ViewModel.SetDatapointListener ignore = new ViewModel.SetDatapointListener();
        // The resource sentinels are multiplied by ten to match the tenths in which the
        // temperature property is stored.
        model(HEATER).setDatapoint(GenericDevice.PROPERTY_TEMP,
                main.getResources().getInteger(R.integer.temperature_value_no_sensor) * 10, ignore);
        model(SHARED).setDatapoint(GenericDevice.PROPERTY_TEMP,
                main.getResources().getInteger(R.integer.temperature_value_none) * 10, ignore);
        idle();
        assertEquals(string(R.string.temperature_no_sensor), text(card(main, HEATER), R.id.tv_temperature));
        assertEquals(string(R.string.temperature_none), text(card(main, SHARED), R.id.tv_temperature));

        View offlineSwitch = card(main, OFFLINE).findViewById(R.id.switcher);
        assertFalse(offlineSwitch.isEnabled());
        // The switch is disabled, so the click changes nothing and power_state stays 1.
        offlineSwitch.performClick();
        idle();
        assertEquals(1, value(OFFLINE, "power_state"));
    }

    @Test
    public void panelControlsTheSelectedDevice() {
        // Reported before the main screen starts, so the dial's maximum reads 30.0 instead of the
        // 35.0 that the model reports otherwise.
        AylaCloudStandIn.deviceReports(HEATER_TOWEL, "max_set_temp", 300);
        MainActivity main = startMain();
        // The panel stays hidden until a card is selected.
        assertEquals(View.GONE, main.findViewById(R.id.ll_device_panel).getVisibility());
        card(main, HEATER_TOWEL).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_device_panel).getVisibility());

        main.findViewById(R.id.tv_temp_plus).performClick();
        idle();
        // One step up from the stored 22.0 gives 22.5, which is written as 225.
        assertEquals(225, value(HEATER_TOWEL, "set_temp"));
        Cycle dial = main.findViewById(R.id.cycle_temperature);
        // The dial value is the set temperature, the centre text is the measured 21.5 °C, and the
        // bounds are 5 and the reported 30.
        assertEquals(Arrays.<Object>asList(22.5F, "21.5 °C", 5.0F, 30.0F), Arrays.asList(getField(dial, "mValue"),
                getField(dial, "mCenterText"), getField(dial, "mMinValue"), getField(dial, "mMaxValue")));
        main.findViewById(R.id.tv_temp_minus).performClick();
        idle();
        main.findViewById(R.id.tv_temp_minus).performClick();
        idle();
        // Two steps down from 22.5 go to 22.0 and then 21.5, which is written as 215.
        assertEquals(215, value(HEATER_TOWEL, "set_temp"));
        main.findViewById(R.id.sw_auto_mode).performClick();
        idle();
        assertEquals(1, value(HEATER_TOWEL, "mode_type"));

        int[] entries = {R.id.tv_week_program, R.id.tv_towel_program, R.id.tv_panel_device_info, R.id.tv_panel_unbind};
        Class<?>[] screens = {TemperatureTimeSettingsActivity.class, TowelTimeSettingsActivity.class,
                DeviceManagerActivity.class, UnBindDeviceActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            // The cast is unchecked because the screens array is typed Class<?>[].
            assertStarted((Class<? extends Activity>) screens[i], HEATER_TOWEL, shadowOf(main).getNextStartedActivity());
        }

        // no towel program for a plain heater
        card(main, HEATER).performClick();
        // Selecting a plain heater hides the towel program entry that the towel heater showed.
        assertEquals(View.GONE, main.findViewById(R.id.tv_towel_program).getVisibility());
    }

    @Test
    public void panel_stepsStopAtTheBounds_refusedWriteIsToldAndUndone() {
        MainActivity main = startMain();
        card(main, HEATER).performClick();
        // Puts the set point half a step below the maximum, so one step up gives 35.3, which is
        // clamped to 350, and a second step stays at 350.
        model(HEATER).setTemperatureSet(34.8F, null);
        idle();
        main.findViewById(R.id.tv_temp_plus).performClick();
        idle();
        assertEquals(350, value(HEATER, "set_temp"));
        main.findViewById(R.id.tv_temp_plus).performClick();
        idle();
        assertEquals(350, value(HEATER, "set_temp"));

        // From 5.2, one step down gives 4.7, which is clamped to 5.0, and the next step stays
        // there, so 50 is stored.
        model(HEATER).setTemperatureSet(5.2F, null);
        idle();
        main.findViewById(R.id.tv_temp_minus).performClick();
        idle();
        main.findViewById(R.id.tv_temp_minus).performClick();
        idle();
        assertEquals(50, value(HEATER, "set_temp"));
        // a cooling unit reports no bounds: nothing to stop at
        card(main, COOLER).performClick();
        main.findViewById(R.id.tv_temp_plus).performClick();
        idle();
        assertEquals(245, value(COOLER, "set_temp"));

        card(main, OFFLINE).performClick();
        main.findViewById(R.id.sw_auto_mode).performClick();
        idle();
        // The offline device refuses the write: a toast says so and mode_type stays 0.
        assertEquals(string(R.string.main_control_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, value(OFFLINE, "mode_type"));
    }

    @Test
    public void panel_coolingUnitModeFanSpeedAndState() {
        MainActivity main = startMain();
        card(main, COOLER).performClick();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.ll_auto_mode).getVisibility());
        Spinner mode = main.findViewById(R.id.spn_ac_mode);
        Spinner speed = main.findViewById(R.id.spn_ac_fun_speed);
        Cycle dial = main.findViewById(R.id.cycle_temperature);
        assertEquals(Arrays.<Object>asList("Cool", "Fan medium", string(R.string.main_cooling), "Outlet 18.0 °C, unlocked"),
                Arrays.asList(mode.getSelectedItem(), speed.getSelectedItem(), getField(dial, "mHintText"),
                        text(main, R.id.tv_ac_state)));

        // Position 3 of each spinner is expected to map to MODE_HEAT and FUN_HIGH.
        mode.setSelection(3);
        speed.setSelection(3);
        idle();
        assertEquals(ACDevice.MODE_HEAT, value(COOLER, "app_control_mode"));
        assertEquals(ACDevice.FUN_HIGH, value(COOLER, "fun_speed"));

        // Reports from the device side must update the open panel: work_state 0 gives the standby
        // hint, and the mode spinner follows to Auto.
        AylaCloudStandIn.deviceReports(COOLER, "work_state", 0);
        AylaCloudStandIn.deviceReports(COOLER, "app_control_mode", ACDevice.MODE_AUTO);
        idle();
        assertEquals(Arrays.<Object>asList("Auto", string(R.string.main_standby)),
                Arrays.asList(mode.getSelectedItem(), getField(dial, "mHintText")));
    }

    @Test
    public void deviceInfoFrostNicknameAndIcon() {
        // forDevice puts the serial into the device_id extra that the screen reads.
        DeviceManagerActivity info = Robolectric.buildActivity(DeviceManagerActivity.class,
                forDevice(DeviceManagerActivity.class, HEATER_TOWEL)).setup().get();
        assertEquals(HEATER_TOWEL, text(info, R.id.tv_device_id));
        assertEquals("1.2.0", text(info, R.id.tv_software_version));

        info.findViewById(R.id.sw_frost_preventive).performClick();
        idle();
        assertEquals(1, value(HEATER_TOWEL, "frost_protection"));

        info.findViewById(R.id.ll_device_nick_name).performClick();
        // The nickname screen is started for a result, with set_nickname_type 1.
        Intent setName = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(SetNickNameActivity.class.getName(), setName.getComponent().getClassName());
        assertEquals(1, setName.getIntExtra("set_nickname_type", 0));
        SetNickNameActivity nick = Robolectric.buildActivity(SetNickNameActivity.class, setName).setup().get();
        ((EditText) nick.findViewById(R.id.et_account_new_name)).setText("Hall");
        nick.findViewById(R.id.tv_confirm_name).performClick();
        idle();
        // Robolectric does not deliver the result by itself, so the nickname screen's result code
        // and intent are passed back to the info screen by hand.
        shadowOf(info).receiveResult(setName, shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
        assertEquals("Hall", text(info, R.id.tv_device_nick_name));
        // A freshly started main screen shows the new nickname on the card's tag text.
        assertEquals("Hall", text(card(startMain(), HEATER_TOWEL), R.id.tv_tag));

        info.findViewById(R.id.rl_device_icon).performClick();
        Intent icon = shadowOf(info).getNextStartedActivityForResult().intent;
        assertStarted(AccountIconActivity.class, HEATER_TOWEL, icon);
        // The icon screen gets the same device serial and set_icon_type 1.
        assertEquals(1, icon.getIntExtra("set_icon_type", 0));

        DeviceManagerActivity cooler = Robolectric.buildActivity(DeviceManagerActivity.class,
                forDevice(DeviceManagerActivity.class, COOLER)).setup().get();
        // The cooling unit has no frost protection row.
        assertEquals(View.GONE, cooler.findViewById(R.id.ll_frost_preventive).getVisibility());
    }

    /**
     * The click shows the password dialog, which is picked up as the latest dialog.
     */
    private static Dialog openUnbindDialog(UnBindDeviceActivity unbind) {
        unbind.findViewById(R.id.tv_unbind_device).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.et_input)).setText(password);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    @Test
    public void ownerUnbindsAfterAWrongPassword_removedDeviceLeavesEveryScreen() throws Exception {
        // Writes a 4×4 PNG at the heater's cropped-icon path, so the test can check that unbinding
        // drops the icon.
        FileOutputStream icon = new FileOutputStream(generateTempCroppedImageUri(getApplication(), HEATER).getPath());
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
        icon.close();
        MainActivity main = startMain();
        card(main, HEATER).performClick();
        DeviceManagerActivity info = Robolectric.buildActivity(DeviceManagerActivity.class,
                forDevice(DeviceManagerActivity.class, HEATER)).setup().get();
        UnBindDeviceActivity unbind = Robolectric.buildActivity(UnBindDeviceActivity.class,
                forDevice(UnBindDeviceActivity.class, HEATER)).setup().get();

        Dialog dialog = openUnbindDialog(unbind);
        // With the wrong password the toast is shown, the dialog stays open and the device stays
        // in the device manager.
        confirm(dialog, "Password9");
        assertEquals(string(R.string.unbind_device_pwd_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNotNull(device(HEATER));

        // The right password finishes the unbind screen with RESULT_OK. The device then disappears
        // from the manager, the card list, the bitmap cache and the panel, and the open info
        // screen finishes and starts the main screen.
        confirm(dialog, "Password1");
        assertTrue(unbind.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unbind).getResultCode());
        assertNull(device(HEATER));
        assertNull(card(main, HEATER));
        assertNull("the icon is gone", DeviceBitmapCache.getInstance(main).get(HEATER, 360, 360));
        assertEquals(View.GONE, main.findViewById(R.id.ll_device_panel).getVisibility());
        assertTrue(info.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedUserDropsTheShare() {
        MainActivity main = startMain();
        UnBindDeviceActivity unbind = Robolectric.buildActivity(UnBindDeviceActivity.class,
                forDevice(UnBindDeviceActivity.class, SHARED)).setup().get();
        // For a shared device the same confirmation only drops the share: its card goes away while
        // the heater's card stays.
        confirm(openUnbindDialog(unbind), "Password1");
        assertEquals(Activity.RESULT_OK, shadowOf(unbind).getResultCode());
        assertNull(card(main, SHARED));
        assertNotNull(card(main, HEATER));
    }

    @Test
    public void viewModelsReadAndWriteTheDeviceProperties() {
        GenericDevice heater = model(HEATER_TOWEL);
        assertEquals(21.5F, heater.getTemperature(), 0.001F);
        assertEquals(22.0F, heater.getTemperatureSet(), 0.001F);
        assertEquals(35.0F, heater.getMaxSetTemp(), 0.001F);
        assertEquals(5.0F, heater.getMinSetTemp(), 0.001F);
        assertTrue(heater.getPowerState() && heater.isAutoMode() && heater.getHeatingState() && heater.supportTowel());
        assertFalse(heater.getFrostState());
        assertEquals("1.2.0", heater.getdevSWVersion());
        assertEquals(0, heater.getWeekProgramType());
        assertEquals(1080, heater.getWeekdayTempTriggers().get(1).getTime());
        assertEquals(22.0F, heater.getWeekendTempTriggers().get(0).getTemperature(), 0.001F);
        assertEquals(480, heater.getWeekdayTowelTriggers().get(0).getEnd());
        assertEquals(1140, heater.getWeekendTowelTriggers().get(1).getStart());

        heater.setTemperatureSet(23.5F, mResult);
        heater.setFrostState(true, mResult);
        heater.setPowerState(false, mResult);
        heater.setMode(false, mResult);
        heater.setWeekProgramType(2, mResult);
        // Each trigger list is stored as time,temperature pairs joined by '|', with the
        // temperature in tenths, so Trigger(450, 20.5F) becomes "450,205".
        heater.setWeekdayTempTriggers(Arrays.asList(new Trigger(450, 20.5F), new Trigger(1320, 16.0F)), mResult);
        heater.setWeekendTempTriggers(Arrays.asList(new Trigger(540, 21.0F)), mResult);
        // Towel triggers are stored as start,end pairs in the same '|'-joined form.
        heater.setWeekdayTowelTriggers(Arrays.asList(new TowelTrigger(360, 420)), mResult);
        heater.setWeekendTowelTriggers(Arrays.asList(new TowelTrigger(600, 660), new TowelTrigger(1200, 1230)), mResult);
        idle();
        // The nine writes above all succeed, in call order.
        assertEquals("TTTTTTTTT", mResults.toString());
        assertEquals(Arrays.<Object>asList(235, 1, 0, 1, 2, "450,205|1320,160", "540,210", "360,420", "600,660|1200,1230"),
                Arrays.asList(value(HEATER_TOWEL, "set_temp"), value(HEATER_TOWEL, "frost_protection"),
                        value(HEATER_TOWEL, "power_state"), value(HEATER_TOWEL, "mode_type"),
                        value(HEATER_TOWEL, "prg_type"), value(HEATER_TOWEL, "prg_weekday"),
                        value(HEATER_TOWEL, "prg_weekend"), value(HEATER_TOWEL, "towel_weekday"),
                        value(HEATER_TOWEL, "towel_weekend")));
        assertFalse(heater.isAutoMode());
        assertFalse(model(HEATER).supportTowel());

        ACDevice cooler = (ACDevice) model(COOLER);
        assertEquals(ACDevice.MODE_COOL, cooler.getControlMode());
        assertTrue(cooler.isCoolWork());
        assertFalse(cooler.isLocked());
        assertEquals(18.0F, cooler.getTuyereTemp(), 0.001F);
        assertEquals(ACDevice.FUN_MID, cooler.getFunSpeed());
        assertEquals(26.0F, cooler.getTemperature(), 0.001F);
        cooler.setControlMode(ACDevice.MODE_HEAT, mResult);
        cooler.setFunSpeed(ACDevice.FUN_HIGH, mResult);
        // an offline device refuses
        model(OFFLINE).setPowerState(false, mResult);
        idle();
        assertEquals("TTTTTTTTTTTF", mResults.toString());
        assertEquals(ACDevice.MODE_HEAT, value(COOLER, "app_control_mode"));
        assertEquals(ACDevice.FUN_HIGH, value(COOLER, "fun_speed"));
        assertEquals(1, value(OFFLINE, "power_state"));
    }
}
