/*
 * Holds the views of one generic device card, found by id once in the constructor, for
 * GenericDevice.bindViewHolder to fill. The card itself is held through a weak reference, and the
 * holder is set as the root view's tag so it can be found from that view.
 */
package com.zenlavan.chiyun.amap;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.widget.Switcher;

import java.lang.ref.WeakReference;

public class GenericDeviceHolder extends RecyclerView.ViewHolder {
    /**
     * Serial of the device last bound to this holder, null until the first bind. GenericDevice
     * compares it to decide whether a change event may redraw the card.
     */
    public String mId;
    public ImageView mIcon;
    public ImageView mStatusIcon;
    public TextView mLocation;
    public TextView mTag;
    public TextView mIdTextView;
    public TextView mType;
    public TextView mTemperature;
    public TextView mTemperatureSet;
    public TextView mFrostPreventiveStatus;
    public Switcher mSwitcher;
    public WeakReference<CardView> mView;

    public GenericDeviceHolder(View view) {
        super(view);
        mIcon = view.findViewById(R.id.iv_device_icon);
        mStatusIcon = view.findViewById(R.id.iv_device_status);
        mLocation = view.findViewById(R.id.tv_location);
        mTag = view.findViewById(R.id.tv_tag);
        mIdTextView = view.findViewById(R.id.tv_id);
        mType = view.findViewById(R.id.tv_type);
        mTemperature = view.findViewById(R.id.tv_temperature);
        mTemperatureSet = view.findViewById(R.id.tv_temperature_set);
        mFrostPreventiveStatus = view.findViewById(R.id.tv_frost_preventive_status);
        mSwitcher = view.findViewById(R.id.switcher);
        mView = new WeakReference<>(view.findViewById(R.id.card_view));
        view.setTag(this);
    }
}
