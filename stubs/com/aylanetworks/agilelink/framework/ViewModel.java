/*
 * Stand-in for the Ayla app framework AMAP (com.aylanetworks.agilelink.framework): the base of a device's view model,
 * reading the device's properties and writing datapoints to them.
 */
package com.aylanetworks.agilelink.framework;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

public abstract class ViewModel {
    private static final String LOG_TAG = "ViewModel";

    /**
     * Told how a datapoint write ended: error is null on success. The base handler logs a failure.
     */
    public static class SetDatapointListener {
        public void setDatapointComplete(AylaDatapoint datapoint, AylaError error) {
            if (error != null) {
                Log.e(LOG_TAG, "setDatapoint failed: " + error.getMessage());
            }
        }
    }

    private final AylaDevice mDevice;

    public ViewModel(AylaDevice device) {
        mDevice = device;
    }

    public AylaDevice getDevice() {
        return mDevice;
    }

    public AylaProperty getProperty(String propertyName) {
        return mDevice.getProperty(propertyName);
    }

    /**
     * Writes value to the named property; a property the device lacks fails. The listener is told on
     * the main looper.
     */
    public void setDatapoint(final String propertyName, Object value, final SetDatapointListener listener) {
        AylaProperty property = getProperty(propertyName);
        if (property == null) {
            final AylaError error = new AylaError("No property " + propertyName + " on " + mDevice.getDsn());
            AylaCloudStandIn.post(new Runnable() {
                @Override
                public void run() {
                    listener.setDatapointComplete(null, error);
                }
            });
            return;
        }
        property.createDatapoint(value, new Response.Listener<AylaDatapoint>() {
            @Override
            public void onResponse(AylaDatapoint datapoint) {
                listener.setDatapointComplete(datapoint, null);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                listener.setDatapointComplete(null, error);
            }
        });
    }

    public abstract void bindViewHolder(RecyclerView.ViewHolder holder);

    public abstract int getItemViewType();

    public abstract String getName();

    public abstract int getGridViewSpan();

    public abstract Fragment getDetailsFragment();

    public abstract Fragment getScheduleFragment();

    public abstract Drawable getDeviceDrawable(Context context);
}
