/*
 * Lets the user choose a start and an end time for one towel time slot on four wheel pickers, and
 * returns the choice to the caller. onCreate reads the slot index and the four time values from
 * the intent. initViews titles the screen with the slot's label and wires the wheels, and
 * updateViews fills the wheels from string resources and selects the current values. endSelect
 * records each wheel's final pick. On back or up, makeResult returns either a cancellation or all
 * four values, using the same keys they arrived with.
 */
package com.zenlavan.chiyun.nest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.widget.WheelView;

import java.util.ArrayList;

public class TowelSettingActivity extends BaseActivity implements WheelView.OnSelectListener {
    /**
     * Limits that set which hour and minute strings the wheels offer. MINUTE_GAP sets the default
     * index of the last minute, (55 + 1) / 5 = 11, which is used when 55 is not found.
     */
    public static int MIN_HOUR = 0;
    public static int MIN_MINUTE = 0;

    public static int MAX_HOUR = 23;
    public static int MAX_MINUTE = 55;
    public static int MINUTE_GAP = 5;

    private WheelView mStartHourPickerWheelView;
    private WheelView mStartMinutesPickerWheelView;

    private WheelView mEndHourPickerWheelView;
    private WheelView mEndMinutesPickerWheelView;


    /**
     * Filled by updateViews. The start and end wheels share the same hour list and the same minute
     * list.
     */
    private ArrayList<String> mHourString = new ArrayList<String>();
    private ArrayList<String> mMinutesString = new ArrayList<String>();

    /**
     * Chooses the slot's label from R.array.day_time_towel_strings, so it must lie within that
     * array.
     */
    private int mEditTriggerIndex = 0;

    private int mMinHour = MIN_HOUR;
    private int mMaxHour = MAX_HOUR;
    /**
     * Origin values keep the incoming times for comparison in makeResult. Current values follow
     * the wheels. Index values are positions in the resource arrays that updateViews finds.
     */
    private int mOriginStartHour = 0;
    private int mCurrentStartHour = 0;
    private int mCurrentStartHourIndex = 0;
    private int mOriginEndHour = 0;
    private int mCurrentEndHour = 0;
    private int mCurrentEndHourIndex = 0;

