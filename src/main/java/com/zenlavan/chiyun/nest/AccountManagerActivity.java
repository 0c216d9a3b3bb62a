/*
 * Shows the signed-in account's photo, account name and nickname, and lets the user change the
 * photo or nickname, change the password, or log out. onCreate reads the active account from the
 * shared MsgHelper and fills the views from the locally saved photo and nickname. It then asks the
 * server for the nickname, which replaces the local copy when it differs. Photo and nickname edits
 * run in child activities started for a result, and onActivityResult refreshes the views and
 * records whether the photo changed. That flag decides the result this screen hands back on back
 * or up. Logout ends the same way whether the server call succeeds or fails: it clears the login
 * status, shuts down the session and opens the login screen.
 */
package com.zenlavan.chiyun.nest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.util.EmptyListener;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.AmapErrorHandler;
import com.zenlavan.chiyun.net.MsgHelper;
import com.zenlavan.chiyun.util.AccountPhotoUtils;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.util.RSACoder;
import com.zenlavan.chiyun.util.Utils;

import java.io.FileNotFoundException;

public class AccountManagerActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "AccountManagerActivity";

    private ImageView mAccountIcon = null;
    private TextView mAccountNameTv = null;
    private TextView mAccountNickNameTv = null;
    private TextView mAccountNickNameModify = null;
    private TextView mLogoutTv = null;

    private String mAccountName;
    private String mAccountNickName;

    private MsgHelper mMsgHelper;
    private RSACoder mCoder;
    private Toast mToast;

    /**
     * Set once a photo edit returns a non-cancelled result and never reset, so back and up return
     * RESULT_OK only after the photo has changed at least once on this screen.
     */
    private boolean mIconChanged = false;
    /**
     * Request codes that onActivityResult uses to tell the photo editor's result from the nickname
     * editor's.
     */
    private static final int REQUEST_SET_ICON = 0xa1;
    private static final int REQUEST_SET_NICK_NAME = 0xa3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_manager);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account_manager);

        mMsgHelper = MsgHelper.getInstance();
        this.mCoder = new RSACoder();
        // Must be read before initViews, since both the photo uri and the saved nickname are
        // looked up by this account name.
        mAccountName = mMsgHelper.getActiveAccount();
        initViews();
        // Runs after initViews because its reply writes into the nickname views; until the reply
        // arrives, the locally saved nickname stays on screen.
        getNickName(mAccountName);
    }

    private void initViews() {
        mAccountIcon = findViewById(R.id.iv_account_icon); //头像
        mAccountNameTv = findViewById(R.id.tv_account_name);//账号
        mAccountNickNameTv = findViewById(R.id.tv_account_nick_name);//昵称
        mAccountNickNameModify = findViewById(R.id.tv_modify_nick_name);
        mLogoutTv = findViewById(R.id.tv_logout);

        updateAccountPhoto();
        mAccountNameTv.setText(mAccountName);

        updateNickName();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops requests still pending under this activity's TAG when the screen loses the
        // foreground.
        mMsgHelper.cancel(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button returns the same result as onBackPressed, so the caller sees the
                // photo change however the user leaves.
                if (!mIconChanged) {
                    setResult(RESULT_CANCELED);
                }else {
                    setResult(RESULT_OK);
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!mIconChanged) {
            setResult(RESULT_CANCELED);
        }else {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_account_icon:
                Intent intent = new Intent(this, AccountIconActivity.class);
                // Type 0 is passed here, while BindDeviceActivity passes 2 together with a device
                // id.
                intent.putExtra("set_icon_type", 0);
                intent.putExtra("account_name", mAccountName);
                startActivityForResult(intent, REQUEST_SET_ICON);
                break;
            case R.id.ll_account_nick_name:
                Intent i = new Intent(this, SetNickNameActivity.class);
                i.putExtra("nick_name", mAccountNickName);
                i.putExtra("set_nickname_type", 0);
                startActivityForResult(i, REQUEST_SET_NICK_NAME);
                break;
            case R.id.ll_modify_pwd:
                startActivity(new Intent(this, ModifyPwdActivity.class));
                break;
            case R.id.tv_logout:
                logout(mAccountName);
                break;
            default:
                break;
        }
    }

    //before onResume()
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child leaves everything as it was: mIconChanged is not set and the nickname
        // is not overwritten.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case REQUEST_SET_ICON:
                mIconChanged = true;
                updateAccountPhoto();
                break;

            case REQUEST_SET_NICK_NAME:
                // A null intent or a missing extra keeps the current nickname. A returned one is
                // shown and saved under the account name, so updateNickName finds it on the next
                // launch.
                if (data != null && data.hasExtra("nick_name")) {
                    mAccountNickName = data.getStringExtra("nick_name");
                    mAccountNickNameTv.setText(mAccountNickName);
                    //save nick name for account
                    Utils.saveNickNameForAccount(this, mAccountName, mAccountNickName);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String text) {
        // One Toast is reused, so a new message replaces the text of the last one instead of
        // queueing another.
        if (mToast == null) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }else {
            mToast.setText(text);
        }
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void updateAccountPhoto() {
        // Loads the cropped photo stored for this account. A null uri skips the update, and a
        // missing file is only logged, so the previous image stays.
        Uri uri = AccountPhotoUtils.generateTempCroppedImageUri(this, mAccountName);
        if (uri != null) {
            try {
                Bitmap bitmap = AccountPhotoUtils.getBitmapFromUri(this, uri);
                mAccountIcon.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "get photo from uri :" + uri + " failed Exception:" + e);
            }
        }
    }

    private void updateNickName() {
        mAccountNickName = Utils.getNickNameForAccount(this, mAccountName);
        // A null or empty saved nickname leaves the nickname view alone until getNickName's reply
        // fills it or shows the hint.
        if (mAccountNickName!=null && mAccountNickName.length() > 0 ) {
            mAccountNickNameTv.setText(mAccountNickName);
        }else {
            mAccountNameTv.setText(mAccountName);
        }
    }

    private void logout(String account) {
        // Disabled so repeated taps send no further logout requests. It is not re-enabled here
        // because both outcomes finish every tracked activity.
        mLogoutTv.setEnabled(false);
        // The success and error listeners do identical teardown, so a failed server logout still
        // logs the user out locally.
        mMsgHelper.getGenerator().logout(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                AppApplication app = (AppApplication) getApplication();
                // Records the logout in the app-wide login status that other code reads through
                // getLoginStaus.
                app.setLoginStaus(AppApplication.LOGIN_STATUS.STATUS_KEEP_CLEAR);

                EmptyListener<AylaAPIRequest.EmptyResponse> listener = new EmptyListener<>();
                // One EmptyListener serves as both the success and the error callback, so the
                // outcome of the shutdown is ignored.
                AMAPCore.sharedInstance().getSessionManager().shutDown(listener, listener);

                Intent intent = new Intent(AccountManagerActivity.this, LoginActivity.class);
                // The login screen is started first, and then every tracked activity, this one
                // included, is finished.
                startActivity(intent);
                app.finishAllActivity();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AppApplication app = (AppApplication) getApplication();
                app.setLoginStaus(AppApplication.LOGIN_STATUS.STATUS_KEEP_CLEAR);

                EmptyListener<AylaAPIRequest.EmptyResponse> listener = new EmptyListener<>();
                AMAPCore.sharedInstance().getSessionManager().shutDown(listener, listener);

                Intent intent = new Intent(AccountManagerActivity.this, LoginActivity.class);
                startActivity(intent);
                app.finishAllActivity();
            }
        });

    }

    private void getNickName(String account) {
        mMsgHelper.getGenerator().getNickname(account, new Response.Listener<AylaUser>() {
            @Override
            public void onResponse(AylaUser response) {
                String nickName = response.getLastname();//this is nick name
                // Only a non-empty nickname that differs from the current one updates the view and
                // the local store. An empty or null nickname shows the hint text instead.
                if (nickName != null && !"".equals(nickName)) {
                    if (!nickName.equals(mAccountNickName)) {
                        mAccountNickName = nickName;
                        mAccountNickNameTv.setText(mAccountNickName);
                        //save nick name for account
                        Utils.saveNickNameForAccount(AccountManagerActivity.this, mAccountName, mAccountNickName);
                    }
                }else {
                    mAccountNickNameTv.setText(R.string.hint_account_nick_name);
                }
                // The modify label is revealed only after a successful reply; the error path never
                // shows it.
                mAccountNickNameModify.setVisibility(View.VISIBLE);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                LogUtil.d(error.getMessage());
                // Shows a toast for the account error, with the generic unknown-error text as the
                // fallback message.
                AmapErrorHandler.toastAccountError(error, getString(R.string.unknow_error));
            }
        });
    }
}
