/*
 * Presents one cloud-connected thermostat-style device as a list card and reads and writes its
 * named device properties. Getters read a property's value and turn stored integer tenths into
 * degrees or nonzero integers into flags. Setters send values through setDatapoint, whose callback
 * logs the outcome, runs the inherited completion handler and then tells an optional
 * ResultListener. bindViewHolder fills a GenericDeviceHolder and keeps it. A change listener added
 * in the constructor rebinds that holder only while its mId still equals this device's serial.
 * Daily schedules travel as "a,b|a,b" strings that private helpers parse and build.
 */
package com.zenlavan.chiyun.amap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.aylanetworks.agilelink.framework.ViewModel;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.beans.TowelTrigger;
import com.zenlavan.chiyun.beans.Trigger;
import com.zenlavan.chiyun.nest.AppApplication;
import com.zenlavan.chiyun.util.DeviceBitmapCache;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.util.Utils;
import com.zenlavan.chiyun.widget.Switcher;

import java.util.ArrayList;
import java.util.List;

public class GenericDevice extends ViewModel {
    /**
     * Property names on the device. Room, set, max and min temperatures are stored as integer
     * tenths of a degree, so a stored 215 reads as 21.5.
     */
    public static final String PROPERTY_MODE = "mode_type";
    public static final String PROPERTY_POWER_STATE = "power_state";
    public static final String PROPERTY_TEMP = "room_temp";
    public static final String PROPERTY_TEMP_SET = "set_temp";
    public static final String PROPERTY_MAX_TEMP_SET = "max_set_temp";
    public static final String PROPERTY_MIN_TEMP_SET = "min_set_temp";
    public static final String PROPERTY_FROST_PROTECTION = "frost_protection";
    public static final String PROPERTY_HEATING_STATE = "heating_state";
    public static final String PROPERTY_SW_VERSION = "version";
    public static final String PROPERTY_WEEK_PROGRAM_TYPE = "prg_type";
    public static final String PROPERTY_WEEKDAY_PROGRAM = "prg_weekday";
    public static final String PROPERTY_WEEKEND_PROGRAM = "prg_weekend";

    /**
     * towel_active is read as an integer flag, and the two towel schedules are
     * "start,end|start,end" strings.
     */
    public static final String PROPERTY_TOWEL_ACTIVE = "towel_active";
    public static final String PROPERTY_TOWEL_WEEKDAY_PROGRAM = "towel_weekday";
    public static final String PROPERTY_TOWEL_WEEKEND_PROGRAM = "towel_weekend";

    /**
     * Holds the last holder bound to this model. The holder may since have been recycled for
     * another device, so deviceChanged checks its mId before using it.
     */
    private GenericDeviceHolder mViewHolder;
    /**
     * Both format strings are loaded once in the constructor and filled with a float through
     * String.format.
     */
    private String mTemperateFormat;
    private String mTemperateSetFormat;

