/*
 * Runs one form that either creates an account or resets a forgotten password, chosen by the
 * "is_reset_pwd" intent extra. Four text watchers check the account id, verification code,
 * password and confirmation as the user types. Each one records its result through its
 * update...Status method and then calls updateBtnStatus, which sets the enabled state of the
 * get-code button, the code field and the finish button from those results. Requesting a code goes
 * through getVerCode, and a successful request starts the TimeCount cooldown that blocks further
 * requests for two minutes. The finish button passes the collected account, password and code to
 * sign or resetPwd, and on success opens LoginActivity with the account name.
 */
package com.zenlavan.chiyun.nest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.AmapErrorHandler;
import com.zenlavan.chiyun.net.MsgHelper;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.util.Utils;

/**
 * mAccountName, mPassword and mVerCode hold only text that passed its check. Each watcher nulls
 * its value at the start of every edit and sets it again only when the new text is valid, so a
 * non-null value means the field was valid at its last edit.
 */
public class RegisterAccountActivity extends BaseActivity{

    private static final String TAG = "x.y.z.RegisterAccountActivity";

    /**
     * The account kind is fixed when the get-code button is pressed, and getVerCode uses it only
     * to pick the email or phone success toast. It stays NONE until the first request.
     */
    public enum ACCOUNT_TYPE{
        ACCOUNT_TYPE_NONE,
        ACCOUNT_TYPE_EMAIL,
        ACCOUNT_TYPE_PHONE
    }
    private EditText mAccountIdEt;
    private ImageView mAccountIdStatusIv;
    private EditText mVerCodeEt;
    private Button mGetVerCodeButton;
    private ImageView mVerCodeStatusIv;
    private TextView mRegiterNoteTextView;
    private EditText mSetPwdEt;
    private ImageView mSetPwdStatusIv;
    private EditText mConfirmSetPwdEt;
    private ImageView mConfirmSetStatusIv;
    /**
     * A TextView acting as the submit button; it is only clickable while updateBtnStatus enables
     * it.
     */
    private TextView mFinishButton;

    private MsgHelper mMsgHelper;

    /**
     * Starts as the helper's active account in onCreate, without filling the text field, and is
     * replaced by null or a valid string on the first edit of the account field.
     */
    private String mAccountName;
    /**
     * Written only by the country spinner callback and passed to getSecurityCode; it stays null
     * until the spinner reports a selection.
     */
    private String mCountry;
    private String mPassword;
    private String mVerCode;

    private Spinner mCountrySpn;

    private boolean mIsResetPwd = false;

    private TimeCount mTimeCount;

    /**
     * Each readiness flag is written only by its matching update...Status method, and
     * updateBtnStatus combines them.
     */
    private boolean mAccountReady;
    private boolean mPwdReady;
    private boolean mConfirmPwdReady;

    /**
     * Starts true so a code can be requested before any cooldown has run. It is false from the
     * moment a request is sent until TimeCount.onFinish runs.
     */
    private boolean mTimerReady = true;
    private boolean mVerifyCodeReady;

    /**
     * 2 * 60 * 1000 = 120000 ms, the cooldown length given to TimeCount in onCreate, so onTick
     * counts the label down from about 119 seconds.
     */
    private static final int GET_VER_CODE_TIME = (2*60) * 1000;
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes expressed in milliseconds.
     */
    private static final int VER_CODE_EXIPRED_TIME = (10 * 60) * 1000;
    /**
     * Wall-clock milliseconds of the last successful code request; 0 until a request succeeds.
     */
    private long mGetVerCodeTime = 0;

