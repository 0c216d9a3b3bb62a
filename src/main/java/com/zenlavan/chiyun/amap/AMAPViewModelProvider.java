package com.zenlavan.chiyun.amap;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.aylanetworks.agilelink.framework.ViewModel;
import com.aylanetworks.agilelink.framework.ViewModelProvider;
import com.aylanetworks.aylasdk.AylaDevice;
import com.zenlavan.chiyun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View Model Provider for AMAP devices.
 *
 */
public class AMAPViewModelProvider extends ViewModelProvider {
 
    private static final String LOG_TAG = "AMAPViewModelProvider";
 
    // This ViewModelProvider supports air conditioners and generic devices.
    // Below are the device types supported as IDs which can be returned
    // from the ViewModel objects
    public static final int ITEM_VIEW_TYPE_GENERIC_DEVICE = 0;
    /**
     * Must match ACDevice.getItemViewType, because viewHolderForViewType picks the holder by this
     * value.
     */
    public static final int ITEM_VIEW_TYPE_AC_DEVICE = 1;


    /**
     * Creates the view model for a device based on its OEM model.
     *

     * @param device
     * @return A view model interface from device object
     */
    @Override
    public ViewModel viewModelForDevice(AylaDevice device) {
        ViewModel model;
        // The prefix match is case-sensitive. A null OEM model, or one starting with neither
        // prefix, falls back to GenericDevice, the same as "heating".
        String oemModel = device.getOemModel();
        if(oemModel != null && oemModel.startsWith("heating")){
            model = new GenericDevice(device);
        }else if(oemModel != null && oemModel.startsWith("cooling")){
            model = new ACDevice(device);
        }else {
            model = new GenericDevice(device);
        }
        return model;
    }

    public RecyclerView.ViewHolder viewHolderForViewType(ViewGroup parent, int viewType, View.OnClickListener clickListener) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            // default falls through to the generic case, so an unknown view type still gets a
            // generic row instead of failing.
            default:
            case ITEM_VIEW_TYPE_GENERIC_DEVICE: {
                View view = View.inflate(parent.getContext(), R.layout.content_list_row, null);
                holder = new GenericDeviceHolder(view);
                // The click listener goes on the row's root view, so the whole row is clickable.
                view.setOnClickListener(clickListener);
                return holder;
            }
            case ITEM_VIEW_TYPE_AC_DEVICE:{
                View view = View.inflate(parent.getContext(), R.layout.content_list_row, null);
                holder = new ACDeviceHolder(view);
                view.setOnClickListener(clickListener);
                return holder;
            }
        }
    }

    /**
     * This methods returns the supported devices by their specific device classes.
     *
     * @return list of supported device classes
     */
    public List<Class<? extends ViewModel>> getSupportedDeviceClasses() {
        // A new list is built on each call.
        List<Class<? extends ViewModel>> classList = new ArrayList<>();
        classList.add(GenericDevice.class);
        classList.add(ACDevice.class);
        return classList;
    }
}
