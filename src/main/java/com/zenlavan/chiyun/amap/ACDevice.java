/*
 * Wraps an Ayla device as an air-conditioner view model. It reads the remote lock, work state,
 * outlet temperature, fan speed and control mode properties into plain values, with a fallback
 * when a property or its value is missing. It writes mode and fan speed back as datapoints,
 * reporting to a ResultListener after the base listener handling runs. Its item view type makes
 * the provider build an ACDeviceHolder, and bindViewHolder hides two rows of the shared list
 * layout.
 */
package com.zenlavan.chiyun.amap;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.aylanetworks.agilelink.framework.ViewModel;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.error.AylaError;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.nest.AppApplication;
import com.zenlavan.chiyun.util.LogUtil;

/**
 * 空调设备，继承自GenericDevice
 */
public class ACDevice extends GenericDevice {

    public static final String PROPERTY_REMOTE_LOCK = "remote_lock";
    public static final String PROPERTY_WORK_STATE = "work_state";
    public static final String PROPERTY_TUYERE_TEMP = "tuyere_temp";
    public static final String PROPERTY_FUN_SPEED = "fun_speed";
    public static final String PROPERTY_CONTROL_MODE = "app_control_mode";

    /**
     * Mode codes as stored in app_control_mode; 0xFF (255) is also what getControlMode returns
     * when no value is known.
     */
    public final static int MODE_AUTO = 0xFF;
    public final static int MODE_COOL = 0x00;
    public final static int MODE_FUN = 0x01;
    public final static int MODE_HEAT = 0x02;
    public final static int MODE_FLOOR_HEAT = 0x03;

    /**
     * Fan speed codes for fun_speed; getFunSpeed falls back to FUN_LOW (1), not FUN_AUTO.
     */
    public final static int FUN_AUTO = 0x00;
    public final static int FUN_LOW = 0x01;
    public final static int FUN_MID = 0x02;
    public final static int FUN_HIGH = 0x03;

    public ACDevice(AylaDevice device) {
        super(device);
    }

    /**
     * AMAPViewModelProvider.viewHolderForViewType maps this value to an ACDeviceHolder over the
     * same row layout as generic devices.
     */
    public int getItemViewType() {
        return AMAPViewModelProvider.ITEM_VIEW_TYPE_AC_DEVICE;
    }

    public String getDefaultDeviceTypeName() {
        return AppApplication.getInstance().getString(R.string.device_type_air_condition);
    }

    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        super.bindViewHolder(viewHolder);
        // The cast holds for holders from AMAPViewModelProvider, since ACDeviceHolder extends
        // GenericDeviceHolder. These lines run after the base binding, so the hidden states are
        // the last ones applied.
        GenericDeviceHolder holder = (GenericDeviceHolder) viewHolder;
        holder.mFrostPreventiveStatus.setVisibility(View.GONE);
        holder.mTemperatureSet.setVisibility(View.GONE);
    }

    /**
     * 获取设备控制模式，如果属性为null，默认返回自动（255）
     *
     * @return 设备控制模式
     */
    public int getControlMode() {
        int result = MODE_AUTO;
        final AylaProperty property = getProperty(PROPERTY_CONTROL_MODE);
        if (property != null && property.getValue() != null) {
            // The property value must be an Integer; any other type throws ClassCastException
            // here.
            result = (Integer) property.getValue();
        }
        return result;
    }

    /**
     * 设置控制模式
     *
     * @param mode          模式
     * @param resultListener 结果回调
     */
    public void setControlMode(int mode, final ResultListener resultListener) {
        // On completion the listener logs, lets the base SetDatapointListener handle the result,
        // and then reports success as error == null. A null resultListener is allowed and is
        // simply skipped.
        setDatapoint(PROPERTY_CONTROL_MODE, mode, new ViewModel.SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
                if (error == null) {
                    LogUtil.e("setControlMode success");
                } else {
                    LogUtil.e("setControlMode error : " + error.getMessage());
                }
                super.setDatapointComplete(datapoint, error);

                if (resultListener != null) {
                    resultListener.onResult(error == null);
                }
            }
        });
    }

    /**
     * 获取机器运行状态，true 处于制冷状态，false 处于停机状态，默认返回false
     *
     * @return 机器运行状态
     */
    public boolean isCoolWork() {
        boolean result = false;
        final AylaProperty property = getProperty(PROPERTY_WORK_STATE);
        if (property != null && property.getValue() != null) {
            // Only 1 counts as cooling; 0 or any other number reads as stopped.
            int working = (Integer) property.getValue();
            return working == 1;
        }
        return result;
    }

    /**
     * 获取锁定状态 true 处于锁定状态，false 处于未锁定状态，默认返回false
     *
     * @return 锁定状态
     */
    public boolean isLocked() {
        boolean result = false;
        final AylaProperty property = getProperty(PROPERTY_REMOTE_LOCK);
        if (property != null && property.getValue() != null) {
            // Only 1 counts as locked; every other value reads as unlocked.
            int remoteLock = (Integer) property.getValue();
            return remoteLock == 1;
        }
        return result;
    }

    /**
     * 获取设备温度，结果保留一位小数，如果属性为null，默认返回 null
     *
     * @return 设备温度
     */
    public Float getTuyereTemp() {
        Float result = null;
        final AylaProperty property = getProperty(PROPERTY_TUYERE_TEMP);
        if (property != null && property.getValue() != null) {
            int tuyereTemp = (Integer) property.getValue();
            // The raw value is in tenths of a degree: 235 becomes 23.5f and -15 becomes -1.5f.
            // Dividing by 10.0f rather than 10 keeps the decimal.
            result = tuyereTemp / 10.0f;
        }
        return result;
    }

    /**
     * 获取设备风速，默认返回 FUN_LOW
     *
     * @return 风速，
     */
    public int getFunSpeed() {
        int fun = FUN_LOW;
        final AylaProperty property = getProperty(PROPERTY_FUN_SPEED);
        if (property != null && property.getValue() != null) {
            fun = (Integer) property.getValue();
        }
        return fun;
    }

    /**
     * 设置风速
     *
     * @param speed          风速
     * @param resultListener 结果回调
     */
    public void setFunSpeed(int speed, final ResultListener resultListener) {
        // Same completion order as setControlMode: log, base handling, then the caller's listener
        // with true only when error is null.
        setDatapoint(PROPERTY_FUN_SPEED, speed, new ViewModel.SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
                if (error == null) {
                    LogUtil.e("setFunSpeed success");
                } else {
                    LogUtil.e("setFunSpeed error : " + error.getMessage());
                }
                super.setDatapointComplete(datapoint, error);

                if (resultListener != null) {
                    resultListener.onResult(error == null);
                }
            }
        });
    }

}
