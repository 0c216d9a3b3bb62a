/*
 * Shows and edits a device's weekly heating program in a four-group expandable list. Group 0 shows
 * the rest mode and opens RestModeActivity. Group 1 is a plain description row. Groups 2 and 3
 * list the weekday and weekend temperature triggers, and each child opens
 * DayTimeTempSettingActivity. Picks come back through onActivityResult, which writes them to the
 * device through GenericDevice. Each write's callback, and each device field or property change,
 * reloads the rest mode and trigger lists through updateViews. The choice of list and entry for an
 * edit is kept between onChildClick and the result in mChangeWorkingDay and mEditTriggerIndex.
 */
package com.zenlavan.chiyun.nest;

import android.app.Activity;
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
import com.zenlavan.chiyun.beans.Trigger;
import com.zenlavan.chiyun.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own list for group clicks, child clicks, expands and collapses. initViews wires
 * all four listeners.
 */
public class TemperatureTimeSettingsActivity extends BaseActivity implements
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener {

    /**
     * Reads the activity's trigger fields directly, so calling notifyDataSetChanged after
     * updateViews swaps the lists redraws the rows from them.
     */
    private ExpandableAdapter mExpandableAdapter;
    /**
     * View model found through the DSN passed as "device_id". It supplies the rest mode, the
     * trigger lists and the temperature limits, and it receives every write.
     */
    private GenericDevice mModel;

    /**
     * Taken from group 0's view each time getGroupView binds it. onActivityResult writes the new
     * label into it straight away.
     */
    private TextView mRestModeTextView; /* TextView for RestMode */

    /**
     * Holds the model's week program type. It indexes R.array.rest_mode_strings in getGroupView
     * and onActivityResult, so it must lie within that array.
     */
    private int mResetMode = 0; /* mResetMode from local */

    /**
     * Taken from the group views in getGroupView. It stays null until that group has been drawn,
     * which is why the expand and collapse handlers check for null.
     */
    private ImageView mRestDaysGroupIndicator;
    private ImageView mWorkDaysGroupIndicator;

    /**
     * Replaced as a whole by updateViews with the model's weekday list. Child positions of group 2
     * index into it, and those of group 3 index into the weekend list below.
     */
    private List<Trigger> mWorkDaysTimerTriggerArray = new ArrayList<Trigger>();
    private List<Trigger> mRestDaysTimerTriggerArray = new ArrayList<Trigger>();

    /**
     * Set in onChildClick and changed in place by a CODE_SET_TRIGGER_REQUEST result, so a trigger
     * must have been picked before that result arrives. The result takes the entry at
     * mEditTriggerIndex from the current list, since a device change reloads the lists while the
     * trigger screen is open.
     */
    private Trigger mEditTrigger = null;
    /**
     * Position of the clicked child within the chosen list.
     */
    private int mEditTriggerIndex;
    /**
     * Request codes that let onActivityResult tell the rest mode picker's result apart from the
     * trigger editor's.
     */
    private final static int CODE_SET_RESET_MODE_REQUEST = 0xa0;
    private final static int CODE_SET_TRIGGER_REQUEST = 0xa1;

    /**
     * True when the last clicked child was in group 2 (weekdays) and false for group 3. It chooses
     * the list that a trigger result edits and the list that setTimeTemp sends.
     */
    private boolean mChangeWorkingDay = true;

    /**
     * One toast is reused, so a new failure message replaces the text instead of queueing another
     * toast.
     */
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_time_settings);

        getSupportActionBar().setTitle(R.string.temp_time_settings);

        if (getIntent()!=null){
            String deviceId = getIntent().getStringExtra("device_id");
            AylaDevice device = AMAPCore.sharedInstance().getDeviceManager()
                    .deviceWithDSN(deviceId);
            mModel = (GenericDevice) AMAPCore.sharedInstance()
                    .getSessionParameters().viewModelProvider
                    .viewModelForDevice(device);

        }

        initViews();

        updateViews();

        // Paired with removeListener in onDestroy, so device callbacks stop reaching the activity
        // once it is destroyed.
        mModel.getDevice().addListener(mDeviceChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mModel.getDevice().removeListener(mDeviceChangeListener);
    }

    private AylaDevice.DeviceChangeListener mDeviceChangeListener = new AylaDevice.DeviceChangeListener() {

        @Override
        public void deviceChanged(AylaDevice device, Change change) {

            // Field and Property changes reload the rest mode and triggers. Any other change is
            // cast to ListChange, and the screen closes when this device's DSN is among the
            // removed identifiers.
            if (change.getType() == Change.ChangeType.Field || change.getType() == Change.ChangeType.Property) {

                LogUtil.e("-----updateViews");
                updateViews();


            } else if ( ((ListChange) change).getRemovedIdentifiers().contains(mModel.getDevice().getDsn())) {
                finish();
            }
        }

        @Override
        public void deviceError(AylaDevice device, AylaError error) {
        }

        @Override
        public void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled) {
        }
    };


    private void initViews() {
        ExpandableListView eldTimeTemp = findViewById(R.id.el_temp_time_settings);

        // The custom arrow in the group layout replaces the system one. getGroupView and the
        // expand and collapse handlers switch it between up and down.
        eldTimeTemp.setGroupIndicator(null); /* 将系统默认箭头去掉 */

        mExpandableAdapter = new ExpandableAdapter(this);
        eldTimeTemp.setAdapter(mExpandableAdapter);
        eldTimeTemp.setOnGroupClickListener(this);
        eldTimeTemp.setOnChildClickListener(this);
        eldTimeTemp.setOnGroupExpandListener(this);
        eldTimeTemp.setOnGroupCollapseListener(this);

    }

    /**
     * Points the fields at whatever lists the model returns now. Edits made in onActivityResult go
     * into these lists, and setTimeTemp then sends the same list objects back.
     */
    private void updateViews() {
        mResetMode = mModel.getWeekProgramType();

        mWorkDaysTimerTriggerArray = mModel.getWeekdayTempTriggers();
        mRestDaysTimerTriggerArray = mModel.getWeekendTempTriggers();

        mExpandableAdapter.notifyDataSetChanged();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {

        // A cancelled result writes nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case CODE_SET_RESET_MODE_REQUEST:

                if (intent != null && intent.hasExtra("rest_mode")) {
                    // The current mode is the fallback, so the write happens only when the picker
                    // returned a different mode. The label changes at once, and the write's
                    // callback later reloads the mode from the model.
                    int rest_mode = intent.getIntExtra("rest_mode",  mResetMode);

                    if (rest_mode != mResetMode) {
                        String[] mRestModeStrings = getResources().getStringArray(R.array.rest_mode_strings);
                        // This label exists because group 0 was drawn for the user to click it.
                        mRestModeTextView.setText(mRestModeStrings[rest_mode]);
                        setRestMode(rest_mode);
                    }
                }
                break;
            case CODE_SET_TRIGGER_REQUEST:

                if (intent != null) {

                    // Any extra that is missing keeps the value 0 here.
                    int trigger_hour = 0;
                    int trigger_minute = 0;
                    float trigger_temp = 0.0f;

                    if (intent.hasExtra("trigger_time_hour")) {
                        trigger_hour = intent.getIntExtra("trigger_time_hour", 0);
                    }

                    if (intent.hasExtra("trigger_time_minutes")) {
                        trigger_minute = intent.getIntExtra("trigger_time_minutes", -1);
                    }

                    if (intent.hasExtra("trigger_temp")) {
                        trigger_temp = intent.getFloatExtra("trigger_temp", 5.0f);
                    }

                    // Times are stored as minutes since midnight. For example, 6 h 30 min gives 6
                    // × 60 + 30 = 390, and getChildView splits 390 back into 6 and 30.
                    int timeInMinutes = trigger_hour * 60 + trigger_minute;
                    mEditTrigger = (mChangeWorkingDay ? mWorkDaysTimerTriggerArray
                            : mRestDaysTimerTriggerArray).get(mEditTriggerIndex);
                    mEditTrigger.setTime(timeInMinutes);
                    mEditTrigger.setTemperature(trigger_temp);


                    // The row redraws with the local edit before the device answers. The callback
                    // of setTimeTemp then reloads from the model.
                    mExpandableAdapter.notifyDataSetChanged();
                    setTimeTemp();

                }

                break;
            default:
                break;
        }
    }

    /**
     * Group 0 opens the rest mode picker with the current mode. Returning false lets the list
     * handle the tap as well, which is how groups 2 and 3 expand and collapse. Group 0 has no
     * children, so it has nothing to expand.
     */
    @Override
    public boolean onGroupClick(ExpandableListView expandableListView,
                                View view, int groupPosition, long id) {

        Intent intent = null;
        switch (groupPosition) {
            case 0:
                intent = new Intent(TemperatureTimeSettingsActivity.this, RestModeActivity.class);
                intent.putExtra("rest_mode", mResetMode);

                startActivityForResult(intent, CODE_SET_RESET_MODE_REQUEST);

                return false;

            case 1:
                break;
            case 2:

                break;

            case 3:

                break;
        }
        return false;
    }


    /**
     * Only children of groups 2 and 3 open the editor. The flag and index recorded here tell
     * onActivityResult where the returned time and temperature belong. The click is consumed in
     * every case.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {

        List<Trigger> triggerArray = null;
        Trigger preTrigger = null;
        Trigger nexTrigger = null;

        if (groupPosition == 2) {
            mChangeWorkingDay = true;
            triggerArray = mWorkDaysTimerTriggerArray;
        } else if (groupPosition == 3) {
            mChangeWorkingDay = false;
            triggerArray = mRestDaysTimerTriggerArray;
        }else {
            return true;
        }

        mEditTriggerIndex = childPosition;
        mEditTrigger = triggerArray.get(childPosition);

        if ((childPosition - 1) > 0) {
            preTrigger = triggerArray.get(childPosition-1);
        }
        if ((childPosition + 1) < triggerArray.size()) {
            nexTrigger = triggerArray.get(childPosition + 1);
        }

        Intent intent = new Intent(this,
                DayTimeTempSettingActivity.class);


        // The editor receives the position, the time split into hour and minute, the current
        // temperature, and the model's minimum and maximum set temperatures as bounds.
        intent.putExtra("trigger_index", childPosition);
        intent.putExtra("trigger_time_hour", getTriggerHour(mEditTrigger));
        intent.putExtra("trigger_time_minutes", getTriggerMinute(mEditTrigger));
        intent.putExtra("trigger_temp", mEditTrigger.getTemperature());
        intent.putExtra("trigger_temp_min", mModel.getMinSetTemp());
        intent.putExtra("trigger_temp_max", mModel.getMaxSetTemp());
        startActivityForResult(intent, CODE_SET_TRIGGER_REQUEST);

        return true;
    }

    /**
     * Swaps the arrow of groups 2 and 3 back to down. getGroupView does the same from isExpanded
     * whenever it rebinds a group.
     */
    @Override
    public void onGroupCollapse(int groupPosition) {
        switch (groupPosition) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                if (mWorkDaysGroupIndicator != null) {
                    mWorkDaysGroupIndicator.setImageResource(R.drawable.arrow_down);
                }
                break;

            case 3:
                if (mRestDaysGroupIndicator != null) {
                    mRestDaysGroupIndicator.setImageResource(R.drawable.arrow_down);
                }
                break;

        }

    }

    /**
     * Mirror of onGroupCollapse: shows the up arrow on groups 2 and 3 when they open.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        switch (groupPosition) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                if (mWorkDaysGroupIndicator != null) {
                    mWorkDaysGroupIndicator.setImageResource(R.drawable.arrow_up);
                }
                break;
            case 3:
                if (mRestDaysGroupIndicator != null) {
                    mRestDaysGroupIndicator.setImageResource(R.drawable.arrow_up);
                }
                break;
        }

    }

    private void showToast(String info) {
        if (mToast == null) {
            mToast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(info);
        }

        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void setRestMode(int restMode) {
        // The callback reloads from the model on success and on failure alike, so after a failed
        // write the label returns to the model's value and the toast appears.
        mModel.setWeekProgramType(restMode, new GenericDevice.ResultListener() {
            @Override
            public void onResult(boolean success) {

                updateViews();

                if (!success) {
                    showToast(getString(R.string.set_time_temp_failed));

                }
            }
        });
    }

    /**
     * Sends the whole list chosen by mChangeWorkingDay, not only the edited trigger. The callback
     * reloads the views and reports a failure with a toast.
     */
    private void setTimeTemp() {
        GenericDevice.ResultListener listener = new GenericDevice.ResultListener() {
            @Override
            public void onResult(boolean success) {
                updateViews();

                if (!success) {
                    showToast(getString(R.string.set_time_temp_failed));

                }
            }
        };
        if (mChangeWorkingDay) {
            mModel.setWeekdayTempTriggers(mWorkDaysTimerTriggerArray, listener);
        } else {
            mModel.setWeekendTempTriggers(mRestDaysTimerTriggerArray, listener);
        }

    }

    /**
     * Builds the four fixed groups and binds trigger children from the activity's lists by
     * position. getGroup and getChild are not used to carry data.
     */
    public class ExpandableAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private final LayoutInflater mInflater;

        public ExpandableAdapter(Context context) {
            this.mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getGroupCount() {
            // 0 is the rest mode, 1 is the description, 2 is weekdays and 3 is the weekend.
            return 4;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Only the two trigger groups have children, and their counts follow the current
            // lists.
            if (groupPosition == 2) {
                return mWorkDaysTimerTriggerArray.size();
            } else if (groupPosition == 3) {
                return mRestDaysTimerTriggerArray.size();
            }

            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // A recycled view may have shown a different group before, so each branch sets the
            // visibility of all three sections.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_temp_time_group,
                        parent, false);

            }

            LinearLayout llResetMode = convertView
                    .findViewById(R.id.ll_reset_mode);
            TextView tvTimeTempDes = convertView
                    .findViewById(R.id.tv_time_temp_des);
            TextView tvTimeTempValue = convertView
                    .findViewById(R.id.tv_time_temp_value);


            LinearLayout mLLTimeTemp = convertView.findViewById(R.id.ll_time_temp);


            if (groupPosition == 0) {
                llResetMode.setVisibility(View.VISIBLE);
                tvTimeTempDes.setVisibility(View.GONE);

                mLLTimeTemp.setVisibility(View.GONE);
                String[] restModeStrings = getResources().getStringArray(R.array.rest_mode_strings);

                // Stored so onActivityResult can update the label without waiting for a rebind.
                mRestModeTextView = convertView
                        .findViewById(R.id.tv_reset_mode_value);
                mRestModeTextView.setText(restModeStrings[mResetMode]);

            } else if (groupPosition == 1) {
                llResetMode.setVisibility(View.GONE);
                tvTimeTempDes.setVisibility(View.VISIBLE);
                mLLTimeTemp.setVisibility(View.GONE);

            } else {

                llResetMode.setVisibility(View.GONE);
                tvTimeTempDes.setVisibility(View.GONE);

                mLLTimeTemp.setVisibility(View.VISIBLE);


                if (groupPosition == 2) {
                    tvTimeTempValue.setText(R.string.work_days);
                    // Replaced on every bind, so the field always holds the view most recently
                    // bound for this group.
                    mWorkDaysGroupIndicator = convertView.findViewById(R.id.iv_group_indicator);
                    if (isExpanded) {
                        mWorkDaysGroupIndicator.setImageResource(R.drawable.arrow_up);

                    } else {
                        mWorkDaysGroupIndicator.setImageResource(R.drawable.arrow_down);

                    }

                } else if (groupPosition == 3) {
                    tvTimeTempValue.setText(R.string.rest_days);
                    mRestDaysGroupIndicator = convertView.findViewById(R.id.iv_group_indicator);

                    if (isExpanded) {
                        mRestDaysGroupIndicator.setImageResource(R.drawable.arrow_up);

                    } else {
                        mRestDaysGroupIndicator.setImageResource(R.drawable.arrow_down);

                    }

                }
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            Trigger editorTrigger = null;

            LogUtil.e("getChildView groupPosition:" + groupPosition + " childPosition:" + childPosition
                    + " mRestDaysTimerTriggerArray size:" + mRestDaysTimerTriggerArray.size()
                    + " mWorkDaysTimerTriggerArray size:" + mWorkDaysTimerTriggerArray.size()
            );

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_temp_time_child,
                        parent, false);
            }

            // Gives one label per child position. A trigger beyond the array's length keeps
            // whatever label its view already had, and the case is logged.
            String[] dayTimeTemp = getResources().getStringArray(R.array.day_time_temp_strings);

            TextView tvDayTimeDes = convertView.findViewById(R.id.tv_day_time_des);
            TextView tvDayTime = convertView.findViewById(R.id.tv_day_time);
            TextView tvDayTemp = convertView.findViewById(R.id.tv_day_temp);


            // Checks the position against the current list, because updateViews can replace the
            // lists between the count and this bind.
            if ((groupPosition == 2) && (childPosition < mWorkDaysTimerTriggerArray.size())) {
                editorTrigger = mWorkDaysTimerTriggerArray.get(childPosition);
            } else if ((groupPosition == 3) && (childPosition < mRestDaysTimerTriggerArray.size())) {
                editorTrigger = mRestDaysTimerTriggerArray.get(childPosition);
            } else {
                LogUtil.e("getChildView groupPosition:" + groupPosition + " childPosition:" + childPosition
                        + " mRestDaysTimerTriggerArray size:" + mRestDaysTimerTriggerArray.size()
                        + " mWorkDaysTimerTriggerArray size:" + mWorkDaysTimerTriggerArray.size()
                );
                return convertView;
            }

            // For example, a time of 1025 shows as hour 17 and minute 5 through
            // R.string.time_format.
            int hour = editorTrigger.getTime() / 60;
            int minute = editorTrigger.getTime() % 60;
            String temp = String.valueOf(editorTrigger.getTemperature());

            if (childPosition < dayTimeTemp.length) {
                tvDayTimeDes.setText(dayTimeTemp[childPosition]);
            } else {
                LogUtil.e("getChildView groupPosition:" + groupPosition + " childPosition:" + childPosition
                        + " ERROR!");
            }

            tvDayTime.setText(String.format(getResources().getString(R.string.time_format), hour, minute));
            tvDayTemp.setText(String.format(getResources().getString(R.string.temp_format), temp));

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }


    /**
     * Returns 0 for a null trigger or time 0, and otherwise whole hours. For example, 1025 / 60
     * gives 17.
     */
    private int getTriggerHour(Trigger trigger) {

        if (trigger != null) {
            if (trigger.getTime() != 0) {
                return trigger.getTime() / 60;
            }
        }
        return 0;

    }

    /**
     * Returns 0 for a null trigger or time 0, and otherwise the remainder in minutes. For example,
     * 1025 % 60 gives 5.
     */
    private int getTriggerMinute(Trigger trigger) {
        if (trigger != null)
            if (trigger.getTime() != 0) {
                return trigger.getTime() % 60;
            }

        return 0;
    }

}
