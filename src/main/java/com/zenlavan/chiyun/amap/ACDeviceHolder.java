/*
 * Row holder for air-conditioner devices, reusing GenericDeviceHolder's views unchanged.
 */
package com.zenlavan.chiyun.amap;

import android.view.View;

public class ACDeviceHolder extends GenericDeviceHolder {
	
	public ACDeviceHolder(View v) {
        super(v);
    }
	
}
