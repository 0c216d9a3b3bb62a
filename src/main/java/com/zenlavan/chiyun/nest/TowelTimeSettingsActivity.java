/*
 * Shows and edits a device's towel heating schedule in an expandable list of four groups: group 0
 * shows the rest mode, group 1 is a title, and groups 2 and 3 hold the weekday and rest-day time
 * triggers. The GenericDevice model is found from the "device_id" extra. updateViews copies the
 * rest mode and both trigger lists from it into fields that the inner adapter reads on every
 * redraw. Tapping group 0 or a trigger row opens another screen for a result, and onActivityResult
 * writes the choice back to the model, whose callback reloads the view. A device listener reloads
 * on field or property changes and closes the screen when the device is removed.
 */
package com.zenlavan.chiyun.nest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.GenericDevice;
import com.zenlavan.chiyun.beans.TowelTrigger;
import com.zenlavan.chiyun.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the list's group-click, child-click, expand and collapse listener;
 * initViews registers it for each of the four.
 */
public class TowelTimeSettingsActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener {

    /**
     * Request codes that let onActivityResult tell the rest-mode picker's result apart from the
     * trigger editor's.
     */
    private static final int CODE_SET_RESET_MODE_REQUEST = 0xA0;
    private static final int CODE_SET_TRIGGER_REQUEST = 0xA1;

    private ExpandableAdapter mExpandableAdapter;
    private Toast mToast;
    private TextView mRestModeTextView;
    private ImageView mWorkDaysGroupIndicator; // 工作日指示器
    private ImageView mRestDaysGroupIndicator; // 休息日指示器
    private GenericDevice mModel;
    /**
     * Used as an index into R.array.rest_mode_strings when the group-0 row is drawn, so it must
     * stay within that array. updateViews refreshes it from the model's week program type.
     */
    private int mResetMode = 0;// 常规模式的值
    /**
     * updateViews replaces these lists rather than filling them, so each refresh swaps in whatever
     * list objects the model returns.
     */
    private List<TowelTrigger> mWorkDaysTimerTriggerArray = new ArrayList<>();// 工作日
    private List<TowelTrigger> mRestDaysTimerTriggerArray = new ArrayList<>();// 休息日
    private TowelTrigger mEditTrigger = null;
    /**
     * Position of mEditTrigger in its list. A device change reloads both lists while the trigger
     * screen is open, so the result is applied to the entry at this position in the current list.
     */
    private int mEditTriggerIndex;
    /**
     * Picks which list a trigger result applies to and which list setTimeTowel sends: true for
     * weekdays (group 2), false for rest days (group 3). onChildClick sets it.
     */
    private boolean mChangeWorkingDay = true;

    /**
     * 设备状态改变listener
     */
    private AylaDevice.DeviceChangeListener mDeviceChangeListener = new AylaDevice.DeviceChangeListener() {

        @Override
        public void deviceChanged(AylaDevice aylaDevice, Change change) {

            // Only field and property changes reload the view. Every other change type is cast to
            // ListChange below, so the cast assumes no third kind arrives here.
            if (change.getType() == Change.ChangeType.Field || change.getType() == Change.ChangeType.Property) {
                LogUtil.e("-----updateViews");
                updateViews();
            } else {
                ListChange listChange = (ListChange) change;
                if (listChange.getRemovedIdentifiers().contains(mModel.getDevice().getDsn())) {
                    finish();// 设备被删除
                }
            }
        }

        @Override
        public void deviceError(AylaDevice aylaDevice, AylaError aylaError) {
        }

        @Override
        public void deviceLanStateChanged(AylaDevice aylaDevice, boolean lanModeEnabled) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_time_settings);

