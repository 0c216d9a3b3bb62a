/*
 * Runs the sign-in screen: the login button checks the account and password, checks the
 * connectivity status, then signs in by email directly or by phone number through an SSO step
 * followed by a session start. On success, the authorization is cached, the lowercased account,
 * the encrypted password and the verify time are saved to preferences, and MainActivity opens.
 * onPostResume reads an application-wide login status and then finishes, clears stored
 * credentials, or auto-logs in by decrypting the saved password and clicking the button. isEmail
 * is written during validation and read by login, so validation must always run first.
 */
package com.zenlavan.chiyun.nest;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.auth.CachedAuthProvider;
import com.aylanetworks.aylasdk.auth.UsernameAuthProvider;
import com.aylanetworks.aylasdk.error.AuthError;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.AmapErrorHandler;
import com.zenlavan.chiyun.net.MsgHelper;
import com.zenlavan.chiyun.util.DialogHelper;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.util.PreferenceUtil;
import com.zenlavan.chiyun.util.RSACoder;
import com.zenlavan.chiyun.util.Utils;
import com.sunseaiot.phoneservice.PhoneServiceAuthProvider;

import java.util.Date;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "x.y.z." + LoginActivity.class.getSimpleName();
    /**
     * Intent extra key. When true and the application status is STATUS_NONE at onPostResume, the
     * saved password is filled in and the login button is clicked automatically.
     */
    public static final String LOGIN_AUTO = "login_auto";

    private ImageView mProductIcon;
    private EditText mAccount;
    private TextInputLayout mAccountWrapper;
    private EditText mPassword;
    private TextView mLogin;
    private TextView mSign;
    private TextView mForget;
    private Spinner mCountrySpn;
    private RSACoder mCoder;
    private PreferenceUtil mPreference;
    /**
     * Set when the register or reset screen is opened, so the next onResume rebuilds the country
     * spinner once and clears the flag.
     */
    private boolean mNeedRefreshCountry;
    /**
     * Read once from the intent in onCreate. Every onPostResume branch except STATUS_EXIT clears
     * it, so the automatic click happens at most once.
     */
    private boolean mAutoLogin;
    //是否是用邮箱登录
    private boolean isEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mProductIcon = findViewById(R.id.iv_login_icon);
        mAccount = findViewById(R.id.et_account);
        mPassword = findViewById(R.id.et_password);
        mLogin = findViewById(R.id.btn_login);
        mSign = findViewById(R.id.tv_sign);
        mForget = findViewById(R.id.tv_forget);
        mCountrySpn = findViewById(R.id.spn_country);
        Utils.initCountrySpinner(this, mCountrySpn, null);

        mCoder = new RSACoder();
        mPreference = new PreferenceUtil(this);

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = mAccount.getText().toString();
                final String password = mPassword.getText().toString();


                // Short-circuit order matters. Only the first failing check shows its toast, and
                // the format check runs only after both emptiness checks pass. Its side effect
                // sets isEmail, which login reads to pick the email or phone path.
                if (actionAccountEmpty(account) || actionPasswordEmpty(password) || actionAccountFormatError(account)) {
                    return;
                }

                mAccount.clearFocus();
                mPassword.clearFocus();
                final InternetAccessCheckerService.INTERNET_STATUS status;
                // CHECKING counts as reachable, so login is not blocked while the checker service
                // is still testing. Any other status shows the verify-failed toast and stops. The
                // account is lowercased here, and that lowercased value is the one saved on
                // success.
                if ((status = InternetAccessCheckerService.isInternetConnectionAvailable()) == InternetAccessCheckerService.INTERNET_STATUS.CHECKING ||
                        status == InternetAccessCheckerService.INTERNET_STATUS.ACCESS) {
                    login(account.toLowerCase(), password);
                } else {
                    ((AppApplication) getApplication()).showToast(getResources().getString(R.string.account_verify_failed));
                    return;
                }
            }
        });
        // Pre-fills the account saved by the last successful login.
        mAccount.setText(mPreference.readString(getString(R.string.key_account)));
        mSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent regintent = new Intent(LoginActivity.this, RegisterAccountActivity.class);
                startActivity(regintent);
                mNeedRefreshCountry = true;
            }
        });
        mForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same registration screen serves password reset, selected by the is_reset_pwd
                // extra.
                Intent intent = new Intent(LoginActivity.this, RegisterAccountActivity.class);
                intent.putExtra("is_reset_pwd", true);
                startActivity(intent);
                mNeedRefreshCountry = true;
            }
        });

        // Only stored here. The auto-login itself runs in onPostResume, after the application
        // login status has been checked.
        mAutoLogin = getIntent().getBooleanExtra(LOGIN_AUTO, false);
    }

    /**
     * Treats the window as having a keyboard when the root view height exceeds the visible frame
     * bottom by more than 100 px. It then scrolls so the focused field's bottom meets the visible
     * bottom. Example: root 1920, r.bottom 1100 gives 820, so the keyboard is open; with the field
     * top at 1000 and height 150, y = 1000 + 150 - 1100 = 50. Each call adds another listener.
     */
    private void controlKeyboardLayout(final View scrollView, final View focusEditText) {
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                scrollView.getWindowVisibleDisplayFrame(r);
                int screenHeight = scrollView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > 100) {
                    // keyboard is opened
                    int loc[] = new int[2];
                    focusEditText.getLocationInWindow(loc);
                    int y = loc[1] + focusEditText.getHeight() - r.bottom;
                    scrollView.scrollTo(0, y);
                } else {
                    // keyboard is closed
                    scrollView.scrollTo(0, 0);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNeedRefreshCountry) {
            mNeedRefreshCountry = false;
            Utils.initCountrySpinner(this, mCountrySpn, null);
        }

        // Started on every resume; the login click reads this service's status.
        Intent service = new Intent(this, InternetAccessCheckerService.class);
        startService(service);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        AppApplication application = (AppApplication) getApplication();
        // The status is acted on here and then reset to STATUS_NONE at the end, so each status set
        // elsewhere affects only one resume.
        AppApplication.LOGIN_STATUS status = application.getLoginStaus();

        if (status == AppApplication.LOGIN_STATUS.STATUS_EXIT) {
            finish();
        } else if (status == AppApplication.LOGIN_STATUS.STATUS_KEEP_CLEAR) {
            mAutoLogin = false;
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("account_name")) {
                mAccount.setText(intent.getStringExtra("account_name"));
            }
            mPassword.setText("");
            mPreference.writeLong(getString(R.string.key_verify_time), 0l);
            mPreference.writeString(getString(R.string.key_password), "");
        } else if (status == AppApplication.LOGIN_STATUS.STATUS_KEEP) {
            mAutoLogin = false;
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("account_name")) {
                mAccount.setText(intent.getStringExtra("account_name"));
            }
            mPassword.setText("");
            mPreference.writeLong(getString(R.string.key_verify_time), 0l);
            mPreference.writeString(getString(R.string.key_password), "");
        } else if (status == AppApplication.LOGIN_STATUS.STATUS_NONE) {
            if (mAutoLogin) {
                // Reverses the encryptByPrivateKey step done on success. The click is posted 200
                // ms later so the normal click handler still runs validation and the connectivity
                // check.
                String encryPassword = mPreference.readString(getString(R.string.key_password));
                String password = mCoder.decryptByPublicKey(encryPassword);
                mPassword.setText(password);

                mLogin.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        mLogin.performClick();
                    }
                }, 200);
            }
            mAutoLogin = false;
        }
        application.setLoginStaus(AppApplication.LOGIN_STATUS.STATUS_NONE);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //验证是手机号还是邮箱
    private boolean validateAccount(String str) {
        // Reset first so an earlier email result cannot carry into a phone-number check. Email is
        // tested first, so a string matching both counts as email.
        isEmail = false;
        if (Utils.isEmailValid(str)) {
            isEmail = true;
            return true;
        } else if (Utils.isPhoneNumberValid(str)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean actionAccountEmpty(String account) {
        boolean zeroLen = false;
        if (TextUtils.isEmpty(account)) {
            mAccount.requestFocus();
            ((AppApplication) getApplication()).showToast(getResources().getString(R.string.account_empty_error));
            zeroLen = true;
        }
        return zeroLen;
    }

    private boolean actionPasswordEmpty(String pwd) {
        boolean zeroLen = false;
        // Returns true for too-short input as well as empty input. For example, "abc1234" (7
        // chars) fails with the short-password toast, while "abc12345" passes.
        if (TextUtils.isEmpty(pwd)) {
            mPassword.requestFocus();
            ((AppApplication) getApplication()).showToast(getResources().getString(R.string.password_empty_error));
            zeroLen = true;
        } else if (pwd.length() < 8) {
            mPassword.requestFocus();
            ((AppApplication) getApplication()).showToast(getResources().getString(R.string.password_short_error));
            zeroLen = true;
        }
        return zeroLen;
    }

    private boolean actionAccountFormatError(String account) {
        boolean format = false;
        // validateAccount returns false only when the text is neither a valid email nor a valid
        // phone number.
        if (!validateAccount(account)) {
            ((AppApplication) getApplication()).showToast(getResources().getString(R.string.account_format_error));
            format = true;
        }
        return format;
    }

    private void login(final String account, final String password) {
        // Disabled to stop repeat submissions. The success listener and both error listeners
        // dismiss the dialog and re-enable the button.
        mLogin.setEnabled(false);
        AppApplication application = (AppApplication) getApplication();


        final Dialog dialog = DialogHelper.getProgressDialog(LoginActivity.this, 0, 0, R.string.landing, 0, 0,
                getResources().getDrawable(R.drawable.progress_bar_drawable), null);
        dialog.show();

        // Response Listener
        Response.Listener<AylaAuthorization> loginListener = new Response.Listener<AylaAuthorization>() {
            @Override
            public void onResponse(AylaAuthorization newAuthorization) {
                // Cache newly retrieved AylaAuthorization to avoid signing in again
                CachedAuthProvider.cacheAuthorization(LoginActivity.this, newAuthorization);
                dialog.dismiss();
                mLogin.setEnabled(true);
                Date curDate = new Date();
                // Only the encrypted form is persisted. It is written with account and time in a
                // single commit, which onPostResume later reads back for auto-login.
                String encryPassword = mCoder.encryptByPrivateKey(password);
                mPreference.getEditor().putString(getString(R.string.key_account), account)
                        .putString(getString(R.string.key_password), encryPassword)
                        .putLong(getString(R.string.key_verify_time), curDate.getTime())
                        .commit();
                application.setLoginStaus(AppApplication.LOGIN_STATUS.STATUS_NONE);
                MsgHelper.getInstance().setActiveAccount(account);

                LogUtil.d("startSession success");

                // Both callbacks are empty, so the profile result and any error are ignored, and
                // navigation does not wait for it.
                AMAPCore.sharedInstance().getSessionManager().fetchUserProfile(new Response.Listener<AylaUser>() {
                    @Override
                    public void onResponse(AylaUser aylaUser) {
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                    }
                });

                // Move to the main page
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing removes the login screen from the back stack once MainActivity starts.
                finish();
            }
        };

        // Error listener
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                LogUtil.d("Sign In error " + error.getMessage());
                dialog.dismiss();
                mLogin.setEnabled(true);
                // An AuthError with a detail message shows that message. Any other error, or a
                // null detail, falls through to the generic unknown-error toast.
                if (error instanceof AuthError) {
                    String errorMessage = ((AuthError) error).getDetailMessage();
                    if (errorMessage != null){
                        application.showToast(errorMessage);
                        return;
                    }
                }
                application.showToast(getString(R.string.unknow_error));
            }
        };
        //邮箱账号直接登录，手机号先走 SSO 登录
        if (isEmail) {
            // Email accounts start the session directly with username and password.
            UsernameAuthProvider usernameAuthProvider =
                    new UsernameAuthProvider(account, password);
            AMAPCore.sharedInstance().startSession(
                    usernameAuthProvider, loginListener, errorListener);
        } else {
            // The same provider instance that completed ssoLogin is then passed to startSession.
            // Session success or failure reaches the shared loginListener and errorListener.
            final PhoneServiceAuthProvider phoneServiceAuthProvider = new PhoneServiceAuthProvider();
            phoneServiceAuthProvider.ssoLogin(account, password, new Response.Listener<PhoneServiceAuthProvider.IdentityProviderAuth>() {
                @Override
                public void onResponse(PhoneServiceAuthProvider.IdentityProviderAuth response) {
                    LogUtil.d("ssoLogin success");
                    AMAPCore.sharedInstance().startSession(phoneServiceAuthProvider, loginListener, errorListener);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    //避免在登陆完成之后没有关闭progress
                    dialog.dismiss();
                    mLogin.setEnabled(true);
                    LogUtil.d(error.getMessage());
                    // Only SSO-step failures come here; the second argument is the fallback text
                    // for AmapErrorHandler.
                    AmapErrorHandler.toastAccountError(error, getString(R.string.account_verify_exception));
                }
            });
        }
    }

    /**
     * Deletes the user through the current session manager. It shows a delete-success toast or a
     * delete-failed toast with the error message appended.
     */
    private void unregister() {
        PhoneServiceAuthProvider phoneServiceAuthProvider = new PhoneServiceAuthProvider();
        final AppApplication application = (AppApplication) getApplication();
        phoneServiceAuthProvider.deleteUser(AMAPCore.sharedInstance().getSessionManager(), new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                application.showToast("删除成功");
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                application.showToast("删除失败" + aylaError.getMessage());
            }
        });
    }
}