    public GenericDevice(AylaDevice device) {
        super(device);
        mTemperateFormat = AppApplication.getInstance().getString(R.string.temperate_format);
        mTemperateSetFormat = AppApplication.getInstance().getString(R.string.temperate_set_format);
        // Every change reported for the device tries to refresh the card. LAN-state and error
        // events are ignored.
        device.addListener(new AylaDevice.DeviceChangeListener() {
            @Override
            public void deviceChanged(AylaDevice device, Change change) {
                LogUtil.e("deviceChanged");
                // mId is written by bindViewHolder. A holder rebound to another device fails this
                // check, which stops this model from drawing over that device's card.
                if (mViewHolder != null && mViewHolder.mId.equals(getDevice().getDsn())) {
                    bindViewHolder(mViewHolder);
                }
            }

            @Override
            public void deviceLanStateChanged(AylaDevice device, boolean enabled) {

            }

            @Override
            public void deviceError(AylaDevice device, AylaError error) {

            }
        });
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        // The holder must be a GenericDeviceHolder, or the cast throws ClassCastException. It is
        // kept so later device changes can rebind it.
        GenericDeviceHolder deviceHolder = (GenericDeviceHolder) holder;
        mViewHolder = deviceHolder;
        // The nickname is looked up by serial. A null or blank nickname falls back to the default
        // type name.
        String name = Utils.getNickNameForDevice(AppApplication.getInstance(), getDevice().getDsn());
        if (name == null || name.trim().isEmpty()) {
            name = getDefaultDeviceNickName();
        }
        // Tag and serial texts are set only when a non-empty name exists. Otherwise those views
        // keep whatever they showed before.
        if (name != null && !"".equals(name)){
            deviceHolder.mTag.setText(name);
            deviceHolder.mIdTextView.setVisibility(View.VISIBLE);
            deviceHolder.mIdTextView.setText(getDevice().getDsn());
        }
        // The serial is recorded so deviceChanged can tell whether this holder still shows this
        // device.
        deviceHolder.mId = getDevice().getDsn();
        deviceHolder.mType.setText(getDefaultDeviceTypeName());
        // The reading is rounded half up before it is compared with the sentinel integer
        // resources; 21.5 becomes 22. Because the cast truncates toward zero, -0.7 becomes 0, not
        // -1.
        int tempInt = (int)(getTemperature() + 0.5F);
        if (tempInt == deviceHolder.mView.get().getResources().getInteger(R.integer.temperature_value_no_sensor)) {
            deviceHolder.mTemperature.setText(deviceHolder.mView.get().getResources().getString(R.string.temperature_no_sensor));
        } else if (tempInt == deviceHolder.mView.get().getResources().getInteger(R.integer.temperature_value_none)) {
            deviceHolder.mTemperature.setText(deviceHolder.mView.get().getResources().getString(R.string.temperature_none));
        } else {
            // Ordinary readings are shown with the unrounded float, not the rounded value used for
            // the sentinel checks.
            deviceHolder.mTemperature.setText(String.format(mTemperateFormat, getTemperature()));
        }
        // The setpoint is shown without any sentinel check, so a missing property displays 0.0
        // through the format.
        deviceHolder.mTemperatureSet.setText(String.format(mTemperateSetFormat, getTemperatureSet()));
        // One status format gets either the enabled or the disabled label.
        if (getFrostState()) {
            deviceHolder.mFrostPreventiveStatus.setText(String.format(deviceHolder.mView.get().getResources().getString(R.string.frost_preventive_status_format),
                    deviceHolder.mView.get().getResources().getString(R.string.frost_preventive_enabled)));
        } else {
            deviceHolder.mFrostPreventiveStatus.setText(String.format(deviceHolder.mView.get().getResources().getString(R.string.frost_preventive_status_format),
                    deviceHolder.mView.get().getResources().getString(R.string.frost_preventive_disabled)));
        }

        // Each bind replaces the switch listener, so a toggle always writes the power state of the
        // model bound last. It passes no ResultListener, so the outcome is only logged.
        deviceHolder.mSwitcher.setSwitch(getPowerState());
        deviceHolder.mSwitcher.setListener(new Switcher.OnSwitchListener() {
            @Override
            public void onViewSwitch(View view, boolean status) {
                setPowerState(status, null);
            }
        });
        deviceHolder.mSwitcher.setTag(this);

        // A cached bitmap for this serial, requested at 360 by 360, wins over the default room
        // icon.
        Bitmap bitmap = DeviceBitmapCache.getInstance(AppApplication.getInstance()).get(getDevice().getDsn(), 360, 360);
        if (bitmap != null) {
            deviceHolder.mIcon.setImageBitmap(null);
            deviceHolder.mIcon.setImageBitmap(bitmap);
        } else {
            deviceHolder.mIcon.setImageResource(R.drawable.icon_living_room);
        }
        // The card is held weakly. If it has been collected, the colors and the switch enablement
        // are left unchanged.
        CardView view = deviceHolder.mView.get();
        if (view != null) {
            // Any status other than Online gets offline styling and a disabled switch, so power
            // cannot be toggled from the card.
            if (getDevice().getConnectionStatus() == AylaDevice.ConnectionStatus.Online) {
                view.setCardBackgroundColor(view.getResources().getColor(R.color.device_online));
                deviceHolder.mStatusIcon.setImageResource(R.drawable.ic_online);
                deviceHolder.mSwitcher.setEnabled(true);
            } else {
                view.setCardBackgroundColor(view.getResources().getColor(R.color.device_offline));
                deviceHolder.mStatusIcon.setImageResource(R.drawable.ic_offline);
                deviceHolder.mSwitcher.setEnabled(false);
            }
        }
    }