    private int mMinMinute = MIN_MINUTE;
    private int mMaxMinute = MAX_MINUTE;
    private int mCurrentStartMinute = 0;
    private int mCurrentStartMinuteIndex = 0;
    private int mOriginStartMinute = 0;
    private int mCurrentEndMinute = 0;
    private int mCurrentEndMinuteIndex = 0;
    private int mOriginEndMinute = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_time_towel_setting);
        getSupportActionBar().setTitle(R.string.towel_time_settings);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("trigger_index")) {
                mEditTriggerIndex = intent.getIntExtra("trigger_index", 0);
            }

            if (intent.hasExtra("trigger_time_hour")) {
                mCurrentStartHour = intent.getIntExtra("trigger_time_hour", 0);
                mOriginStartHour = mCurrentStartHour;
            }

            if (intent.hasExtra("trigger_time_minutes")) {
                mCurrentStartMinute = intent.getIntExtra("trigger_time_minutes", -1);
                mOriginStartMinute = mCurrentStartMinute;
            }

            if (intent.hasExtra("trigger_time_hour_end")) {
                mCurrentEndHour = intent.getIntExtra("trigger_time_hour_end", 0);
                mOriginEndHour = mCurrentEndHour;
            }

            if (intent.hasExtra("trigger_time_minutes_end")) {
                mCurrentEndMinute = intent.getIntExtra("trigger_time_minutes_end", -1);
                mOriginEndMinute = mCurrentEndMinute;
            }
        }

        initViews();
    }

    private void initViews() {

        String[] dayTimeTowelStrings = getResources().getStringArray(R.array.day_time_towel_strings);

        TextView tvTimeTop = findViewById(R.id.tv_time_string);
        // The title is R.string.time_set filled with the label for this slot.
        tvTimeTop.setText(String.format(getResources().getString(R.string.time_set), dayTimeTowelStrings[mEditTriggerIndex]));


        mStartHourPickerWheelView = findViewById(R.id.tp_hour);

        mStartMinutesPickerWheelView = findViewById(R.id.tp_minutes);


        mEndHourPickerWheelView = findViewById(R.id.tp_hour_end);

        mEndMinutesPickerWheelView = findViewById(R.id.tp_minutes_end);

        // All four wheels report to this activity, and endSelect tells them apart by view id.
        mStartHourPickerWheelView.setOnSelectListener(this);
        mStartMinutesPickerWheelView.setOnSelectListener(this);

        mEndHourPickerWheelView.setOnSelectListener(this);
        mEndMinutesPickerWheelView.setOnSelectListener(this);

        updateViews();
    }


    private void updateViews() {

        // Defaults used when the limits are not found in the arrays. A current value that is not
        // found keeps index 0.
        int minHourIndex = 0;
        int maxHourIndex = MAX_HOUR;

        int minMinuteIndex = 0;
        int maxMinuteIndex = (MAX_MINUTE + 1) / MINUTE_GAP;

        String[] mHourStrings = getResources().getStringArray(R.array.hour_strings);
        String[] mMinuteStrings = getResources().getStringArray(R.array.minute_strings);
        String[] mTempStrings = getResources().getStringArray(R.array.temp_strings);


        mMinHour = MIN_HOUR;
        mMaxHour = MAX_HOUR;
        // One pass finds where the hour limits sit and where the current start and end hours sit.
        // Each entry is parsed as an integer, so every entry of R.array.hour_strings must be
        // numeric.
        for (int i = 0; i < mHourStrings.length; ++i) {
            int hour = Integer.valueOf(mHourStrings[i]);

            if (hour == mMinHour) {
                minHourIndex = i;
            } else if (hour == mMaxHour) {
                maxHourIndex = i;
            }

            if (hour == mCurrentEndHour) {
                mCurrentEndHourIndex = i;
            }

            if (hour == mCurrentStartHour) {
                mCurrentStartHourIndex = i;
            }
        }

        // Copies the inclusive range between the limits into the wheel list.
        for (int i = minHourIndex; i <= maxHourIndex; ++i) {
            mHourString.add(mHourStrings[i]);
        }


        mMinMinute = MIN_MINUTE;
        mMaxMinute = MAX_MINUTE;
        // Same scan for minutes. A current minute missing from R.array.minute_strings leaves its
        // wheel at index 0.
        for (int i = 0; i < mMinuteStrings.length; ++i) {
            int minute = Integer.valueOf(mMinuteStrings[i]);
            if (minute == mMinMinute) {
                minMinuteIndex = i;
            } else if (minute == mMaxMinute) {
                maxMinuteIndex = i;
            }

            if (minute == mCurrentEndMinute) {
                mCurrentEndMinuteIndex = i;
            }

            if (minute == mCurrentStartMinute) {
                mCurrentStartMinuteIndex = i;
            }

        }

        for (int i = minMinuteIndex; i <= maxMinuteIndex; ++i) {
            mMinutesString.add(mMinuteStrings[i]);
        }


        mStartHourPickerWheelView.setData(mHourString);
        mStartHourPickerWheelView.setDefault(mCurrentStartHourIndex);

        mEndHourPickerWheelView.setData(mHourString);
        mEndHourPickerWheelView.setDefault(mCurrentEndHourIndex);


        mStartMinutesPickerWheelView.setData(mMinutesString);
        mStartMinutesPickerWheelView.setDefault(mCurrentStartMinuteIndex);

        mEndMinutesPickerWheelView.setData(mMinutesString);
        mEndMinutesPickerWheelView.setDefault(mCurrentEndMinuteIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The result is set before finish, so the caller receives it. onBackPressed does
                // the same before the default back handling.
                makeResult();
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        makeResult();
        super.onBackPressed();
    }


    /**
     * Values seen while the wheel scrolls are ignored. Only endSelect records a choice.
     */
    @Override
    public void selecting(int id, String text) {

    }

    /**
     * Parses the shown text of the settled wheel into the matching current value. This is why
     * every entry in the wheel lists must be an integer.
     */
    @Override
    public void endSelect(int id, int index, String text) {
        switch (id) {
            case R.id.tp_hour:
                mCurrentStartHour = Integer.valueOf(text);
                break;
            case R.id.tp_hour_end:
                mCurrentEndHour = Integer.valueOf(text);
                break;
            case R.id.tp_minutes:
                mCurrentStartMinute = Integer.valueOf(text);
                break;
            case R.id.tp_minutes_end:
                mCurrentEndMinute = Integer.valueOf(text);
                break;
            default:
                break;
        }
    }

    private void makeResult() {
        // Cancels when all four values match the incoming ones. For example, if the start stays
        // 8:00 and the end moves from 9:00 to 9:30, the result is RESULT_OK with 8, 0, 9 and 30.
        if ((mOriginStartMinute == mCurrentStartMinute) &&
                (mOriginStartHour == mCurrentStartHour) &&
                (mOriginEndMinute == mCurrentEndMinute) &&
                (mOriginEndHour == mCurrentEndHour)) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent retIntent = new Intent();
            retIntent.putExtra("trigger_time_hour", mCurrentStartHour);
            retIntent.putExtra("trigger_time_minutes", mCurrentStartMinute);

            retIntent.putExtra("trigger_time_hour_end", mCurrentEndHour);
            retIntent.putExtra("trigger_time_minutes_end", mCurrentEndMinute);

            setResult(Activity.RESULT_OK, retIntent);
        }
    }
}
