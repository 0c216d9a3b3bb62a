/*
 * Pairs a device view model with a list row's image URI and selected flag. DeviceListAdapter reads
 * the view model from it for view type and binding. Fields start as Java's null or false until
 * set.
 */
package com.zenlavan.chiyun.amap;

import com.aylanetworks.agilelink.framework.ViewModel;

public class AmapDeviceData {
    private ViewModel viewModel;
    private String mImgUri;
    private boolean mSelected;

    public String getImgUri() {
        return mImgUri;
    }

    public void setImgUri(String imgUri) {
        this.mImgUri = imgUri;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    public ViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(ViewModel viewModel) {
        this.viewModel = viewModel;
    }
}
