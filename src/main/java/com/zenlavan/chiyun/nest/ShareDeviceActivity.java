/*
 * Lists the devices the user owns, each with a checkbox, and shares the ticked ones with an email
 * address read from a scanned QR code. onCreate wires the list and share button, then initDevices
 * registers with the device manager; deviceManagerInitComplete fills mData once and
 * deviceListChanged keeps it current. Pressing share stores the selection in mSelected and starts
 * the ZXing scanner with ScanActivity as its capture screen. onActivityResult validates the
 * scanned text as an email and calls shareDevices, which drops devices already shared with that
 * address before share creates the remaining shares one at a time.
 */
package com.zenlavan.chiyun.nest;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaShare;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.AmapDeviceData;
import com.zenlavan.chiyun.amap.DeviceListAdapter;
import com.zenlavan.chiyun.amap.GenericDeviceHolder;
import com.zenlavan.chiyun.util.DialogHelper;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class ShareDeviceActivity extends BaseActivity implements AylaDeviceManager.DeviceManagerListener {
    /**
     * Stays null until deviceManagerInitComplete runs, which is why deviceListChanged checks it
     * before notifying.
     */
    private DeviceListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * The same list instance is handed to SelectDeviceAdapter, so additions and removals made here
     * appear in the list after notifyDataSetChanged; each entry also carries its own selected
     * flag.
     */
    private List<AmapDeviceData> mData;
    /**
     * Snapshot of the ticked devices taken when share is pressed; onActivityResult reads it after
     * the scanner returns, so ticks changed later are not used.
     */
    private List<AylaDevice> mSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device);
        getSupportActionBar().setTitle(R.string.menu_share_device);

        mRecyclerView = findViewById(R.id.recycler_list);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Rows are inflated without a parent in onCreateViewHolder, so their XML layout params are
        // dropped; this default gives each row full width and wrapped height instead.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        // Only calls the superclass, so no extra drawing is added between rows.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
        });
        // Must exist before initDevices, because deviceManagerInitComplete may run synchronously
        // from there and fill this list.
        mData = new ArrayList<>();


        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing is ticked, the scanner is not started and a toast is shown instead.
                mSelected = getSelectedDevice();
                if (!mSelected.isEmpty()) {
                    IntentIntegrator intentIntegrator = new IntentIntegrator(ShareDeviceActivity.this);
                    intentIntegrator.setBeepEnabled(true);
                    intentIntegrator.setCaptureActivity(ScanActivity.class);
                    intentIntegrator.initiateScan();
                } else {
                    AppApplication.getInstance().showToast(getString(R.string.sharing_with_others_empty));
                }
            }
        });
        // Called last because the init callback needs both mRecyclerView and mData to be set.
        initDevices();
    }

    /**
     * Returns the devices of ticked entries in list order, or an empty list when none are ticked.
     */
    private List<AylaDevice> getSelectedDevice() {
        List<AylaDevice> devices = new ArrayList<>();
        for (AmapDeviceData amapDeviceData : mData) {
            if (amapDeviceData.isSelected()) {
                devices.add(amapDeviceData.getViewModel().getDevice());
            }
        }
        return devices;
    }

    /**
     * The listener is registered before the state check. If the manager is already Ready, the
     * callback is invoked directly with a null map; the init flag stops a second build if the
     * listener also fires.
     */
    private void initDevices() {
        AMAPCore.sharedInstance().getDeviceManager().addListener(this);
        if (AMAPCore.sharedInstance().getDeviceManager().getState() == AylaDeviceManager.DeviceManagerState.Ready) {
            deviceManagerInitComplete(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the manager stops calling into this activity after it is destroyed.
        AMAPCore.sharedInstance().getDeviceManager().removeListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //返回图标的id
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // parseActivityResult gives null for results that are not the scanner's, and a null
        // contents value when the scan was cancelled; both cases go to the superclass.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult != null && intentResult.getContents() != null) {
            // the scanned code must hold the recipient's email address
            if (Utils.isEmailValid(intentResult.getContents())) {
                // No share name and no start or end date; false means write access.
                shareDevices(intentResult.getContents(), null, null, null, false, mSelected);
            } else {
                AppApplication.getInstance().showToast(getString(R.string.qrcode_error));

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void shareDevices(String recipient, String shareName, Calendar startDate, Calendar endDate,
                              boolean isReadOnly, List<AylaDevice> devices) {

        // Built before the emptiness check, but it is shown only when there is something to share.
        Dialog dialog = DialogHelper.getProgressDialog(ShareDeviceActivity.this,
                0, 0, R.string.creating_share_body, 0,
                0, getResources().getDrawable(R.drawable.progress_bar_drawable),
                null);

        Queue<AylaDevice> sharingQueue = new LinkedList<>();
        if (devices != null) {
            sharingQueue.addAll(devices);
        }

        if (sharingQueue.isEmpty()) {
            return;
        }

        dialog.show();
        // request devices currently shared to the recipient to ensure that we don't share them again
        AMAPCore.sharedInstance().getSessionManager().fetchOwnedShares(new Response.Listener<AylaShare[]>() {
                    @Override
                    public void onResponse(AylaShare[] response) {
                        if (response != null) {
                            for (AylaShare share : response) {
                                if (recipient.equalsIgnoreCase(share.getUserEmail())) {
                                    // we are currently sharing with the same recipient email, do not share with this device
                                    Iterator<AylaDevice> iterator = sharingQueue.iterator();
                                    while (iterator.hasNext()) {
                                        AylaDevice queuedDevice = iterator.next();
                                        if (queuedDevice.getDsn().equals(share.getResourceId())) {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }
                        }

                        // check to see if the sharing queue is empty, we may have removed all devices from the queue
                        if (sharingQueue.isEmpty()) {
                            AppApplication.getInstance().showToast(getString(R.string.share_device_success));
                            dialog.dismiss();
                            finish();
                        } else {
                            share(sharingQueue, dialog, recipient, shareName, startDate, endDate, isReadOnly);
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        LogUtil.e("fetchOwnedShares : " + error.getMessage());
                        AppApplication.getInstance().showToast(getString(R.string.share_device_failed));
                        dialog.dismiss();
                    }
                });
    }
    /**
     * Creates shares one device at a time. The first comes from the queue head, and each success
     * callback removes and shares the next device, so requests never overlap.
     */
    private void share(Queue<AylaDevice> sharingQueue, Dialog dialog, String recipient, final String shareName, Calendar startCal, Calendar endCal, boolean isReadOnly) {

        // Build up start/end date time formatting
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // Calendars are formatted as date, a literal T, time, and a literal Z. A null calendar
        // leaves its date null, which is what this activity always passes.
        String startDate = null;
        if (startCal != null) {
            startDate = sdf.format(startCal.getTime());
        }

        String endDate = null;
        if (endCal != null) {
            endDate = sdf.format(endCal.getTime());
        }

        // treat a missing or empty share name as none
        String shareNameOverride = shareName;
        // An empty name is treated as no name, the same as null.
        if (shareNameOverride == null || shareNameOverride.equals("")) {
            shareNameOverride = null;
        }

        // create the initial share
        AylaShare initialShare = (sharingQueue.remove()).shareWithEmail(recipient, isReadOnly ?
                        AylaShare.ShareAccessLevel.READ.stringValue() : AylaShare.ShareAccessLevel.WRITE.stringValue(),
                shareNameOverride, startDate, endDate);


        // One handler serves the first and every chained request, so any failure stops the chain
        // and leaves the remaining devices unshared. Shares already created are not undone here.
        final ErrorListener errorHandler = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                LogUtil.e("createShare : " + error.getMessage());
                AppApplication.getInstance().showToast(getString(R.string.share_device_failed));
                dialog.dismiss();
            }
        };
        // Copies are needed because the reassigned locals are not effectively final and the
        // anonymous listener cannot capture them.
        final String finalShareNameOverride = shareNameOverride;
        final String finalStartDate = startDate;
        final String finalEndDate = endDate;
        // Passes itself as the success listener of the next createShare, which forms the loop.
        // Example: for A, B, C, the first request shares A; A's success shares B, B's success
        // shares C, and C's success finds the queue empty, shows success and finishes.
        Response.Listener<AylaShare> response = new Response.Listener<AylaShare>() {
            @Override
            public void onResponse(AylaShare newShare) {
                // loop over sharing queue
                if (sharingQueue.isEmpty()) {
                    AppApplication.getInstance().showToast(getString(R.string.share_device_success));
                    dialog.dismiss();
                    finish();
                } else {
                    AylaShare subShare = sharingQueue.remove().shareWithEmail(recipient, isReadOnly ?
                                    AylaShare.ShareAccessLevel.READ.stringValue() : AylaShare.ShareAccessLevel.WRITE.stringValue(),
                            finalShareNameOverride, finalStartDate, finalEndDate);
                    // Later requests pass null where the first passes the resource-share string.
                    AMAPCore.sharedInstance().getSessionManager().createShare(subShare,
                            null, this, errorHandler);
                }
            }
        };

        // create initial share
        AMAPCore.sharedInstance().getSessionManager().createShare(initialShare,
                "sunfly_resource_share", response, errorHandler);
    }

    /**
     * synchronized together with init ensures the list is built only once, even when it is reached
     * both directly from initDevices and through the listener. Only devices the user owns are
     * listed; the map argument is not read.
     */
    @Override
    public synchronized void deviceManagerInitComplete(Map<String, AylaError> map) {
        if (!init) {
            init = true;
            mAdapter = new SelectDeviceAdapter(mData);
            List<AylaDevice> aylaDeviceList = (AMAPCore.sharedInstance().getDeviceManager().getDevices());
            mData.clear();
            for (AylaDevice device : aylaDeviceList) {
                if (device.amOwner()) {
                    AmapDeviceData deviceData = new AmapDeviceData();
                    deviceData.setViewModel(AMAPCore.sharedInstance().getSessionParameters().viewModelProvider
                            .viewModelForDevice(device));
                    mData.add(deviceData);
                }
            }
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Init failure, state changes and manager errors are ignored, leaving the list as it is.
     */
    @Override
    public void deviceManagerInitFailure(AylaError aylaError, AylaDeviceManager.DeviceManagerState deviceManagerState) {

    }

    @Override
    public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState oldState, AylaDeviceManager.DeviceManagerState newState) {

    }

    @Override
    public void deviceManagerError(AylaError aylaError) {


    }

    /**
     * Owned devices that were added are appended to mData, and entries whose DSN is among the
     * removed identifiers are dropped. Entries added before init completes are discarded when
     * deviceManagerInitComplete clears mData.
     */
    @Override
    public void deviceListChanged(ListChange listChange) {
        if (listChange == null) {
            return;
        }
        // getAddedItems is used as a raw list and cast to AylaDevice below.
        List addedDevices = listChange.getAddedItems();
        Set<String> removedDevices = listChange.getRemovedIdentifiers();
        if (addedDevices != null) {
            for (AylaDevice device : (List<AylaDevice>) addedDevices) {
                if (device.amOwner()) {
                    AmapDeviceData deviceData = new AmapDeviceData();
                    deviceData.setViewModel(AMAPCore.sharedInstance().getSessionParameters().viewModelProvider
                            .viewModelForDevice(device));
                    mData.add(deviceData);
                }
            }
        }
        // Remove any devices that disappeared
        if (removedDevices != null && !removedDevices.isEmpty()) {
            // An iterator is used so entries can be removed while looping without a
            // concurrent-modification error.
            for (Iterator<AmapDeviceData> it = mData.iterator(); it.hasNext();) {
                if (removedDevices.contains(it.next().getViewModel().getDevice().getDsn())) {
                    it.remove();
                }
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Set on the first deviceManagerInitComplete and never reset.
     */
    private boolean init;

    /**
     * Device adapter whose rows toggle a selection flag on tap instead of opening the device.
     */
    public class SelectDeviceAdapter extends DeviceListAdapter {

        public SelectDeviceAdapter(@NonNull List<AmapDeviceData> devices) {
            super(devices);
        }

        /**
         * Linear search by DSN over the adapter's list; returns null when no entry matches.
         */
        private AmapDeviceData getDataById(String dsn) {
            List<AmapDeviceData> amapDeviceDataList = getDevices();
            for (AmapDeviceData amapDeviceData : amapDeviceDataList) {
                if (amapDeviceData.getViewModel().getDevice().getDsn().equals(dsn)) {
                    return amapDeviceData;
                }
            }
            return null;
        }

        @Override
        public void onClick(View v) {
            // The row's tag is expected to hold its holder; taps on views tagged with anything
            // else are ignored.
            Object object = v.getTag();
            if (object instanceof SelectGenericDeviceHolder) {
                SelectGenericDeviceHolder holder = (SelectGenericDeviceHolder) object;
                String id = holder.mId;
                AmapDeviceData data = getDataById(id);
                if (data != null) {
                    // The flag is flipped in the data first, then the checkbox is set from it, so
                    // the view mirrors the model.
                    data.setSelected(!data.isSelected());
                    holder.mSelectCb.setChecked(data.isSelected());
                }
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row sends its taps to this adapter's onClick.
            View contentView = View.inflate(parent.getContext(), R.layout.content_list_selete_device, null);
            contentView.setOnClickListener(this);
            return new SelectGenericDeviceHolder(contentView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The view model binds the common fields, then the checkbox is reset from the
            // selection flag so recycled rows do not keep another device's tick.
            getDevices().get(position).getViewModel().bindViewHolder(holder);
            if (holder instanceof SelectGenericDeviceHolder) {
                ((SelectGenericDeviceHolder) holder).mSelectCb.setChecked(getDevices().get(position).isSelected());
            }
        }
    }

    public static class SelectGenericDeviceHolder extends GenericDeviceHolder{
        protected AppCompatCheckBox mSelectCb;
        public SelectGenericDeviceHolder(View view) {
            super(view);
            // The checkbox is not clickable, so its state changes only through the adapter's
            // onClick.
            mSelectCb = view.findViewById(R.id.cb_device);
            mSelectCb.setClickable(false);
        }
    }
}