    private ACCOUNT_TYPE mAccountIdType = ACCOUNT_TYPE.ACCOUNT_TYPE_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_account);

        Intent intent = getIntent();
        if(intent != null){
            // Without the extra, mIsResetPwd keeps its false default, so the screen opens in
            // registration mode.
            if(intent.hasExtra("is_reset_pwd")){
                mIsResetPwd = intent.getBooleanExtra("is_reset_pwd", false);
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(mIsResetPwd){
            getSupportActionBar().setTitle(R.string.forget_password);
        }else{
            getSupportActionBar().setTitle(R.string.register_account);
        }

        // One timer per activity, reused for every request and cancelled in onDestroy.
        mTimeCount = new TimeCount(GET_VER_CODE_TIME, 1000);
        mMsgHelper = MsgHelper.getInstance();
        mAccountName = mMsgHelper.getActiveAccount();
        initViews();
    }

    private void initViews(){
        final AppApplication application = (AppApplication) getApplication();
        mAccountIdEt = findViewById(R.id.et_account_id);
        mAccountIdStatusIv = findViewById(R.id.iv_id_status);
        mVerCodeEt = findViewById(R.id.et_ver_code);
        mGetVerCodeButton = findViewById(R.id.login_request_code_btn);
        mVerCodeStatusIv = findViewById(R.id.iv_ver_code_status);
        mRegiterNoteTextView = findViewById(R.id.tv_register_note);
        mSetPwdEt = findViewById(R.id.et_set_pwd);
        mSetPwdStatusIv = findViewById(R.id.iv_set_pwd_status);
        mConfirmSetPwdEt = findViewById(R.id.et_confirm_pwd);
        mConfirmSetStatusIv = findViewById(R.id.iv_confirm_pwd_status);
        mFinishButton = findViewById(R.id.tv_register_finish);
        mCountrySpn = findViewById(R.id.spn_country);

        // This callback is the only place mCountry is set.
        Utils.initCountrySpinner(this, mCountrySpn, new Utils.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(String country) {
                mCountry = country;
            }
        });

        mAccountIdStatusIv.setVisibility(View.INVISIBLE);

        // Both the get-code button and the finish button start disabled, because every readiness
        // flag starts false.
        mGetVerCodeButton.setText(R.string.get_verification_code);
        mGetVerCodeButton.setEnabled(false);
        mVerCodeStatusIv.setVisibility(View.INVISIBLE);

        mFinishButton.setEnabled(false);
        // In reset mode the terms note is hidden. The clickable clause is still appended to it
        // below but cannot be seen or tapped.
        if(mIsResetPwd){
            mFinishButton.setText(R.string.reset_finish);
            mRegiterNoteTextView.setVisibility(View.INVISIBLE);
        }

        mFinishButton.setEnabled(false);
        mAccountIdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing first means empty or invalid text leaves mAccountName null. For
                // example, "abc" is non-empty but fails both checks, so the wrong icon shows,
                // mAccountReady becomes false and mAccountName stays null.
                mAccountName = null;
                String account = s.toString();
                boolean empty = (account == null || account.length() == 0)? true : false;
                boolean readyToFinish = false;
                if(!empty){
                    // check if the account is valid email or phone number
                    if(Utils.isEmailValid(account) || Utils.isPhoneNumberValid(account)) {
                        readyToFinish = true;
                    }
                }

                updateAccountStatus(empty, readyToFinish);
                if(readyToFinish){
                    mAccountName = account;
                }

                updateBtnStatus();
            }
        });

        mVerCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mVerCode = null;
                String verCode = s.toString();
                boolean empty = (verCode == null || verCode.length() == 0)? true : false;
                boolean readyToFinish = false;

                // The code format rule depends on whether the current account is an email. Editing
                // the account after a code has been typed does not re-run this check.
                boolean isAccountEmail = Utils.isEmailValid(mAccountName);
                if(!empty && Utils.isVerCodeValid(verCode, isAccountEmail)){
                    readyToFinish = true;
                }

                updateVerCodeStatus(empty, readyToFinish);
                if(readyToFinish){
                    mVerCode = verCode;
                }
                updateBtnStatus();
            }
        });

        mGetVerCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and clears focus from all four fields, so no field is left in
                // an editing state while the request runs.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                mAccountIdEt.clearFocus();
                mVerCodeEt.clearFocus();
                mSetPwdEt.clearFocus();
                mConfirmSetPwdEt.clearFocus();
                // The account is checked again at click time. When both checks pass, the email
                // type wins. If mAccountName is null because the last edit was invalid, the else
                // branch marks the field wrong and shows a toast.
                boolean isEmail = Utils.isEmailValid(mAccountName);
                boolean isPhoneNumber = Utils.isPhoneNumberValid(mAccountName);
                if(isEmail || isPhoneNumber){
                    if(isEmail){
                        mAccountIdType = ACCOUNT_TYPE.ACCOUNT_TYPE_EMAIL;
                    }else if(isPhoneNumber){
                        mAccountIdType = ACCOUNT_TYPE.ACCOUNT_TYPE_PHONE;
                    }
                    // mPassword is sent with the request. The button can only be enabled once the
                    // password and its confirmation are both ready, so mPassword holds a valid
                    // value here.
                    getVerCode(mAccountName, mPassword);
                }else{
                    updateAccountStatus(false, false);
                    application.showToast(getString(R.string.invalid_account_id));
                }
            }
        });

        // The span covers the whole clause string, and append adds it after any text the note view
        // already shows.
        String str = getString(R.string.zhiyun_clause);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                // A locale country of "CN" opens the Chinese page. Any other country code,
                // including an empty one, opens the default page.
                String local = getResources().getConfiguration().locale.getCountry();
                String path = (local.equals("CN"))?"file:///android_asset/htmls/clause_zh.htm":"file:///android_asset/htmls/clause.htm";
                Intent intent = new Intent(RegisterAccountActivity.this, DisplayWebUrlActivity.class);
                intent.putExtra("url", path);
                intent.putExtra("title", getString(R.string.zhiyun_clause2));
                startActivity(intent);
            }
        };
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(clickableSpan,0,str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A transparent highlight keeps a tap on the link from painting a colored background
        // behind the text.
        mRegiterNoteTextView.setHighlightColor(Color.TRANSPARENT);
        mRegiterNoteTextView.append(spannableString);
        // Without LinkMovementMethod the ClickableSpan would draw but never receive the click.
        mRegiterNoteTextView.setMovementMethod(LinkMovementMethod.getInstance());



        mSetPwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nulled first so an invalid password never stays stored from an earlier edit.
                mPassword = null;
                String password = s.toString();
                boolean empty = (password == null || password.length() == 0)? true : false;
                boolean readyToFinish = false;
                if(!empty){
                    if(Utils.isValidPassword(password)){
                        readyToFinish = true;
                    }
                }
                updatePwdStatus(empty, readyToFinish);
                if(readyToFinish){
                    mPassword = password;
                    // When the password becomes valid, the confirmation is checked again. This
                    // way, typing the confirmation first and then a matching password still turns
                    // the confirmation green. If the new password is invalid, this block is
                    // skipped and the confirmation keeps its last flag and icon.
                    String str = mConfirmSetPwdEt.getText().toString();
                    if(str != null){
                        if(mPassword.equals(str)){
                            updateConfimPwdStatus(false, true);
                        }else{
                            updateConfimPwdStatus(false, false);
                        }
                    }

                }

                updateBtnStatus();
            }
        });

        mConfirmSetPwdEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String password = s.toString();
                boolean empty = (password == null || password.length() == 0)? true : false;
                boolean readyToFinish = false;
                if(!empty){
                    // The confirmation must be a valid password and equal to the stored one. For
                    // example, "Abc12345" against a null mPassword fails, so the wrong icon shows
                    // until the password field holds the same valid text.
                    if(Utils.isValidPassword(password) && password.equals(mPassword)){
                        readyToFinish = true;
                    }
                }
                updateConfimPwdStatus(empty, readyToFinish);
                updateBtnStatus();
            }
        });

        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                mAccountIdEt.clearFocus();
                mVerCodeEt.clearFocus();
                mSetPwdEt.clearFocus();
                mConfirmSetPwdEt.clearFocus();
                String str = mConfirmSetPwdEt.getText().toString();
                // The match is checked again at submit time. If the confirmation no longer equals
                // mPassword, the click does nothing beyond hiding the keyboard.
                if(mPassword != null && mPassword.equals(str)){
                    mSetPwdStatusIv.setVisibility(View.INVISIBLE);
                    mConfirmSetStatusIv.setVisibility(View.INVISIBLE);

                    // The account is lowercased before either request, so mixed-case input sends
                    // the same id.
                    if(mIsResetPwd){
                        // do reset password
                        resetPwd(mAccountName.toLowerCase(), mPassword, mVerCode);
                    }else{
                        sign(mAccountName.toLowerCase(), mPassword, mVerCode);
                    }

                }
            }
        });
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The cooldown no longer runs once the screen is gone.
        mTimeCount.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow simply finishes this screen. Other items go to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * All four update...Status methods follow the same rule: empty text hides the icon and clears
     * the flag, while non-empty text shows the right or wrong icon and sets the flag to match.
     */
    private void updateAccountStatus(boolean empty, boolean isReady){
        if(empty){
            mAccountIdStatusIv.setVisibility(View.INVISIBLE);
            mAccountReady = false;
        }else{
            mAccountIdStatusIv.setVisibility(View.VISIBLE);
            if(isReady){
                mAccountIdStatusIv.setImageResource(R.drawable.et_right);
                mAccountReady = true;
            }else{
                mAccountIdStatusIv.setImageResource(R.drawable.et_wrong);
                mAccountReady = false;
            }
        }
    }

    private void updateVerCodeStatus(boolean empty, boolean isReady){
        if(empty){
            mVerCodeStatusIv.setVisibility(View.INVISIBLE);
            mVerifyCodeReady = false;
        }else{
            mVerCodeStatusIv.setVisibility(View.VISIBLE);
            if(isReady){
                mVerCodeStatusIv.setImageResource(R.drawable.et_right);
                mVerifyCodeReady = true;
            }else{
                mVerCodeStatusIv.setImageResource(R.drawable.et_wrong);
                mVerifyCodeReady = false;
            }
        }
    }

    private void updatePwdStatus(boolean empty, boolean isReady){
        if(empty){
            mSetPwdStatusIv.setVisibility(View.INVISIBLE);
            mPwdReady = false;
        }else{
            mSetPwdStatusIv.setVisibility(View.VISIBLE);
            if(isReady){
                mSetPwdStatusIv.setImageResource(R.drawable.et_right);
                mPwdReady = true;
            }else{
                mSetPwdStatusIv.setImageResource(R.drawable.et_wrong);
                mPwdReady = false;
            }
        }
    }

    private void updateConfimPwdStatus(boolean empty, boolean isReady){
        if(empty){
            mConfirmSetStatusIv.setVisibility(View.INVISIBLE);
            mConfirmPwdReady = false;
        }else{
            mConfirmSetStatusIv.setVisibility(View.VISIBLE);
            if(isReady){
                mConfirmSetStatusIv.setImageResource(R.drawable.et_right);
                mConfirmPwdReady = true;
            }else{
                mConfirmSetStatusIv.setImageResource(R.drawable.et_wrong);
                mConfirmPwdReady = false;
            }
        }
    }

    /**
     * Sets the state of all three controls from the readiness flags. For example, with the account
     * and both passwords ready but no code, the code field and the get-code button are enabled (if
     * no cooldown runs) while finish stays disabled.
     */
    private void updateBtnStatus(){
        mGetVerCodeButton.setEnabled(mTimerReady && mAccountReady && mPwdReady && mConfirmPwdReady);
        mFinishButton.setEnabled(mAccountReady && mPwdReady && mConfirmPwdReady && mVerifyCodeReady);
        // The code field opens only after the account and both password fields are valid, so a
        // code cannot be typed before the data it goes with.
        mVerCodeEt.setEnabled(mAccountReady && mPwdReady && mConfirmPwdReady);
    }

    private void getVerCode(String account, String pwd){
        // The button is disabled and the timer flag cleared before the request, so a second tap
        // cannot send another request while this one is pending.
        mGetVerCodeButton.setEnabled(false);
        mTimerReady = false;
        final AppApplication application = (AppApplication) getApplication();
        Response.Listener responseListener = new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                // The cooldown starts only after the server has accepted the request, and the
                // request time is stored alongside it.
                mTimeCount.start();
                mGetVerCodeTime = System.currentTimeMillis();
                if(mAccountIdType == ACCOUNT_TYPE.ACCOUNT_TYPE_EMAIL){
                    application.showToast(getString(R.string.get_email_verification_code_success));
                }else{
                    application.showToast(getString(R.string.get_phone_verification_code_success));
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                // Calling onFinish directly resets the label and mTimerReady and recomputes the
                // buttons without running a countdown. The button is then enabled explicitly so
                // the user can retry at once.
                mTimeCount.onFinish();

                LogUtil.d("getSecurityCode : " + error.getMessage());
                mGetVerCodeButton.setEnabled(true);
                AmapErrorHandler.toastAccountError(error, getString(R.string.get_verification_code_failed));
            }
        };
        // mIsResetPwd tells the generator which flow the code is for, so registration and password
        // reset request their codes through the same call.
        mMsgHelper.getGenerator().getSecurityCode(account, pwd, mCountry, mIsResetPwd, responseListener, errorListener);
    }

    /**
     * Counts down the request cooldown on the get-code button. onTick shows the remaining seconds,
     * and onFinish restores the label and unblocks requests.
     */
    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }
        @Override
        public void onFinish() {//计时完毕时触发
            mGetVerCodeButton.setText(R.string.get_verification_code);
            mTimerReady = true;
            updateBtnStatus();
        }

        @Override
        public void onTick(long millisUntilFinished){//计时过程显示
            // Integer division shows whole seconds, for example 119999 ms becomes "119" followed
            // by the seconds string. The button is disabled again on every tick.
            mGetVerCodeButton.setText(millisUntilFinished /1000 + getString(R.string.time_second));
            mGetVerCodeButton.setEnabled(false);
        }
    }

    /**
     * The finish button is disabled while the registration request runs. On success it marks the
     * login status as STATUS_KEEP_CLEAR, opens LoginActivity with the account name and closes this
     * screen. On failure it re-enables the button and shows the account error toast.
     */
    private void sign(final String account, String pwd, final String code){
        mFinishButton.setEnabled(false);
        final AppApplication application = (AppApplication) getApplication();
        mMsgHelper.getGenerator().registerAccount(account, pwd, code,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        mFinishButton.setEnabled(true);
                        application.showToast(getString(R.string.sign_success));
                        ((AppApplication)getApplication()).setLoginStaus(AppApplication.LOGIN_STATUS.STATUS_KEEP_CLEAR);
                        Intent intent = new Intent(RegisterAccountActivity.this, LoginActivity.class);
                        intent.putExtra("account_name", account);
                        startActivity(intent);
                        RegisterAccountActivity.this.finish();
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        mFinishButton.setEnabled(true);
                        LogUtil.d(error.getMessage());
                        AmapErrorHandler.toastAccountError(error, getString(R.string.sign_failed));
                    }
                });
    }

    /**
     * Passes the code before the password, an order that differs from registerAccount. On success
     * it sets STATUS_KEEP and opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears
     * activities above an existing login screen. Only the failure path re-enables the finish
     * button, because success closes this screen.
     */
    private void resetPwd(final String account, String pwd, final String code){
        mFinishButton.setEnabled(false);
        final AppApplication application = (AppApplication) getApplication();
        mMsgHelper.getGenerator().resetPassword(account, code, pwd,
                new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                    @Override
                    public void onResponse(AylaAPIRequest.EmptyResponse response) {
                        application.showToast(getString(R.string.reset_pwd_success));
                        ((AppApplication)getApplication()).setLoginStaus(AppApplication.LOGIN_STATUS.STATUS_KEEP);
                        Intent intent = new Intent(RegisterAccountActivity.this, LoginActivity.class);
                        intent.putExtra("account_name", account);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        RegisterAccountActivity.this.finish();
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        mFinishButton.setEnabled(true);
                        LogUtil.d(error.getMessage());
                        AmapErrorHandler.toastAccountError(error, getString(R.string.reset_pwd_failed_unknow));
                    }
                });
    }
}
