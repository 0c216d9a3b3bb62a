/*
 * Lets the user pick the hour, minute and temperature of one day trigger on three wheels, and
 * returns the picks to the caller. onCreate reads the trigger's values and its neighbors' times
 * from intent extras. initViews then wires the wheels, and updateViews fills them from
 * string-array resources and selects the current entries. endSelect keeps the current fields in
 * step with the wheels. On back or home, makeResult compares them with the values read at start
 * and sets RESULT_OK with the new values, or RESULT_CANCELED if nothing changed.
 */
package com.zenlavan.chiyun.nest;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.widget.WheelView;

import java.util.ArrayList;

/**
 * Used to edit the time and temperature of a day trigger.
 */
public class DayTimeTempSettingActivity extends BaseActivity implements WheelView.OnSelectListener {

    /**
     * endSelect tells these wheels apart by their view ids.
     */
    private WheelView mHourPickerWheelView;
    private WheelView mMinutesPickerWheelView;
    private WheelView mTempPickerWheelView;

    /**
     * Minutes move in steps of MINUTE_GAP, so the last minute in the hour is MAX_MINUTE, 55.
     */
    public static int MAX_HOUR = 23;
    public static int MIN_HOUR = 0;
    public static int MAX_MINUTE = 55;
    public static int MIN_MINUTE = 0;
    public static int MINUTE_GAP = 5;


    /**
     * Entries shown on each wheel, each a slice of a full resource array built by updateViews.
     */
    private ArrayList<String> mHourString = new ArrayList<>();
    private ArrayList<String> mMinutesString = new ArrayList<>();
    private ArrayList<String> mTempString = new ArrayList<>();

    //trigger being edited, used to determine the min and max time selection range
    //of a trigger depending on its neighbors.
    private int mEditTriggerIndex = 0;
    /**
     * Time window of the edited trigger. The previous and next fields stay -1 when the caller
     * passes no neighbor time.
     */
    private int mMinHour = MIN_HOUR;
    private int mMaxHour = MAX_HOUR;
    private int mPriviousHour = -1;
    private int mNextHour = -1;
    /**
     * Values as read at start, which makeResult compares against to decide whether anything
     * changed.
     */
    private int mOriginHour = 0;
    private int mCurrentHour = 0;
    /**
     * Index of the current value within the full resource array, not within the shown slice.
     */
    private int mCurrentHourIndex = 0;

    private int mMinMinute = MIN_MINUTE;
    private int mMaxMinute = MAX_MINUTE;
    private int mPriviousMinute = -1;
    private int mNextMinute = -1;
    private int mCurrentMinute = 0;
    private int mCurrentMinuteIndex = 0;
    private int mOriginMinute = 0;

