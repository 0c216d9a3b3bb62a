package com.zenlavan.chiyun.nest;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.AmapErrorHandler;
import com.zenlavan.chiyun.net.MsgHelper;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.util.PreferenceUtil;
import com.zenlavan.chiyun.util.RSACoder;
import com.zenlavan.chiyun.util.Utils;

/**
 * Changes the active account's password. The finish button is enabled under the register
 * screen's rules: an old password, a valid new one, and a confirmation equal to it. The cloud
 * checks the old password; after it accepts, the stored encoded password follows the new one so
 * the next automatic login and the unbind check use it.
 */
public class ModifyPwdActivity extends BaseActivity {
    private static final String TAG = "ModifyPwdActivity";

    private EditText mOldPwdEt;
    private EditText mNewPwdEt;
    private EditText mConfirmPwdEt;
    private TextView mFinishTv;

    private MsgHelper mMsgHelper;
    private RSACoder mCoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.modify_pwd_title);

        mMsgHelper = MsgHelper.getInstance();
        mCoder = new RSACoder();

        mOldPwdEt = findViewById(R.id.et_old_pwd);
        mNewPwdEt = findViewById(R.id.et_new_pwd);
        mConfirmPwdEt = findViewById(R.id.et_confirm_new_pwd);
        mFinishTv = findViewById(R.id.tv_modify_pwd_finish);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateBtnStatus();
            }
        };
        mOldPwdEt.addTextChangedListener(watcher);
        mNewPwdEt.addTextChangedListener(watcher);
        mConfirmPwdEt.addTextChangedListener(watcher);
        updateBtnStatus();

        mFinishTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyPassword(mOldPwdEt.getText().toString(), mNewPwdEt.getText().toString());
            }
        });
    }

    private void updateBtnStatus() {
        String newPwd = mNewPwdEt.getText().toString();
        mFinishTv.setEnabled(mOldPwdEt.getText().length() > 0 && Utils.isValidPassword(newPwd)
                && newPwd.equals(mConfirmPwdEt.getText().toString()));
    }

    private void modifyPassword(String oldPwd, final String newPwd) {
        // Disabled while the request is pending; only a failure enables it again.
        mFinishTv.setEnabled(false);
        final AppApplication application = (AppApplication) getApplication();
        mMsgHelper.getGenerator().modifyPassword(mMsgHelper.getActiveAccount(), oldPwd, newPwd,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        new PreferenceUtil(ModifyPwdActivity.this).writeString(
                                getString(R.string.key_password), mCoder.encryptByPrivateKey(newPwd));
                        application.showToast(getString(R.string.modify_pwd_success));
                        finish();
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        LogUtil.d(TAG + " " + error.getMessage());
                        updateBtnStatus();
                        AmapErrorHandler.toastAccountError(error, getString(R.string.modify_pwd_failed));
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
