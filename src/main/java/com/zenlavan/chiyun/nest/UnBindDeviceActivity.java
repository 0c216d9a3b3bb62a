/*
 * Removes a device from the user's account after the user re-enters their password. The device is
 * found by the DSN in the "device_id" extra and shown by nickname and DSN. Tapping the unbind text
 * opens a password dialog, and a matching password leads to unbind. If this account owns the
 * device, unbind asks the server to unbind it; otherwise it deletes the received share. Success
 * clears locally kept data for the DSN, sets RESULT_OK, refreshes the device list and closes the
 * screen, while leaving by back or home sets RESULT_CANCELED.
 */
package com.zenlavan.chiyun.nest;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaShare;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.GenericDevice;
import com.zenlavan.chiyun.net.MsgHelper;
import com.zenlavan.chiyun.util.AccountPhotoUtils;
import com.zenlavan.chiyun.util.DialogHelper;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.util.PreferenceUtil;
import com.zenlavan.chiyun.util.RSACoder;
import com.zenlavan.chiyun.util.Utils;

public class UnBindDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UnBindDeviceActivity";

    private TextView mDeviceNickNameTextView;
    private TextView mDeviceIdTextView;
    private TextView mUnbindTextView;

    private MsgHelper mMsgHelper;

    /**
     * Kept in a field so the button handler can read the password box from the same dialog and
     * close it.
     */
    private Dialog mUnbindAlertDialog; // 解绑设备确定弹出窗口
    private RSACoder mCoder;

    private GenericDevice mModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_bind_device);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.unbind_device);

        // Assumes the extra names a device the device manager knows; the view model it returns is
        // cast to GenericDevice.
        String dsn = getIntent().getStringExtra("device_id");
        AylaDevice device = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn);
        mModel = (GenericDevice) AMAPCore.sharedInstance().getSessionParameters().viewModelProvider.viewModelForDevice(device);

        mMsgHelper = MsgHelper.getInstance();
        mCoder = new RSACoder();
        initViews();
    }

    private void initViews() {
        mDeviceNickNameTextView = findViewById(R.id.tv_unbind_device_name);
        mDeviceIdTextView = findViewById(R.id.tv_unbind_device_id);
        mUnbindTextView = findViewById(R.id.tv_unbind_device);
        mUnbindTextView.setOnClickListener(this);
        String nickName = Utils.getNickNameForDevice(this, mModel.getDevice().getDsn());
        // A missing or blank saved nickname falls back to the model's default name.
        if (nickName == null || nickName.trim().isEmpty()) {
            nickName = mModel.getDefaultDeviceNickName();
        }
        mDeviceNickNameTextView.setText(nickName);
        mDeviceIdTextView.setText(mModel.getDevice().getDsn());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_unbind_device:
                confirmUnbindDevice();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home and back both report RESULT_CANCELED, so the caller can tell them from a
            // finished unbind.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // 输入密码确认解绑
    private void confirmUnbindDevice() {
        mUnbindAlertDialog = DialogHelper.getAlertDialogWithEdit(this, R.string.unbind_device_title,
                R.string.unbind_device_msg, R.string.unbind_confirm_ok, R.string.unbind_confirm_cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mUnbindAlertDialog == null) {
                            return;
                        }
                        // Only the OK button checks the password; any other button falls through
                        // to closing the dialog.
                        if (view.getId() == R.id.btn_ok) {
                            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            String localPwd = new PreferenceUtil(UnBindDeviceActivity.this).readString(getString(R.string.key_password));
                            EditText inputEditText = mUnbindAlertDialog.findViewById(R.id.et_input);
                            String inputPwd = inputEditText.getText().toString();
                            // The typed password goes through mCoder.encryptByPrivateKey and is
                            // compared with the value stored under key_password. On a mismatch the
                            // handler returns before cancel, so the dialog stays open for another
                            // try.
                            if (inputPwd == null || !localPwd.equals(mCoder.encryptByPrivateKey(inputPwd))) {
                                ((AppApplication) getApplication()).showToast(getString(R.string.unbind_device_pwd_error));
                                return;
                            }
                            // unbind only starts an asynchronous request; the dialog closes right
                            // after, without waiting for the result.
                            unbind();
                        }
                        mUnbindAlertDialog.cancel();
                    }
                });
        EditText inputPwd = mUnbindAlertDialog.findViewById(R.id.et_input);
        inputPwd.setHint(R.string.unbind_device_pwd_hint);
        // The text class is combined with the password variation so the typed characters are
        // masked.
        inputPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        mUnbindAlertDialog.show();
    }

    // 通知服务器解绑当前设备
    private void unbind() {
        // Disabled so a second tap cannot start another request. Only the failure paths enable it
        // again, because success finishes the screen.
        mUnbindTextView.setEnabled(false);
        final String deviceId = mModel.getDevice().getDsn();
        final AppApplication application = (AppApplication) getApplication();
        final Response.Listener<AylaAPIRequest.EmptyResponse> unbindReponseListener = new Response.Listener<AylaAPIRequest.EmptyResponse>() {

            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                LogUtil.d("unbind device:" + deviceId + " success!");
                // On success, the cropped image and the saved temperature time setting kept for
                // this DSN are deleted before the device list is fetched again.
                AccountPhotoUtils.deleteTempCroppedImageUri(UnBindDeviceActivity.this, deviceId);
                Utils.deleteTemperatureTimeSettingForDeviceId(UnBindDeviceActivity.this, deviceId);
                setResult(RESULT_OK);
                AMAPCore.sharedInstance().getDeviceManager().fetchDevices();
                finish();
            }
        };

        final ErrorListener unbindreErrorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(AylaError aylaError) {
                LogUtil.d(aylaError.getMessage());
                mUnbindTextView.setEnabled(true);
                application.showToast(getString(R.string.unbind_device_failed));

            }
        };

        // amOwner picks the path: an owner unbinds through the MsgHelper request generator, while
        // any other user removes the share they received.
        if (mModel.getDevice().amOwner()) {// 拥有者，解绑设备
            mMsgHelper.getGenerator().unbind(deviceId, unbindReponseListener, unbindreErrorListener);
        } else {// 共享者，删除共享
            // Deletes only the first received share whose resource id equals the DSN. If the
            // response is null or nothing matches, it fails as the error listener does.
            AMAPCore.sharedInstance().getSessionManager().fetchReceivedShares(new Response.Listener<AylaShare[]>() {
                @Override
                public void onResponse(AylaShare[] response) {
                    if (response != null) {
                        for (AylaShare share : response) {
                            if (deviceId.equals(share.getResourceId())) {
                                AMAPCore.sharedInstance().getSessionManager().deleteShare(share.getId(), unbindReponseListener, unbindreErrorListener);
                                return;
                            }
                        }
                    }
                    mUnbindTextView.setEnabled(true);
                    application.showToast(getString(R.string.unbind_device_failed));
                }
            }, unbindreErrorListener);
        }
    }

}
