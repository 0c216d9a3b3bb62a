/*
 * Binds a device ID typed by the user to the active account. The screen has two steps, told apart
 * by the visibility of the ID field. The first tap validates the ID and swaps the field for a
 * notice; the second sends a cloud bind request and opens a cancellable progress dialog. A bind
 * error counts as "already bound" when the device manager holds that device and this account owns
 * it, and as a failure otherwise. getBindState polls the bind status, reposting mRunnable every
 * TIME_DELAY while the device reports it is still binding. A success dialog can hand the device ID
 * to SetNickNameActivity for naming.
 */
package com.zenlavan.chiyun.nest;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.net.MsgHelper;
import com.zenlavan.chiyun.util.DialogHelper;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.protocol.model.Bind;
import com.zenlavan.protocol.model.BindState;
import com.zenlavan.protocol.model.BindStateResponse;

public class BindDeviceActivity extends BaseActivity {
    private static final String TAG = "x.y.z.BindDeviceActivity";

    private static final boolean CHECK_ID = false;

    /**
     * 3 * 1000 = 3000 ms between bind-status polls.
     */
    private static final long TIME_DELAY = 3 * 1000; //查询绑定结果延时

    private ProgressDialog mProgress;

    protected TextView mAction;
    private TextView mNotice;
    private EditText mId;

    private MsgHelper mMsgHelper;

    /**
     * Set when a bind starts; read by the polling runnable and passed as device_id to the naming
     * screen.
     */
    protected String mBindId = null;

