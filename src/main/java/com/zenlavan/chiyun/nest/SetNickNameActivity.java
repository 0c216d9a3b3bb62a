/*
 * Edits a nickname for the account (type 0), for an existing device (type 1), or for a device
 * being added (type 2), with the type, device id and current name taken from the intent. initViews
 * sets the labels for the type and wires a text watcher, which shows a right or wrong mark and can
 * enable the confirm button, while the confirm button checks the length again and calls
 * setNickName. Device names are saved locally only: type 1 returns the name to the caller and type
 * 2 goes on to AccountIconActivity. Account names go through a request made by MsgHelper's
 * generator and are saved and returned only when it succeeds.
 */
package com.zenlavan.chiyun.nest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.AmapErrorHandler;
import com.zenlavan.chiyun.net.MsgHelper;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.util.RSACoder;
import com.zenlavan.chiyun.util.Utils;

public class SetNickNameActivity extends BaseActivity {
    private static final String TAG = "x.y.z.AccountManagerActivity";

    private TextView mOldNameTv;

    private EditText mNewNameEt;

    private ImageView mNewNameStatusIv;

    private TextView mConfirmTv;

    private MsgHelper mMsgHelper;

    private RSACoder mCoder;

    private String mAccountName;

    private String mAccountNickName;

    /**
     * Any value other than 1 or 2 takes the account path in the title, the labels and setNickName.
     */
    int mSetType = 0;// 0 account、1 device 2 add-device

    /**
     * Stays null for the account type, because the id is read only when the type is not 0.
     */
    String mDeviceId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_nick_name);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("set_nickname_type")) {
                mSetType = intent.getIntExtra("set_nickname_type", 0);
                if (mSetType != 0) {
                    if (intent.hasExtra("device_id")) {
                        mDeviceId = intent.getStringExtra("device_id");
                    }
                }
            }
            if (intent.hasExtra("nick_name")) {
                mAccountNickName = intent.getStringExtra("nick_name");
            }
        }

        if (mSetType == 2) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (mSetType == 2) {
            getSupportActionBar().setTitle(R.string.set_nick_name);
        } else if (mSetType == 1) {
            getSupportActionBar().setTitle(R.string.device_nick_name_set);
        } else {
            getSupportActionBar().setTitle(R.string.account_nick_name);
        }

        mMsgHelper = MsgHelper.getInstance();
        mCoder = new RSACoder();
        mAccountName = mMsgHelper.getActiveAccount();
        initViews();
    }

    private void initViews() {
        mOldNameTv = findViewById(R.id.tv_account_old_name);
        mNewNameEt = findViewById(R.id.et_account_new_name);
        mNewNameStatusIv = findViewById(R.id.iv_account_new_name_status);
        mConfirmTv = findViewById(R.id.tv_confirm_name);
        mConfirmTv.setEnabled(false);
        TextView oldNameDesTv = findViewById(R.id.tv_account_old_name_des);
        TextView newNameDesTv = findViewById(R.id.tv_account_new_name_des);
        if (mSetType == 2 || mSetType == 1) {
            oldNameDesTv.setText(R.string.old_device_nick_name);
            newNameDesTv.setText(R.string.new_device_nick_name);
            mNewNameEt.setHint(R.string.hint_new_device_nick_name);
        } else {
            oldNameDesTv.setText(R.string.old_nick_name);
            newNameDesTv.setText(R.string.new_nick_name);
            mNewNameEt.setHint(R.string.hint_new_nick_name);
        }
        // The old name is shown only when a non-empty one was passed; otherwise the layout's own
        // text stays.
        if (mAccountNickName != null && !mAccountNickName.equals("")) {
            mOldNameTv.setText(mAccountNickName);
        }

        if (mSetType != 0) {// 0 account、device1
            // For both device types this replaces the device hint set a few lines above.
            mNewNameEt.setHint(R.string.nick_name_hit);
        }

        if (mSetType == 2) {
            mConfirmTv.setText(R.string.next);
        }

        mNewNameEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String newName = editable.toString();
                if (newName == null || newName.length() == 0) {
                    mNewNameStatusIv.setVisibility(View.INVISIBLE);
                    return;
                }
                mNewNameStatusIv.setVisibility(View.VISIBLE);
                if (newName == null || "".equals(newName) || newName.length() > 64) {
                    mNewNameStatusIv.setImageResource(R.drawable.et_wrong);
                } else {
                    mNewNameStatusIv.setImageResource(R.drawable.et_right);
                    mConfirmTv.setEnabled(true);
                }
            }
        });

        mConfirmTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the save, because a successful save can finish the
                // screen.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                String newName = mNewNameEt.getText().toString();
                // The length is checked again here because the watcher only ever enables the
                // button, so it may still be enabled after the text turns empty or too long.
                if (newName == null || "".equals(newName) || newName.length() > 64) {
                    mNewNameStatusIv.setVisibility(View.VISIBLE);
                    mNewNameStatusIv.setImageResource(R.drawable.et_wrong);
                } else {
                    setNickName(mAccountName, newName);
                }
            }
        });

        // The field gets focus and the soft keyboard is toggled so the user can type straight
        // away.
        mNewNameEt.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels MsgHelper work filed under TAG whenever the screen is paused.
        mMsgHelper.cancel(TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow always cancels and discards whatever was typed.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * account is used only by the network path, which handles type 0.
     */
    private void setNickName(final String account, final String newName) {
        final AppApplication application = (AppApplication)getApplication();
        // Existing device: the name is saved locally with no network call and returned the same
        // way as on the account path.
        if (mSetType == 1) {
            Utils.saveNickNameForDevice(SetNickNameActivity.this, mDeviceId, newName);
            application.showToast(application.getString(R.string.modify_nick_name_success));
            Intent intent = new Intent();
            intent.putExtra("nick_name", newName);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        // Device being added: after saving, the flow goes on to the icon screen with set_icon_type
        // 2 and the same device id; no result is set, and finish removes this screen from the back
        // stack.
        if (mSetType == 2) {
            Utils.saveNickNameForDevice(SetNickNameActivity.this, mDeviceId, newName);
            Intent intent = new Intent(this, AccountIconActivity.class);
            intent.putExtra("set_icon_type", 2);// add device is 2
            intent.putExtra("device_id", mDeviceId);
            startActivity(intent);
            finish();
            return;
        }
        // Account names change remotely first, and only success saves the name locally and returns
        // it.
        mMsgHelper.getGenerator().setNickname(account, newName, new Response.Listener<AylaUser>() {

            @Override
            public void onResponse(AylaUser user) {
                application.showToast(application.getString(R.string.modify_nick_name_success));
                // What is saved and returned is the name that was sent.
                Utils.saveNickNameForAccount(SetNickNameActivity.this, account, newName);
                Intent intent = new Intent();
                intent.putExtra("nick_name", newName);
                setResult(RESULT_OK, intent);
                finish();
            }

        }, new ErrorListener() {

            @Override
            public void onErrorResponse(AylaError error) {
                LogUtil.e(error.getMessage());
                AmapErrorHandler.toastAccountError(error,
                        getString(R.string.modify_nick_name_failed_unknow));
            }
        });
    }

}
