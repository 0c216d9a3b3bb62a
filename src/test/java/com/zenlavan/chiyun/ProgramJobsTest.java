/*
 * Drives the week-program and towel-program screens of one heater-towel device under Robolectric.
 * Each test opens a program screen from the main screen's panel and clicks a row of its expandable
 * list to get the picker intent. It builds the picker from that intent, turns its wheels, then
 * backs out so the picker's result reaches the program screen, which writes to the cloud.
 * Assertions read the stored program strings back from AylaCloudStandIn. Each entry pairs minutes
 * after midnight with a temperature in tenths, so 07:00 at 21.0 is "420,210".
 */
package com.zenlavan.chiyun;

import static com.zenlavan.chiyun.DeviceTestSupport.HEATER_TOWEL;
import static com.zenlavan.chiyun.DeviceTestSupport.OFFLINE;
import static com.zenlavan.chiyun.DeviceTestSupport.card;
import static com.zenlavan.chiyun.DeviceTestSupport.dragWheel;
import static com.zenlavan.chiyun.DeviceTestSupport.forDevice;
import static com.zenlavan.chiyun.DeviceTestSupport.idle;
import static com.zenlavan.chiyun.DeviceTestSupport.startMain;
import static com.zenlavan.chiyun.DeviceTestSupport.string;
import static com.zenlavan.chiyun.DeviceTestSupport.text;
import static com.zenlavan.chiyun.DeviceTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.zenlavan.chiyun.nest.DayTimeTempSettingActivity;
import com.zenlavan.chiyun.nest.MainActivity;
import com.zenlavan.chiyun.nest.RestModeActivity;
import com.zenlavan.chiyun.nest.TemperatureTimeSettingsActivity;
import com.zenlavan.chiyun.nest.TowelSettingActivity;
import com.zenlavan.chiyun.nest.TowelTimeSettingsActivity;
import com.zenlavan.chiyun.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The week program and the towel program of a device, reached from the main
 * screen's panel, edited on their picker screens and written to the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramJobsTest {

    @Before
    public void setUp() {
        // Resets the cloud before each test, so every test starts from the same device values,
        // such as the work-day program "420,210|1080,190" that several tests compare against.
        AylaCloudStandIn.reset();
        DeviceTestSupport.loginAlice();
    }

    /**
     * Opens the program screen the panel entry of the selected device starts.
     */
    private static <T extends Activity> T openFromPanel(Class<T> screen, int entry) {
        MainActivity main = startMain();
        // Selecting the device's card makes the panel entries act on that device. The entry's
        // click only records an intent under Robolectric, so the started screen is built from that
        // intent by hand.
        card(main, HEATER_TOWEL).performClick();
        main.findViewById(entry).performClick();
        // setup and visible take the screen through resume and attach its window, so its list rows
        // can be clicked.
        T program = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        // Lets work the screen posted on opening run before the caller touches its list.
        idle();
        return program;
    }

    /**
     * Clicks a group, or a child of group 2 (work days), as the list does.
     */
    private static Intent click(Activity program, int group, int child) {
        ExpandableListView list = program.findViewById(R.id.el_temp_time_settings);
        // Group rows sit at flat positions equal to their index while the groups before them are
        // collapsed. An expanded group's children follow it, so child 0 of group 2 is position 3
        // (2 + 1 + 0).
        int position = group;
        if (child >= 0) {
            list.expandGroup(group);
            position = group + 1 + child;
        }
        // performItemClick dispatches to the list's group or child click handling for that flat
        // position, which starts the picker for a result.
        list.performItemClick(new View(program), position, 0);
        // The returned intent is the request that back later pairs with the picker's result.
        return shadowOf(program).getNextStartedActivityForResult().intent;
    }

    /**
     * Leaves the picker with back and hands its result to the program screen.
     */
    private static int back(Activity program, Intent pickerIntent, Activity picker) {
        // Back is the picker's only way out here. The tests expect RESULT_OK when a value ends
        // different from the one it opened with, and RESULT_CANCELED otherwise.
        picker.onBackPressed();
        // Robolectric does not route results between activities, so the picker's code and data are
        // delivered to the program screen's onActivityResult by hand.
        shadowOf(program).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Lets the resulting write and list refresh finish before values are read.
        idle();
        return shadowOf(picker).getResultCode();
    }

    @Test
    public void weekProgramTriggerAndRestMode() {
        TemperatureTimeSettingsActivity program = openFromPanel(TemperatureTimeSettingsActivity.class, R.id.tv_week_program);

        // work day trigger 07:00 21.0 -> 08:00 20.5
        Intent pick = click(program, 2, 0);
        DayTimeTempSettingActivity picker = Robolectric.buildActivity(DayTimeTempSettingActivity.class, pick).setup().visible().get();
        // Hour wheel up one step and temperature wheel down one half-degree step: 420 minutes
        // becomes 480, and 210 becomes 205.
        dragWheel(picker.findViewById(R.id.tp_hour), 1);
        dragWheel(picker.findViewById(R.id.tp_temp), -1);
        assertEquals(Activity.RESULT_OK, back(program, pick, picker));
        assertEquals("480,205|1080,190", value(HEATER_TOWEL, "prg_weekday"));
        // Only the edited entry changes; the weekend program keeps its values.
        assertEquals("480,220|1200,180", value(HEATER_TOWEL, "prg_weekend"));

        // Group 0 is the rest-mode row. A group click with child -1 expands nothing and opens
        // RestModeActivity.
        Intent mode = click(program, 0, -1);
        RestModeActivity restMode = Robolectric.buildActivity(RestModeActivity.class, mode).setup().get();
        restMode.findViewById(R.id.btn_reset_mode_two_days).performClick();
        assertEquals(Activity.RESULT_OK, back(program, mode, restMode));
        // prg_type now holds the two-day rest mode constant, and the row label follows it.
        assertEquals(Utils.RESET_MODE_TWO_DAYS, value(HEATER_TOWEL, "prg_type"));
        assertEquals(string(R.string.label_rest_mode_two_days), text(program, R.id.tv_reset_mode_value));
    }

    @Test
    public void weekProgramPicker_opensOnTheEntryAboveTheDeviceMinimum() {
        // with a minimum set temperature of 7.0 the wheel does not start at 5.0
        AylaCloudStandIn.deviceReports(HEATER_TOWEL, "min_set_temp", 70);
        TemperatureTimeSettingsActivity program = openFromPanel(TemperatureTimeSettingsActivity.class, R.id.tv_week_program);
        Intent pick = click(program, 2, 0);
        DayTimeTempSettingActivity picker = Robolectric.buildActivity(DayTimeTempSettingActivity.class, pick).setup().visible().get();
        // a touch that does not move keeps the 21.0 shown
        dragWheel(picker.findViewById(R.id.tp_temp), 0);
        // With no movement the picker reports nothing changed, so no write happens.
        assertEquals(Activity.RESULT_CANCELED, back(program, pick, picker));

        pick = click(program, 2, 0);
        picker = Robolectric.buildActivity(DayTimeTempSettingActivity.class, pick).setup().visible().get();
        // One step up from 21.0 gives 21.5, stored as 215. The wheel opened on 21.0 despite the
        // raised lower bound.
        dragWheel(picker.findViewById(R.id.tp_temp), 1);
        assertEquals(Activity.RESULT_OK, back(program, pick, picker));
        assertEquals("420,215|1080,190", value(HEATER_TOWEL, "prg_weekday"));
    }

    @Test
    public void pickers_returnNothingWhenNothingChanged() {
        TemperatureTimeSettingsActivity program = openFromPanel(TemperatureTimeSettingsActivity.class, R.id.tv_week_program);
        // Child 1 of work days is the second entry, at 1080 minutes.
        Intent pick = click(program, 2, 1);
        DayTimeTempSettingActivity picker = Robolectric.buildActivity(DayTimeTempSettingActivity.class, pick).setup().visible().get();
        // there and back again
        dragWheel(picker.findViewById(R.id.tp_minutes), 2);
        // The minutes wheel ends where it started, so the picker judges by final values, not by
        // whether it was touched.
        dragWheel(picker.findViewById(R.id.tp_minutes), -2);
        assertEquals(Activity.RESULT_CANCELED, back(program, pick, picker));

        Intent mode = click(program, 0, -1);
        RestModeActivity restMode = Robolectric.buildActivity(RestModeActivity.class, mode).setup().get();
        restMode.findViewById(R.id.btn_reset_mode_one_days).performClick();
        // Choosing one day and then none returns to the stored mode 0, so this result is cancelled
        // too.
        restMode.findViewById(R.id.btn_reset_mode_none).performClick();
        assertEquals(Activity.RESULT_CANCELED, back(program, mode, restMode));
        assertEquals("420,210|1080,190", value(HEATER_TOWEL, "prg_weekday"));
        // Neither the program nor the mode was written.
        assertEquals(0, value(HEATER_TOWEL, "prg_type"));
    }

    @Test
    public void refusedProgramWrite_showsSetTimeTempFailedAndTheDeviceValues() {
        // The OFFLINE device's screen is built straight from forDevice rather than opened from the
        // panel.
        TemperatureTimeSettingsActivity program = Robolectric.buildActivity(TemperatureTimeSettingsActivity.class,
                forDevice(TemperatureTimeSettingsActivity.class, OFFLINE)).setup().visible().get();
        idle();
        Intent pick = click(program, 2, 0);
        // The picker is skipped; the result it would return, 09:30 at 18.0, is injected directly.
        shadowOf(program).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("trigger_time_hour", 9).putExtra("trigger_time_minutes", 30).putExtra("trigger_temp", 18.0F));
        idle();
        assertEquals(string(R.string.set_time_temp_failed), ShadowToast.getTextOfLatestToast());
        // The refused write leaves the stored program untouched.
        assertEquals("420,210|1080,190", value(OFFLINE, "prg_weekday"));
        ExpandableListView list = program.findViewById(R.id.el_temp_time_settings);
        // The row is rebuilt from the adapter to check that the screen shows the device's 07:00
        // again rather than the refused 09:30.
        View row = list.getExpandableListAdapter().getChildView(2, 0, false, null, list);
        assertEquals(String.format(string(R.string.time_format), 7, 0), text(row, R.id.tv_day_time));
    }

    @Test
    public void towelProgramPeriod() {
        TowelTimeSettingsActivity program = openFromPanel(TowelTimeSettingsActivity.class, R.id.tv_towel_program);

        // work day period 06:00-08:00 -> 06:00-09:30
        Intent pick = click(program, 2, 0);
        TowelSettingActivity picker = Robolectric.buildActivity(TowelSettingActivity.class, pick).setup().visible().get();
        // End hour 8 becomes 9, then six minute steps reach 30, so the minutes wheel moves 5
        // minutes a step. The end becomes 570 (9 × 60 + 30).
        dragWheel(picker.findViewById(R.id.tp_hour_end), 1);
        dragWheel(picker.findViewById(R.id.tp_minutes_end), 6);
        assertEquals(Activity.RESULT_OK, back(program, pick, picker));
        assertEquals("360,570|1080,1200", value(HEATER_TOWEL, "towel_weekday"));
        // The weekend towel program is untouched.
        assertEquals("420,540|1140,1260", value(HEATER_TOWEL, "towel_weekend"));
    }

    @Test
    public void programEdits_keptWhenTheDeviceReportsWhileThePickerIsOpen() {
        TowelTimeSettingsActivity towel = openFromPanel(TowelTimeSettingsActivity.class, R.id.tv_towel_program);
        Intent pick = click(towel, 2, 0);
        TowelSettingActivity picker = Robolectric.buildActivity(TowelSettingActivity.class, pick).setup().visible().get();
        dragWheel(picker.findViewById(R.id.tp_hour_end), 1);
        // the room temperature changes meanwhile, and the program screens reload their lists
        AylaCloudStandIn.deviceReports(HEATER_TOWEL, "room_temp", 200);
        idle();
        assertEquals(Activity.RESULT_OK, back(towel, pick, picker));
        // The end-hour edit lands as 540 (09:00) even though the list reloaded while the picker
        // was open.
        assertEquals("360,540|1080,1200", value(HEATER_TOWEL, "towel_weekday"));

        TemperatureTimeSettingsActivity week = openFromPanel(TemperatureTimeSettingsActivity.class, R.id.tv_week_program);
        pick = click(week, 2, 0);
        AylaCloudStandIn.deviceReports(HEATER_TOWEL, "room_temp", 210);
        idle();
        // The week screen gets the same treatment, with its result injected after the reload.
        // 09:30 at 18.0 is stored as 570,180.
        shadowOf(week).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("trigger_time_hour", 9).putExtra("trigger_time_minutes", 30).putExtra("trigger_temp", 18.0F));
        idle();
        assertEquals("570,180|1080,190", value(HEATER_TOWEL, "prg_weekday"));
    }
}