    @Override
    public int getGridViewSpan() {
        return 1;
    }

    /**
     * Serves as both the type label and the fallback nickname. Overriding it changes both.
     */
    public String getDefaultDeviceTypeName() {
        return AppApplication.getInstance().getString(R.string.device_type_floor_temp);
    }

    public String getDefaultDeviceNickName() {
        return getDefaultDeviceTypeName();
    }

    /**
     * Returns the product name reported by the device, not the nickname shown on the card.
     */
    @Override
    public String getName() {
        return getDevice().getProductName();
    }

    @Override
    public int getItemViewType() {
        return AMAPViewModelProvider.ITEM_VIEW_TYPE_GENERIC_DEVICE;
    }

    /**
     * No details, schedule or notification fragment is provided, and no status drawable. Callers
     * get null from each.
     */
    @Override
    public Fragment getDetailsFragment() {
        return null;
    }

    @Override
    public Fragment getScheduleFragment() {
        return null;
    }

    public Fragment getNotificationsFragment() {
        return null;
    }

    public Drawable getStatusDrawable() {
        return null;
    }

    @Override
    public Drawable getDeviceDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.model_w1);
    }

    /**
     * The property value must be an Integer, or the cast throws. A stored 215 returns 21.5. A
     * missing property or null value returns 0.0.
     */
    public float getTemperature() {
        AylaProperty property = getProperty(PROPERTY_TEMP);
        if (property != null && property.getValue() != null) {
            return ((Integer) property.getValue()) / 10.0F;
        }
        return 0.0F;
    }

    public float getTemperatureSet() {
        AylaProperty property = getProperty(PROPERTY_TEMP_SET);
        if (property != null && property.getValue() != null) {
            return ((Integer) property.getValue()) / 10.0F;
        }
        return 0.0F;
    }

    /**
     * Degrees become tenths by truncation toward zero: 21.5 is sent as 215 and 21.56 as 215.
     */
    public void setTemperatureSet(float temperature, final ResultListener listener) {
        setDatapoint(PROPERTY_TEMP_SET, (int) (temperature * 10.0F), new SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
                if (error == null) {
                    LogUtil.e("setTemperatureSet success");
                } else {
                    LogUtil.e("setTemperatureSet error : " + error.getMessage());
                }
                // Each setter follows this order: log, run the inherited completion handler, then
                // report success as error == null to the listener if one was given.
                super.setDatapointComplete(datapoint, error);
                if (listener != null) {
                    listener.onResult(error == null);
                }
            }
        });
    }

    /**
     * Any nonzero integer means frost protection is on. A missing property or value reads as off.
     */
    public boolean getFrostState() {
        AylaProperty property = getProperty(PROPERTY_FROST_PROTECTION);
        if (property != null && property.getValue() != null) {
            return ((Integer) property.getValue()) != 0;
        }
        return false;
    }

    public void setFrostState(boolean frostState, final ResultListener listener) {
        // Writes 1 for on and 0 for off, matching the nonzero test in getFrostState.
        setDatapoint(PROPERTY_FROST_PROTECTION, frostState ? 1 : 0, new SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
                if (error == null) {
                    LogUtil.e("setFrostState success");
                } else {
                    LogUtil.e("setFrostState error : " + error.getMessage());
                }
                super.setDatapointComplete(datapoint, error);
                if (listener != null) {
                    listener.onResult(error == null);
                }
            }
        });
    }

    /**
     * Same rule as the frost flag: nonzero is on, and absent reads as off.
     */
    public boolean getPowerState() {
        AylaProperty property = getProperty(PROPERTY_POWER_STATE);
        if (property != null && property.getValue() != null) {
            return ((Integer) property.getValue()) != 0;
        }
        return false;
    }

    public void setPowerState(boolean powerState, final ResultListener listener) {
        setDatapoint(PROPERTY_POWER_STATE, powerState ? 1 : 0, new SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
                if (error == null) {
                    LogUtil.e("setPowerState success");
                } else {
                    LogUtil.e("setPowerState error : " + error.getMessage());
                }
                super.setDatapointComplete(datapoint, error);
                if (listener != null) {
                    listener.onResult(error == null);
                }
            }
        });
    }

    /**
     * Only the value 1 means manual. Stored 0 or 2 both return true. A missing property returns
     * false, the same as manual.
     */
    public boolean isAutoMode() {
        AylaProperty property = getProperty(PROPERTY_MODE);
        if (property != null && property.getValue() != null) {
            return ((Integer) property.getValue()) != 1;
        }
        return false;
    }

    /*
     * auto is 0, manual is 1
     */
    public void setMode(boolean auto, final ResultListener listener) {
        setDatapoint(PROPERTY_MODE, auto ? 0 : 1, new SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
                if (error == null) {
                    LogUtil.e("setMode success");
                } else {
                    LogUtil.e("setMode error : " + error.getMessage());
                }
                super.setDatapointComplete(datapoint, error);
                if (listener != null) {
                    listener.onResult(error == null);
                }
            }
        });
    }

    /**
     * The max and min setpoints are also tenths. When absent, both return 0.0, giving a 0 to 0
     * range.
     */
    public float getMaxSetTemp() {
        AylaProperty property = getProperty(PROPERTY_MAX_TEMP_SET);
        if (property != null && property.getValue() != null) {
            return ((Integer) property.getValue()) / 10.0F;
        }
        return 0.0F;
    }

    public float getMinSetTemp() {
        AylaProperty property = getProperty(PROPERTY_MIN_TEMP_SET);
        if (property != null && property.getValue() != null) {
            return ((Integer) property.getValue()) / 10.0F;
        }
        return 0.0F;
    }

    /**
     * A nonzero value means the device reports it is heating. Absent reads as not heating.
     */
    public boolean getHeatingState() {
        AylaProperty property = getProperty(PROPERTY_HEATING_STATE);
        if (property != null && property.getValue() != null) {
            return ((Integer) property.getValue()) != 0;
        }
        return false;
    }

    /**
     * No humidity property is read here, so this is always -1.
     */
    public float getHumidity() {
        return -1;
    }

    /**
     * The value must be a String, or the cast throws. Absent returns an empty string.
     */
    public String getdevSWVersion() {
        AylaProperty property = getProperty(PROPERTY_SW_VERSION);
        if (property != null && property.getValue() != null) {
            return ((String) property.getValue());
        }
        return "";
    }

    /**
     * Returns the raw integer. A missing property also returns 0, so it cannot be told apart from
     * a stored 0.
     */
    public int getWeekProgramType() {
        AylaProperty property = getProperty(PROPERTY_WEEK_PROGRAM_TYPE);
        if (property != null && property.getValue() != null) {
            return ((Integer) property.getValue());
        }
        return 0;
    }

    public void setWeekProgramType(int type, final ResultListener listener) {
        // The type is sent unchanged, without range checks.
        setDatapoint(PROPERTY_WEEK_PROGRAM_TYPE, type, new SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
                if (error == null) {
                    LogUtil.e("setWeekProgramType success");
                } else {
                    LogUtil.e("setWeekProgramType error : " + error.getMessage());
                }
                super.setDatapointComplete(datapoint, error);
                if (listener != null) {
                    listener.onResult(error == null);
                }
            }
        });
    }

    /**
     * Each call parses the current property string into a new list. A missing property gives a new
     * empty list.
     */
    public List<Trigger> getWeekdayTempTriggers() {
        AylaProperty property = getProperty(PROPERTY_WEEKDAY_PROGRAM);
        if (property != null && property.getValue() != null) {
            return getTriggers(((String) property.getValue()));
        }
        return new ArrayList<>();
    }

    public void setWeekdayTempTriggers(List<Trigger> trigger, final ResultListener listener) {
        // The list must not be null, because getTriggerValue calls size() on it. An empty list
        // sends an empty string.
        setDatapoint(PROPERTY_WEEKDAY_PROGRAM, getTriggerValue(trigger), new SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
                if (error == null) {
                    LogUtil.e("setWeekdayTempTriggers success");
                } else {
                    LogUtil.e("setWeekdayTempTriggers error : " + error.getMessage());
                }
                super.setDatapointComplete(datapoint, error);
                if (listener != null) {
                    listener.onResult(error == null);
                }
            }
        });
    }

    /**
     * Same parsing as the weekday list, read from the weekend property.
     */
    public List<Trigger> getWeekendTempTriggers() {
        AylaProperty property = getProperty(PROPERTY_WEEKEND_PROGRAM);
        if (property != null && property.getValue() != null) {
            return getTriggers(((String) property.getValue()));
        }
        return new ArrayList<>();
    }

    public void setWeekendTempTriggers(List<Trigger> trigger, final ResultListener listener) {
        // Same encoding and callback order as the weekday setter.
        setDatapoint(PROPERTY_WEEKEND_PROGRAM, getTriggerValue(trigger), new SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
                if (error == null) {
                    LogUtil.e("setWeekendTempTriggers success");
                } else {
                    LogUtil.e("setWeekendTempTriggers error : " + error.getMessage());
                }
                super.setDatapointComplete(datapoint, error);
                if (listener != null) {
                    listener.onResult(error == null);
                }
            }
        });
    }

    // parse the string to trigger list, the string format is as below :
    // time,temperature|time,temperature
    // eg. 61130,200|65570,320
    private List<Trigger> getTriggers(String string) {
        // Entries that do not split into exactly two comma-separated integers are skipped without
        // error. A bad number drops only its own entry. "61130,200|65570,320" gives (61130, 20.0)
        // and (65570, 32.0). An empty string gives an empty list.
        List<Trigger> triggers = new ArrayList<>();
        if (string != null) {
            // The bar is escaped because split takes a regular expression, where a bare | means
            // alternation. Trailing empty pieces are dropped by split.
            String[] datas = string.split("\\|");
            for (int i = 0; i < datas.length; i++) {
                if (datas[i] != null) {
                    String[] triggerData = datas[i].split(",");
                    if (triggerData.length == 2) {
                        try {
                            int time = Integer.parseInt(triggerData[0]);
                            float temp = Integer.parseInt(triggerData[1]) / 10.0F;
                            Trigger trigger = new Trigger(time, temp);
                            triggers.add(trigger);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return triggers;
    }

    // get the string from trigger list , the string format is as below :
    // time,temperature|time,temperature
    private String getTriggerValue(List<Trigger> triggers) {
        // Temperatures go back to tenths by truncation: 20.5 becomes 205 and 20.56 becomes 205. A
        // bar is added only between entries, so one trigger gives "61130,200" and none gives "".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < triggers.size(); i++) {
            buffer.append(triggers.get(i).getTime());
            buffer.append(",");
            buffer.append((int) (triggers.get(i).getTemperature() * 10));
            if (i < triggers.size() - 1) {
                buffer.append("|");
            }
        }
        return buffer.toString();
    }

    /**
     * The towel feature counts as supported only when towel_active exists and is nonzero. A
     * present value of 0 returns false, even though the log says supportTowel.
     */
    public boolean supportTowel() {
        AylaProperty property = getProperty(PROPERTY_TOWEL_ACTIVE);
        if (property != null && property.getValue() != null) {
            LogUtil.d("supportTowel");
            return ((Integer) property.getValue()) != 0;
        }
        LogUtil.d("not supportTowel");
        return false;
    }

    /**
     * Parses the weekday towel schedule into a new list each call. A missing property gives an
     * empty list.
     */
    public List<TowelTrigger> getWeekdayTowelTriggers() {
        AylaProperty property = getProperty(PROPERTY_TOWEL_WEEKDAY_PROGRAM);
        if (property != null && property.getValue() != null) {
            return getTowelTriggers(((String) property.getValue()));
        }
        return new ArrayList<>();
    }

    public void setWeekdayTowelTriggers(List<TowelTrigger> towelTrigger, final ResultListener listener) {
        // The list must not be null. Entries are written with getTowelTriggerValue and sent as one
        // string.
        setDatapoint(PROPERTY_TOWEL_WEEKDAY_PROGRAM, getTowelTriggerValue(towelTrigger), new SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
                if (error == null) {
                    LogUtil.e("setWeekdayTowelTriggers success");
                } else {
                    LogUtil.e("setWeekdayTowelTriggers error : " + error.getMessage());
                }
                super.setDatapointComplete(datapoint, error);
                if (listener != null) {
                    listener.onResult(error == null);
                }
            }
        });
    }

    /**
     * Same as the weekday towel getter, using the weekend property.
     */
    public List<TowelTrigger> getWeekendTowelTriggers() {
        AylaProperty property = getProperty(PROPERTY_TOWEL_WEEKEND_PROGRAM);
        if (property != null && property.getValue() != null) {
            return getTowelTriggers(((String) property.getValue()));
        }
        return new ArrayList<>();
    }

    public void setWeekendTowelTriggers(List<TowelTrigger> towelTrigger, final ResultListener listener) {
        // Same encoding and callback order as the weekday towel setter.
        setDatapoint(PROPERTY_TOWEL_WEEKEND_PROGRAM, getTowelTriggerValue(towelTrigger), new SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
                if (error == null) {
                    LogUtil.e("setWeekendTowelTriggers success");
                } else {
                    LogUtil.e("setWeekendTowelTriggers error : " + error.getMessage());
                }
                super.setDatapointComplete(datapoint, error);
                if (listener != null) {
                    listener.onResult(error == null);
                }
            }
        });
    }

    // parse the string to towel trigger list, the string format is as below :
    // start,end|start,end
    private List<TowelTrigger> getTowelTriggers(String string) {
        // Same skipping rules as getTriggers, but both numbers stay raw integers with no scaling:
        // "360,420|1080,1140" gives (360, 420) and (1080, 1140).
        List<TowelTrigger> towelTriggers = new ArrayList<>();
        if (string != null) {
            String[] datas = string.split("\\|");
            for (int i = 0; i < datas.length; i++) {
                if (datas[i] != null) {
                    String[] triggerData = datas[i].split(",");
                    if (triggerData.length == 2) {
                        try {
                            int start = Integer.parseInt(triggerData[0]);
                            int end = Integer.parseInt(triggerData[1]);
                            TowelTrigger trigger = new TowelTrigger(start, end);
                            towelTriggers.add(trigger);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return towelTriggers;
    }

    // get the string from towel trigger list , the string format is as below :
    // start,end|start,end
    private String getTowelTriggerValue(List<TowelTrigger> towelTriggers) {
        // Writes start and end unchanged, with a bar only between entries, so an empty list gives
        // "".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < towelTriggers.size(); i++) {
            buffer.append(towelTriggers.get(i).getStart());
            buffer.append(",");
            buffer.append(towelTriggers.get(i).getEnd());
            if (i < towelTriggers.size() - 1) {
                buffer.append("|");
            }
        }
        return buffer.toString();
    }

    /**
     * Called once a datapoint write completes, after the inherited handler has run. It receives
     * true only when the completion carried no error.
     */
    public interface ResultListener {
        public void onResult(boolean success);
    }
}