        getSupportActionBar().setTitle(R.string.towel_time_settings);
        if (getIntent() != null) {
            // 获取当前设备
            String dsn = getIntent().getStringExtra("device_id");
            // Resolves the device from the DSN in the extra and wraps it in its view model. The
            // rest of the screen assumes mModel is set after this.
            AylaDevice device = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn);
            mModel = (GenericDevice) AMAPCore.sharedInstance().getSessionParameters().viewModelProvider
                    .viewModelForDevice(device);
        }

        // initViews must run before updateViews, because updateViews notifies mExpandableAdapter,
        // which initViews creates.
        initViews();
        updateViews();
        // The listener is added after the first load, and onDestroy removes the same instance.
        mModel.getDevice().addListener(mDeviceChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mModel.getDevice().removeListener(mDeviceChangeListener);
    }

    private void initViews() {
        ExpandableListView expandableList = findViewById(R.id.el_temp_time_settings);
        // The built-in indicator is hidden. Groups 2 and 3 draw their own arrow image, set in
        // getGroupView and in the expand and collapse callbacks.
        expandableList.setGroupIndicator(null);
        mExpandableAdapter = new ExpandableAdapter(this);
        expandableList.setAdapter(mExpandableAdapter);

        expandableList.setOnGroupClickListener(this);
        expandableList.setOnChildClickListener(this);
        expandableList.setOnGroupExpandListener(this);
        expandableList.setOnGroupCollapseListener(this);
    }

    private void updateViews() {
        // Reassigns the fields to the model's current values and lists, then redraws; the adapter
        // reads these fields directly on each call.
        mResetMode = mModel.getWeekProgramType();
        mWorkDaysTimerTriggerArray = mModel.getWeekdayTowelTriggers();
        mRestDaysTimerTriggerArray = mModel.getWeekendTowelTriggers();
        mExpandableAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or editor leaves the mode, the lists and the device untouched.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case CODE_SET_RESET_MODE_REQUEST:
                if (data != null && data.hasExtra("rest_mode")) {
                    // The default is the current mode, so only a different chosen value updates
                    // the label and is sent to the device.
                    int resetMode = data.getIntExtra("rest_mode", mResetMode);
                    if (resetMode != mResetMode) {// 当前和选择的不一样才重新设置
                        String[] resetModeStrings = getResources().getStringArray(R.array.rest_mode_strings);
                        // The label changes before the device confirms. setRestMode's callback
                        // reloads mResetMode from the model whether or not the write succeeds.
                        mRestModeTextView.setText(resetModeStrings[resetMode]);
                        setRestMode(resetMode);
                    }
                }
                break;
            case CODE_SET_TRIGGER_REQUEST:
                if (data != null) {
                    // Each missing extra counts as 0, so a result carrying no times sets the
                    // trigger to 00:00 to 00:00.
                    int trigger_time_hour = 0;
                    int trigger_time_minutes = 0;
                    int trigger_time_hour_end = 0;
                    int trigger_time_minutes_end = 0;
                    if (data.hasExtra("trigger_time_hour")) {
                        trigger_time_hour = data.getIntExtra("trigger_time_hour", 0);
                    }
                    if (data.hasExtra("trigger_time_minutes")) {
                        trigger_time_minutes = data.getIntExtra("trigger_time_minutes", 0);
                    }
                    if (data.hasExtra("trigger_time_hour_end")) {
                        trigger_time_hour_end = data.getIntExtra("trigger_time_hour_end", 0);
                    }
                    if (data.hasExtra("trigger_time_minutes_end")) {
                        trigger_time_minutes_end = data.getIntExtra("trigger_time_minutes_end", 0);
                    }
                    // Takes the entry from the list that mChangeWorkingDay selects, not from the
                    // reference stored when the editor was opened.
                    mEditTrigger = (mChangeWorkingDay ? mWorkDaysTimerTriggerArray
                            : mRestDaysTimerTriggerArray).get(mEditTriggerIndex);
                    // Times are stored as minutes since midnight. For example, 8:30 to 22:15
                    // becomes start 8*60+30 = 510 and end 22*60+15 = 1335.
                    mEditTrigger.setStart(trigger_time_hour * 60 + trigger_time_minutes);
                    mEditTrigger.setEnd(trigger_time_hour_end * 60 + trigger_time_minutes_end);
                    // Redraws with the new times at once, then sends the whole list for that day
                    // type to the device.
                    mExpandableAdapter.notifyDataSetChanged();
                    setTimeTowel();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (groupPosition == 0) {// 选择常规模式
            Intent selectRestMode = new Intent(this, RestModeActivity.class);
            selectRestMode.putExtra("rest_mode", mResetMode);
            startActivityForResult(selectRestMode, CODE_SET_RESET_MODE_REQUEST);
        }
        // Returning false lets the list still expand or collapse the group after this handler.
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Stored before branching. A child of any group other than 2 or 3 changes nothing else.
        mEditTriggerIndex = childPosition;
        if (groupPosition == 2) {// 工作日
            mChangeWorkingDay = true;
            mEditTrigger = mWorkDaysTimerTriggerArray.get(childPosition);
            TowelTrigger preTrigger = null;
            TowelTrigger nextTrigger = null;
            if ((childPosition - 1) > 0) {
                preTrigger = mWorkDaysTimerTriggerArray.get(childPosition - 1);
            }
            if ((childPosition + 1) < mWorkDaysTimerTriggerArray.size()) {
                nextTrigger = mWorkDaysTimerTriggerArray.get(childPosition + 1);
            }
            Intent intent = new Intent(this, TowelSettingActivity.class);
            // The editor receives the index plus start and end split into hour and minute.
            // onActivityResult reads back the four time extras under the same names.
            intent.putExtra("trigger_index", childPosition);
            intent.putExtra("trigger_time_hour", getStartHour(mEditTrigger));
            intent.putExtra("trigger_time_minutes", getStartMin(mEditTrigger));
            intent.putExtra("trigger_time_hour_end", getEndHour(mEditTrigger));
            intent.putExtra("trigger_time_minutes_end", getEndMin(mEditTrigger));
            startActivityForResult(intent, CODE_SET_TRIGGER_REQUEST);
        } else if (groupPosition == 3) {// 休息日
            mChangeWorkingDay = false;
            mEditTrigger = mRestDaysTimerTriggerArray.get(childPosition);
            TowelTrigger preTrigger = null;
            TowelTrigger nextTrigger = null;
            if ((childPosition - 1) > 0) {
                preTrigger = mRestDaysTimerTriggerArray.get(childPosition - 1);
            }
            if ((childPosition + 1) < mRestDaysTimerTriggerArray.size()) {
                nextTrigger = mRestDaysTimerTriggerArray.get(childPosition + 1);
            }
            Intent intent = new Intent(this, TowelSettingActivity.class);
            intent.putExtra("trigger_index", childPosition);
            intent.putExtra("trigger_time_hour", getStartHour(mEditTrigger));
            intent.putExtra("trigger_time_minutes", getStartMin(mEditTrigger));
            intent.putExtra("trigger_time_hour_end", getEndHour(mEditTrigger));
            intent.putExtra("trigger_time_minutes_end", getEndMin(mEditTrigger));
            startActivityForResult(intent, CODE_SET_TRIGGER_REQUEST);
        }
        // Returns true for every child click, including those that open nothing.
        return true;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // The indicator fields hold the image view last bound for that group in getGroupView, and
        // stay null until that group's row has been drawn once.
        if(groupPosition == 2 && mWorkDaysGroupIndicator != null){
            mWorkDaysGroupIndicator.setImageResource(R.drawable.arrow_down);
        }else if(groupPosition == 3 && mRestDaysGroupIndicator != null){
            mRestDaysGroupIndicator.setImageResource(R.drawable.arrow_down);
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        if(groupPosition == 2 && mWorkDaysGroupIndicator != null){
            mWorkDaysGroupIndicator.setImageResource(R.drawable.arrow_up);
        }else if(groupPosition == 3 && mRestDaysGroupIndicator != null){
            mRestDaysGroupIndicator.setImageResource(R.drawable.arrow_up);
        }
    }

    /**
     * One Toast is kept and its text replaced, so repeated messages reuse it instead of creating a
     * new toast each time.
     */
    private void showToast(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(msg);
        }
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void setRestMode(int mode) {
        // The callback reloads everything from the model whether or not the write succeeded, and
        // shows a toast only on failure.
        mModel.setWeekProgramType(mode, new GenericDevice.ResultListener() {
            @Override
            public void onResult(boolean success) {
                updateViews();
                if (!success) {
                    showToast(getString(R.string.set_time_temp_failed));
                }
            }
        });
    }

    private void setTimeTowel() {
        // Uses the same reload-then-toast-on-failure pattern as setRestMode.
        GenericDevice.ResultListener listener = new GenericDevice.ResultListener() {
            @Override
            public void onResult(boolean success) {
                updateViews();
                if (!success) {
                    showToast(getString(R.string.set_time_temp_failed));
                }
            }
        };
        // Only the list being edited is sent; the other day type's triggers are not written.
        if (mChangeWorkingDay) {
            mModel.setWeekdayTowelTriggers(mWorkDaysTimerTriggerArray, listener);
        } else {
            mModel.setWeekendTowelTriggers(mRestDaysTimerTriggerArray, listener);
        }
    }

    /**
     * As an inner class, the adapter reads the activity's mode and trigger lists on every call. It
     * also stores the rest-mode label and the group arrow views back into activity fields.
     */
    public class ExpandableAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater mInflater;
        private Context mContext;

        public ExpandableAdapter(Context context) {
            this.mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Only groups 2 and 3 have children, one per trigger; groups 0 and 1 are single rows.
            if(groupPosition == 2){
                return mWorkDaysTimerTriggerArray.size();
            }else if(groupPosition == 3){
                return mRestDaysTimerTriggerArray.size();
            }
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            LogUtil.e("getChildView groupPosition:"+groupPosition+" childPosition:"+childPosition+" mRestDaysTimerTriggerArray size:"+mRestDaysTimerTriggerArray.size()+
                    " mWorkDaysTimerTriggerArray size:"+mWorkDaysTimerTriggerArray.size());
            if (convertView == null) {
                // Rows are recycled: a view is inflated only when none is passed in, then refilled
                // on every call.
                convertView = mInflater.inflate(R.layout.item_temp_time_child, parent, false);
            }

            String[] dayTimeStrings = getResources().getStringArray(R.array.day_time_towel_strings);

            TextView dayTimeDescTextView = convertView.findViewById(R.id.tv_day_time_des);
            TextView dayTimeTextView = convertView.findViewById(R.id.tv_day_time);
            TextView dayTempDescTextView = convertView.findViewById(R.id.tv_day_temp_des);
            TextView dayTempTexView = convertView.findViewById(R.id.tv_day_temp);

            TowelTrigger towelTrigger = null;
            // If the position lies outside its group's list, or the group is neither 2 nor 3, the
            // view is returned without being filled.
            if(groupPosition == 2 && childPosition < mWorkDaysTimerTriggerArray.size()){
                towelTrigger = mWorkDaysTimerTriggerArray.get(childPosition);
            }else if(groupPosition == 3 && childPosition < mRestDaysTimerTriggerArray.size()){
                towelTrigger = mRestDaysTimerTriggerArray.get(childPosition);
            }else{
              LogUtil.e("getChildView groupPosition:"+groupPosition+" childPosition:"+childPosition+" mRestDaysTimerTriggerArray size:"+mRestDaysTimerTriggerArray.size()+
                      " mWorkDaysTimerTriggerArray size:"+mWorkDaysTimerTriggerArray.size());
              return convertView;

            }
            // Splits minutes since midnight for display through R.string.time_format; for example,
            // 1335 gives 22 and 15.
            int hour = getStartHour(towelTrigger);
            int minutes = getStartMin(towelTrigger);
            int hour_end = getEndHour(towelTrigger);
            int minutes_end = getEndMin(towelTrigger);
            // The row label is taken from R.array.day_time_towel_strings by position. A trigger
            // past the end of that array only logs and keeps whatever label the view already had.
            if(childPosition < dayTimeStrings.length){
                dayTimeDescTextView.setText(dayTimeStrings[childPosition]);
            }else{
                LogUtil.e("getChildView groupPosition:"+groupPosition+" childPosition:"+childPosition+" ERROR!");
            }

            dayTempDescTextView.setText(R.string.towel_set_to);
            dayTimeTextView
                    .setText(String.format(getResources().getString(R.string.time_format), hour, minutes));
            dayTempTexView
                    .setText(String.format(getResources().getString(R.string.time_format), hour_end, minutes_end));
            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // Fixed at four groups: rest mode row, time settings title, weekday group and rest-day
            // group, at positions 0 to 3.
            return 4;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_temp_time_group, parent, false);
            }

            // One group layout serves all four rows. Each branch shows the part it needs and hides
            // the others, which also resets a recycled view.
            LinearLayout resetModeLayout = convertView.findViewById(R.id.ll_reset_mode);
            TextView timeTempDescTextView = convertView.findViewById(R.id.tv_time_temp_des);
            TextView timeTempValueTextView = convertView.findViewById(R.id.tv_time_temp_value);

            LinearLayout timeTempLayout = convertView.findViewById(R.id.ll_time_temp);
            if (groupPosition == 0) {// 常规模式
                resetModeLayout.setVisibility(View.VISIBLE);
                timeTempDescTextView.setVisibility(View.GONE);
                timeTempLayout.setVisibility(View.GONE);

                String[] resetModeStrings = getResources().getStringArray(R.array.rest_mode_strings);
                // The label view is saved so onActivityResult can show the new mode text without
                // redrawing the list.
                mRestModeTextView = convertView.findViewById(R.id.tv_reset_mode_value);
                mRestModeTextView.setText(resetModeStrings[mResetMode]);

            } else if (groupPosition == 1) {// 时间设置标题
                resetModeLayout.setVisibility(View.GONE);
                timeTempDescTextView.setVisibility(View.VISIBLE);
                timeTempDescTextView.setText(R.string.time_towel_settings);
                timeTempLayout.setVisibility(View.GONE);

            } else {
                resetModeLayout.setVisibility(View.GONE);
                timeTempDescTextView.setVisibility(View.GONE);
                timeTempLayout.setVisibility(View.VISIBLE);

                if (groupPosition == 2) {// 工作日
                    timeTempValueTextView.setText(R.string.work_days);
                    // Kept so onGroupExpand and onGroupCollapse can swap the arrow. On each redraw
                    // the arrow is also set from isExpanded.
                    mWorkDaysGroupIndicator = convertView.findViewById(R.id.iv_group_indicator);
                    if(isExpanded){
                        mWorkDaysGroupIndicator.setImageResource(R.drawable.arrow_up);
                    }else{
                        mWorkDaysGroupIndicator.setImageResource(R.drawable.arrow_down);
                    }
                } else if (groupPosition == 3) {// 休息日
                    timeTempValueTextView.setText(R.string.rest_days);
                    mRestDaysGroupIndicator = convertView.findViewById(R.id.iv_group_indicator);
                    if(isExpanded){
                        mRestDaysGroupIndicator.setImageResource(R.drawable.arrow_up);
                    }else{
                        mRestDaysGroupIndicator.setImageResource(R.drawable.arrow_down);
                    }
                }
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, so they are not stable across data changes.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so onChildClick fires for each trigger row.
            return true;
        }
    }

    private int getStartHour(TowelTrigger trigger){
        // Returns 0 for a null trigger or a zero start. Otherwise it gives whole hours, e.g. 510 /
        // 60 = 8.
        if(trigger == null || trigger.getStart() == 0){
            return 0;
        }
        return trigger.getStart()/60;
    }
    /**
     * Gives the minutes left after the whole hours, e.g. 510 % 60 = 30.
     */
    private int getStartMin(TowelTrigger trigger){
        if(trigger == null || trigger.getStart() == 0){
            return 0;
        }
        return trigger.getStart()%60;
    }
    /**
     * Applies the same split to the end value, e.g. 1335 gives hour 22 here and minute 15 in
     * getEndMin.
     */
    private int getEndHour(TowelTrigger trigger){
        if(trigger == null || trigger.getEnd() == 0){
            return 0;
        }
        return trigger.getEnd()/60;
    }
    private int getEndMin(TowelTrigger trigger){
        if(trigger == null || trigger.getEnd() == 0){
            return 0;
        }
        return trigger.getEnd()%60;
    }
}
