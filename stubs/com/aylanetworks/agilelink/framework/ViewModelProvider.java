/*
 * Stand-in for the Ayla app framework AMAP (com.aylanetworks.agilelink.framework): makes the view model for each device.
 */
package com.aylanetworks.agilelink.framework;

import com.aylanetworks.aylasdk.AylaDevice;

public abstract class ViewModelProvider {
    public abstract ViewModel viewModelForDevice(AylaDevice device);
}
