/*
 * Shows a splash image chosen by locale and decides whether to log in automatically, based on how
 * long ago the stored verify time was. onPostCreate reads key_verify_time; if it falls within
 * config_token_valid_hour hours, it opens LoginActivity with login_auto after config_spalsh_time
 * ms and finishes, and otherwise it shows the login buttons. The activity also registers as
 * ResponseProxy's error listener. Code 500 either starts an automatic login when the stored time
 * is older than the limit or shows a single global dialog offering keep-clear or logout, while
 * codes 200 and 300 show toasts.
 */
package com.zenlavan.chiyun.nest;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.net.ResponseProxy;
import com.zenlavan.chiyun.util.DialogHelper;
import com.zenlavan.chiyun.util.PreferenceUtil;

import java.util.Date;
import java.util.Locale;

public class SpalshActivity extends BaseActivity implements
		ResponseProxy.onErrorListener {

	private ImageView mLogin;
	/**
	 * Set whenever this splash opens LoginActivity, so that onResume shows the login buttons when
	 * the user comes back here.
	 */
	private boolean mNeedShowButtons;
	/**
	 * 3,600,000 ms. With config_token_valid_hour set to 2, max_diff is 7,200,000 ms.
	 */
	private final int mHour = 60 * 60 * 1000;
	private ImageView mSplashIv;
	/**
	 * Non-null while the 500 dialog is showing; onError returns early in that case, so a burst of
	 * errors shows one dialog, and the dialog's listener resets the field to null.
	 */
	private Dialog mAlertDialog;
	/**
	 * Runs the delayed automatic login; its callbacks are removed when the splash is destroyed.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_spalsh);
		mNeedShowButtons = false;
		mLogin = findViewById(R.id.login);
		mSplashIv = findViewById(R.id.iv_splash_image);
		setSplashImageView();

		mLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SpalshActivity.this,
						LoginActivity.class);
				startActivity(intent);

				mNeedShowButtons = true;
			}
		});

		ResponseProxy.setOnErrorListener(this);
	}

	private void setSplashImageView() {
		Locale locale = Locale.getDefault();

		// Only language zh with the country of Locale.SIMPLIFIED_CHINESE gets the Chinese image;
		// every other locale, including zh with another country, gets the English one.
		if (Locale.SIMPLIFIED_CHINESE.getLanguage()
				.equals(locale.getLanguage())) {
			if (Locale.SIMPLIFIED_CHINESE.getCountry().equals(
					locale.getCountry())) {
				mSplashIv.setImageResource(R.drawable.ic_splash_zh);
			} else {
				mSplashIv.setImageResource(R.drawable.ic_splash_en);
			}
		} else {
			mSplashIv.setImageResource(R.drawable.ic_splash_en);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mNeedShowButtons) {
			findViewById(R.id.ll_login).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onError(int errorCode) {
		final AppApplication application = (AppApplication) getApplication();
		switch (errorCode) {
		case 500:
			PreferenceUtil preferenceUtil = new PreferenceUtil(this);
			Date date = new Date();
			long verify_time = preferenceUtil
					.readLong(getString(R.string.key_verify_time));

			// Example with config_token_valid_hour set to 2: a verify time three hours ago gives
			// an elapsed time of 10,800,000, which is greater than 7,200,000, so the status is
			// reset and login runs automatically. A verify_time of 0 or less fails the first test
			// and falls through to the dialog.
			long elapsed = date.getTime() - verify_time;
			long max_diff = getResources().getInteger(
					R.integer.config_token_valid_hour)
					* mHour;
			if (verify_time > 0 && elapsed > 0 && elapsed > max_diff) {
				application.setLoginStaus(AppApplication.LOGIN_STATUS.STATUS_NONE);
				// auto login
				Intent autoLogin = new Intent(SpalshActivity.this,
						LoginActivity.class);
				autoLogin.putExtra("login_auto", true);
				startActivity(autoLogin);
				mNeedShowButtons = true;
			} else {
				if (mAlertDialog != null) {
					return;
				}
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mAlertDialog != null) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// keep clear
								application
										.setLoginStaus(AppApplication.LOGIN_STATUS.STATUS_KEEP_CLEAR);
								Intent keep_clear = new Intent(
										SpalshActivity.this, LoginActivity.class);
								startActivity(keep_clear);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// exit
								application
										.setLoginStaus(AppApplication.LOGIN_STATUS.STATUS_EXIT);
								Intent exit = new Intent(SpalshActivity.this,
										LoginActivity.class);
								startActivity(exit);
								SpalshActivity.this.finish();
								break;
							default:
								break;
							}
							// Clearing the field lets a later 500 error show the dialog again.
							mAlertDialog.cancel();
							mAlertDialog = null;
						}
					}
				};
				// No dialog is shown while the current activity is the login, splash or register
				// screen, and mAlertDialog stays null in that case.
				Activity activity = getCurrentActivity();
				if (activity != null) {
					if (activity instanceof LoginActivity) {
						return;
					} else if (activity instanceof SpalshActivity) {
						return;
					} else if (activity instanceof RegisterAccountActivity) {
						return;
					}
				}
				mAlertDialog = DialogHelper.getGlobalAlertDialog(
						getCurrentActivity(), R.string.error_title,
						R.string.no_authrize_error, R.string.ok,
						R.string.error_logout, onClickListener);
				mAlertDialog.show();
			}
			break;
		case 200:
			// the network is unavailable
			application.showToast(getString(R.string.offline_error));
			break;
		case 300:
			application.showToast(getString(R.string.verfy_code_expire_error));
			break;
		default:
			break;
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		PreferenceUtil preferenceUtil = new PreferenceUtil(this);
		Date date = new Date();
		long verify_time = preferenceUtil
				.readLong(getString(R.string.key_verify_time));
		long elapsed = date.getTime() - verify_time;
		long max_diff = getResources().getInteger(
				R.integer.config_token_valid_hour)
				* mHour;
		// Elapsed time must lie strictly between 0 and max_diff: exactly max_diff, or a verify
		// time in the future, shows the buttons instead.
		if (verify_time > 0 && elapsed > 0 && elapsed < max_diff) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent login = new Intent(SpalshActivity.this,
							LoginActivity.class);
					login.putExtra("login_auto", true);
					startActivity(login);
					mNeedShowButtons = true;
					// Finishing here means this automatic path never comes back to the splash,
					// unlike the manual login button.
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}, getResources().getInteger(R.integer.config_spalsh_time));
		} else {
			findViewById(R.id.ll_login).setVisibility(View.VISIBLE);
		}
	}
}