    private Dialog mAlertDialog;
    private final Handler mHandler = new Handler();
    /**
     * Polls only when a bind ID is set; with mBindId null, a posted run does nothing.
     */
    private Runnable mRunnable =  new Runnable() {
        @Override
        public void run() {
            if (mBindId != null) {
                getBindState(mBindId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.binding_device);
        mId = findViewById(R.id.et_id);
        mNotice = findViewById(R.id.tv_notice);
        mAction = findViewById(R.id.btn_action);
        mMsgHelper = MsgHelper.getInstance();

        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = mId.getText().toString();
                // In the input step, an empty ID shows a snackbar and stays put. Otherwise the
                // screen moves to the notice step, where the hidden field still holds the typed ID
                // for the bind.
                if (isEditId()) {
                    if (!deviceIdEmpty(id)) {
                        toggle(true);
                    }
                } else {
                    // The request is sent first and the progress dialog opened after it; the
                    // callbacks close the dialog through mProgress.
                    bindDevice(id);
                    showBinding();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        mMsgHelper.cancel(TAG); //取消所有对这个UI动作的未决的volley请求
    }

    @Override
    public void onBackPressed() {
        // In the notice step, back returns to ID input instead of leaving the screen.
        if (!isEditId()) {
            toggle(false);
        } else {
            super.onBackPressed();
        }
    }

    private void toggle(boolean bind) {
        // The keyboard is hidden before the input field is swapped out, so it does not stay over
        // the notice.
        mId.clearFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mId.getWindowToken(), 0);

        if (bind) {
            mId.setVisibility(View.GONE);
            mNotice.setVisibility(View.VISIBLE);
            mAction.setText(R.string.action_bind);
        } else {
            mId.setVisibility(View.VISIBLE);
            mNotice.setVisibility(View.GONE);
            mAction.setText(R.string.action_next);
        }
    }

    protected boolean isEditId() {
        return mId.getVisibility() == View.VISIBLE;
    }

    /**
     * id is a string resource formatted with the typed ID. For failures, finished decides whether
     * OK sends the user back to ID input; for success, both buttons finish the activity.
     */
    private void showResult(int id, final boolean finished, boolean success) {
        if (success) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAlertDialog != null) {
                        switch (v.getId()) {
                            case R.id.btn_ok:
                                // Finishes, then opens the naming screen with type 2 and the bound
                                // ID.
                                finish();
                                Intent intent = new Intent(BindDeviceActivity.this, SetNickNameActivity.class);
                                intent.putExtra("set_nickname_type", 2);
                                intent.putExtra("device_id", mBindId);
                                startActivity(intent);
                                break;
                            case R.id.btn_cancel:
                                finish();
                                break;
                        }
                        // The dialog is dismissed after either button is handled.
                        mAlertDialog.cancel();
                    }
                }
            };
            String title = getString(id,mId.getText().toString());
            mAlertDialog = DialogHelper.getAlertDialog(this, title, getString(R.string.bind_success_message), getString(R.string.ok), getString(R.string.cancel), listener);
            mAlertDialog.show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(id, mId.getText().toString()))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the already-bound path passes finished as true and returns to
                            // input. Plain failures stay on the notice step, so the user can tap
                            // bind again.
                            if (finished) {
                                toggle(false);
                            }
                        }
                    }).show();
        }
    }

    private void showBinding() {
        ProgressDialog binding = new ProgressDialog(this);
        binding.setMessage(getString(R.string.action_binding));
        binding.setCancelable(true);
        binding.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog stops further polling and drops requests pending
                // under TAG.
                mHandler.removeCallbacks(mRunnable); //取消更新
                mMsgHelper.cancel(TAG); //取消所有对这个UI动作的未决的volley请求
            }
        });
        binding.show();
        mProgress = binding;
    }

    private boolean deviceIdEmpty(String id) {
        // TextUtils.isEmpty treats both null and "" as empty.
        boolean empty = TextUtils.isEmpty(id);
        if (empty) {
            mId.requestFocus();
            Snackbar.make(mId, R.string.device_id_empty_error, Snackbar.LENGTH_SHORT).show();
        }
        return empty;
    }

    private void bindDevice(final String id) {
        // Stored before the request so the poller and the success dialog use the same ID.
        mBindId = id;
        String account = mMsgHelper.getActiveAccount();
        // Bound over the cloud (WAN): the device is already connected, so no setup token.
        mMsgHelper.getGenerator().bind(account, id, null, false, new Response.Listener<AylaDevice>() {
            @Override
            public void onResponse(AylaDevice device) {
                if (mProgress != null) {
                    mProgress.cancel();
                }
                onBindSuccess(id);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                LogUtil.e("bind " + id + " failed: " + error.getMessage());
                if (mProgress != null) {
                    mProgress.cancel();
                }
                // A device this account already owns is not a failure; one shared to it is.
                AylaDevice held = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(id);
                // held is null when the device manager does not know the device. A device shared
                // with this account has amOwner false, so both cases show the failure dialog.
                if (held != null && held.amOwner()) {
                    onBindedBefore(id);
                } else {
                    showResult(R.string.action_bind_failed, false, false);
                }
            }
        });
    }

    private void getBindState(final String id) {
        String account = mMsgHelper.getActiveAccount();

        Object request = mMsgHelper.getGenerator().getBindState(account, id);
        mMsgHelper.action(TAG, request, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Object data = mMsgHelper.getResponseData(response, BindStateResponse.class);
                // A reply that cannot be parsed into a BindStateResponse ends the attempt as a
                // failure.
                if (data == null || !(data instanceof BindStateResponse)) {
                    mProgress.cancel();
                    showResult(R.string.action_bind_failed, false, false);
                    return;
                }

                BindStateResponse dataRes = (BindStateResponse) data;
                // A non-zero error code ends the attempt as a failure.
                if (dataRes.getError() != 0) {
                    //失败
                    mProgress.cancel();
                    showResult(R.string.action_bind_failed, false, false);
                    return;
                }

                BindState state = dataRes.getBindState();
                if (state != null) {
                    int status = state.getResult();
                    String account = state.getAccount();
                    String deviceId = state.getId();
                    LogUtil.d(String.format("Bind device %1$s with %2$s, result %3$d", account, deviceId, status));
                    // Any queued poll is removed before deciding, so at most one is ever pending.
                    mHandler.removeCallbacks(mRunnable);

                    // While the device reports BINDING, another check is queued 3000 ms later and
                    // the progress dialog stays open.
                    if (status == Bind.Status.BINDING) {
                        // still binding: poll again later
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.postDelayed(mRunnable, TIME_DELAY);
                        return;
                    }
                    if (mProgress != null) {
                        mProgress.cancel();
                    }

                    // OFFLINE gets its own message, BINDED and SUCCESS both count as success, and
                    // any other status shows the generic failure. A null bind state runs none of
                    // these branches, and the progress dialog stays open.
                    if (status == Bind.Status.OFFLINE) {
                        showResult(R.string.action_bind_failed_offline, false, false);
                    } else if (status == Bind.Status.BINDED || status == Bind.Status.SUCCESS) {
                        onBindSuccess(id); //setNickName Activity here
                    } else //Error status
                    {
                        showResult(R.string.action_bind_failed, false, false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network-level Volley error ends the attempt like a failed bind.
                error.printStackTrace();
                mProgress.cancel();
                showResult(R.string.action_bind_failed, false, false);
            }
        });
    }

    /**
     * Protected, so a subclass can replace how a successful bind is reported.
     */
    protected void onBindSuccess(String id) {
        showResult(R.string.action_bind_success, true, true);
    }

    protected void onBindedBefore(String id) {
        // An already-bound device is reported through the failure-style dialog, but with finished
        // true, so OK returns the user to ID input.
        showResult(R.string.action_bind_already, true, false);
    }

}