    /**
     * Default temperature range and start value, replaced by the intent extras when present.
     */
    private float mMinTemp = 5.0f;
    private float mMaxTemp = 60.0f;
    private float mCurrentTemp = 20.0f;
    private int mCurrentTempIndex = 0;
    private float mOriginTemp = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_time_temp_setting);

        getSupportActionBar().setTitle(R.string.temp_time_settings);

        Intent intent = getIntent();
        // Each extra is read only when present, so a missing one leaves its field at its default.
        // The origin copies are taken here, before any wheel change.
        if (intent != null) {
            if (intent.hasExtra("trigger_index")) {
                mEditTriggerIndex = intent.getIntExtra("trigger_index", 0);
            }
            if (intent.hasExtra("trigger_time_hour")) {
                mCurrentHour = intent.getIntExtra("trigger_time_hour", 0);
                mOriginHour = mCurrentHour;
            }
            if (intent.hasExtra("trigger_time_minutes")) {
                mCurrentMinute = intent.getIntExtra("trigger_time_minutes", -1);
                mOriginMinute = mCurrentMinute;
            }
            if (intent.hasExtra("trigger_time_hour_next")) {
                mNextHour = intent.getIntExtra("trigger_time_hour_next", -1);
            }
            if (intent.hasExtra("trigger_time_minutes_next")) {
                mNextMinute = intent.getIntExtra("trigger_time_minutes_next", -1);
            }
            if (intent.hasExtra("trigger_time_hour_privious")) {
                mPriviousHour = intent.getIntExtra("trigger_time_hour_privious", -1);
            }
            if (intent.hasExtra("trigger_time_minutes_privious")) {
                mPriviousMinute = intent.getIntExtra("trigger_time_minutes_privious", -1);
            }
            if (intent.hasExtra("trigger_temp")) {
                mCurrentTemp = intent.getFloatExtra("trigger_temp", 5.0f);
                mOriginTemp = mCurrentTemp;
            }
            if (intent.hasExtra("trigger_temp_min")) {
                mMinTemp = intent.getFloatExtra("trigger_temp_min", 5.0f);
            }
            if (intent.hasExtra("trigger_temp_max")) {
                mMaxTemp = intent.getFloatExtra("trigger_temp_max", 60.0f);
            }
        }

        initViews();
    }

    private void initViews(){
        String[] dayRecordTrigger = getResources().getStringArray(R.array.day_time_temp_strings);

        TextView tvTimeString = findViewById(R.id.tv_time_string);
        // The trigger index picks this trigger's label from day_time_temp_strings, so it must lie
        // within that array.
        tvTimeString.setText(String.format( getResources().getString(R.string.time_set),
                dayRecordTrigger[mEditTriggerIndex]));

        mHourPickerWheelView = findViewById(R.id.tp_hour);
        mMinutesPickerWheelView = findViewById(R.id.tp_minutes);
        mTempPickerWheelView = findViewById(R.id.tp_temp);

        // Listeners are set before updateViews gives the wheels their data and default positions.
        mHourPickerWheelView.setOnSelectListener(this);
        mMinutesPickerWheelView.setOnSelectListener(this);
        mTempPickerWheelView.setOnSelectListener(this);

        updateViews();
    }

    /**
     * Each call appends to the list fields, so it runs only once, from initViews.
     */
    private void updateViews(){
        String[] hours = getResources().getStringArray(R.array.hour_strings);
        String[] minutes = getResources().getStringArray(R.array.minute_strings);
        String[] temps = getResources().getStringArray(R.array.temp_strings);

        // A next trigger at a later hour caps only the hour. One in the same hour also caps
        // minutes one gap before it: next at 8:10 with current hour 8 gives a max minute of 5,
        // floored at 0. An earlier next hour ends the screen. A value of 0 or -1 skips this check.
        if(mNextHour > 0) {
            if (mNextHour > mCurrentHour) {
                mMaxHour = mNextHour;
                mMaxMinute = MAX_MINUTE;
            } else if (mNextHour == mCurrentHour) {
                mMaxHour = mNextHour;
                mMaxMinute = mNextMinute - MINUTE_GAP;
                if (mMaxMinute < MIN_MINUTE) {
                    mMaxMinute = MIN_MINUTE;
                }
            } else {
                LogUtil.e("error next trigger hour:"+mNextHour+" current trigger hour:"+mCurrentHour);
                finish();
                return;
            }
        } else if (mCurrentHour <= MAX_HOUR) {
            mMaxHour = MAX_HOUR;
            mMaxMinute = MAX_MINUTE;
        }

        // The previous trigger is checked the same way. An earlier-hour conflict calls finish
        // without setResult, so the caller gets Android's default canceled result.
        if(mPriviousHour > 0) {
            if (mPriviousHour < mCurrentHour) {
                mMinHour = mPriviousHour;
                mMinMinute = MAX_MINUTE;
            } else if (mPriviousHour == mCurrentHour) {
                mMinHour = mCurrentHour;
                mMinMinute = mPriviousMinute;
                if (mMinMinute >= MAX_MINUTE) {
                    mMinMinute = MIN_MINUTE;
                }
            } else {
                LogUtil.e("error privious trigger hour:"+mPriviousHour+" current trigger hour:"+mCurrentHour);
                finish();
                return;
            }
        }

        mMinHour = MIN_HOUR;
        mMaxHour = MAX_HOUR;

        int minHourPos = 0;
        int maxHourPos = 23;

        // One scan finds the positions of both bounds and of the current hour. The else-if keeps
        // one entry from being both bounds. If nothing matches, the position defaults stay and the
        // current index stays 0.
        for(int i = 0;i < hours.length;i++) {
            int hour = Integer.valueOf(hours[i]);
            if(hour == mMinHour){
                minHourPos = i;
            } else if(hour == mMaxHour) {
                maxHourPos = i;
            }

            if(hour == mCurrentHour){
                mCurrentHourIndex = i;
            }
        }

        // Copies the inclusive slice between the two bound positions.
        for(int i = minHourPos;i <= maxHourPos;i++) {
            mHourString.add(hours[i]);
        }

        mMinMinute = MIN_MINUTE;
        mMaxMinute = MAX_MINUTE;

        int minMinutePos = 0;
        int maxMinutePos = 11;

        // Same scan as for hours: it finds the minute bounds and the current minute by value.
        for(int i = 0;i < minutes.length;i++) {
            int minute = Integer.valueOf(minutes[i]);
            if(minute == mMinMinute){
                minMinutePos = i;
            } else if(minute == mMaxMinute) {
                maxMinutePos = i;
            }

            if(minute == mCurrentMinute){
                mCurrentMinuteIndex = i;
            }
        }

        for(int i = minMinutePos;i <= maxMinutePos;i++) {
            mMinutesString.add(minutes[i]);
        }

        int minTempPos = 0;
        int maxTempPos = 110;

        for(int i = 0;i < temps.length;i++) {
            // Temperatures are compared as whole tenths so fractional values match without float
            // equality. An entry "20.5" becomes 205, which matches a current temperature of 20.5f.
            int temp = (int)(10.F*Float.valueOf(temps[i]));
            if(temp == (int)(10.F*mMinTemp)){
                minTempPos = i;
            } else if(temp == (int)(10.F*mMaxTemp)) {
                maxTempPos = i;
            }

            if(temp == (int)(10.F*mCurrentTemp)){
                mCurrentTempIndex = i;
            }
        }

        // Inclusive slice, so the current index must be shifted by minTempPos when set below.
        for(int i = minTempPos;i <= maxTempPos;i++) {
            mTempString.add(temps[i]);
        }

        // The current indexes were found in the full arrays. The hour and minute lists start at
        // position 0; the temperature list starts at minTempPos.
        mHourPickerWheelView.setData(mHourString);
        mHourPickerWheelView.setDefault(mCurrentHourIndex);
        mMinutesPickerWheelView.setData(mMinutesString);
        mMinutesPickerWheelView.setDefault(mCurrentMinuteIndex);
        mTempPickerWheelView.setData(mTempString);
        mTempPickerWheelView.setDefault(mCurrentTempIndex - minTempPos);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The result is set before finish so the caller receives it.
            makeResult();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // makeResult must run before super.onBackPressed, which finishes the activity.
        makeResult();
        super.onBackPressed();
    }

    /**
     * Mid-scroll updates are ignored. Only the settled selection reported to endSelect changes
     * state.
     */
    @Override
    public void selecting(int id, String text) {

    }

    @Override
    public void endSelect(int id, int index, String text) {
        switch (id) {
            case R.id.tp_hour:
                // The wheel text is parsed back into a number, so the shown strings must be plain
                // numerals.
                mCurrentHour = Integer.valueOf(text);
                break;
            case R.id.tp_minutes:
                mCurrentMinute = Integer.valueOf(text);
                break;
            case R.id.tp_temp:
                mCurrentTemp = Float.valueOf(text);
                break;
        }
    }

    private void makeResult() {
        // Any change returns all three values, not just the changed one. Moving only the
        // temperature still sends the unchanged hour and minute.
        if((mOriginMinute != mCurrentMinute)
        || (mOriginHour != mCurrentHour)
        || (mOriginTemp != mCurrentTemp)) {
            Intent data = new Intent();
            data.putExtra("trigger_time_hour", mCurrentHour);
            data.putExtra("trigger_time_minutes", mCurrentMinute);
            data.putExtra("trigger_temp", mCurrentTemp);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
    }
}
