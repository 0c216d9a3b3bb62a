/*
 * Abstract RecyclerView adapter over AmapDeviceData rows. Each row's view model supplies the view
 * type and binds its holder. Holders come from the session's AMAPViewModelProvider with this
 * adapter as click listener, so subclasses must supply onClick.
 */
package com.zenlavan.chiyun.amap;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.aylanetworks.agilelink.framework.AMAPCore;

import java.util.List;

public abstract class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {


    /**
     * Held by reference, not copied, so changes to the caller's list show up here and need the
     * usual notify calls.
     */
    private List<AmapDeviceData> mDevices;

    public List<AmapDeviceData> getDevices() {
        return mDevices;
    }

    public DeviceListAdapter(@NonNull List<AmapDeviceData> data) {
        mDevices = data;
    }

    @Override
    public int getItemViewType(int position) {
        return mDevices.get(position).getViewModel().getItemViewType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Assumes AMAPCore was initialized with an AMAPViewModelProvider, as getAppParameters sets
        // up; any other provider type throws ClassCastException.
        return ((AMAPViewModelProvider) AMAPCore.sharedInstance().getSessionParameters().viewModelProvider)
                .viewHolderForViewType(parent, viewType, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AmapDeviceData data = mDevices.get(position);
        data.getViewModel().bindViewHolder(holder);

    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }


}
