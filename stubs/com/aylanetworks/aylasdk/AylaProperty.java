/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): a device property as the device object last
 * fetched it. Integer properties hold an Integer, string properties a String.
 */
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

public class AylaProperty {
    private final AylaDevice mDevice;
    private final String mName;
    private volatile Object mValue;

    AylaProperty(AylaDevice device, String name, Object value) {
        mDevice = device;
        mName = name;
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }

    /**
     * Returns true when the value differs from the one held before.
     */
    boolean update(Object value) {
        boolean changed = value == null ? mValue != null : !value.equals(mValue);
        mValue = value;
        return changed;
    }

    /**
     * Writes the value to the cloud device; an offline device refuses. The device's listeners hear
     * a PropertyChange before the caller's listener is answered.
     */
    public void createDatapoint(final Object value, final Response.Listener<AylaDatapoint> listener,
                                ErrorListener errorListener) {
        AylaCloudStandIn.answer(new Response.Listener<AylaDatapoint>() {
            @Override
            public void onResponse(AylaDatapoint datapoint) {
                mDevice.notifyDeviceChanged(new PropertyChange(mName));
                listener.onResponse(datapoint);
            }
        }, errorListener, new AylaCloudStandIn.Call<AylaDatapoint>() {
            @Override
            public AylaDatapoint run() throws AylaError {
                AylaCloudStandIn.writeProperty(mDevice.getDsn(), mName, value);
                update(value);
                return new AylaDatapoint(value);
            }
        });
    }
}
