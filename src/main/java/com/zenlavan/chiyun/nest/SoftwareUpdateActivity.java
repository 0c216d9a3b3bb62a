/*
 * Shows a device's current software version, asks the server whether a newer build exists, and
 * lets the user start an over-the-air update and watch it finish. The caller passes the device id,
 * model, numeric version and version string as extras, and the same string and number go back as
 * the result when the user leaves. Tapping the check text calls checkUpdate. If that finds a newer
 * build, it stores mNewSoftwareVersion and sets mFindNewestVersion, so the next tap goes through
 * update and doUpdate instead. Once the device accepts the notify request, checkUpdateResult shows
 * a progress dialog and mHandler drives checkIfIsNewestVersion, which re-posts itself until the
 * device reports mNewSoftwareVersion or the time limit passes; every request carries TAG so
 * onPause can cancel them together.
 */
package com.zenlavan.chiyun.nest;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.net.MsgHelper;
import com.zenlavan.chiyun.util.DialogHelper;
import com.zenlavan.chiyun.util.RSACoder;
import com.zenlavan.protocol.model.OTANotify;
import com.zenlavan.protocol.model.OTANotifyResponse;
import com.zenlavan.protocol.model.OtaResponse;
import com.zenlavan.protocol.model.VersionResponse;

public class SoftwareUpdateActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "SoftwareUpdateActivity";

	/**
	 * Timings in ms: MSG_DELAY is 10,000 between polls, MSG_DELAY_LONG is 60,000 before the first
	 * poll, and CHECK_TIME_OUT is 120,000 counted from that first poll, so an update is given
	 * about three minutes in all.
	 */
	private static final int MSG_DELAY = 10 * 1000;
	private static final int MSG_DELAY_LONG = 1 * 60 * 1000;
	private static final int CHECK_TIME_OUT = 2 * 60 * 1000;
	/**
	 * The only message code mHandler acts on; any other what value is ignored.
	 */
	private static final int MSG_CHECK_VERSION = 1000;

	private RSACoder mCoder;
	private MsgHelper mMsgHelper;

	private String mDeviceId, mDeviceModel;
	/**
	 * mNewSoftwareVersion is set only by checkUpdate when the server reports a newer build;
	 * checkIfIsNewestVersion compares the device's reported version against it, and on a match it
	 * becomes mCurrentSoftwareVersion.
	 */
	private String mCurrentSoftwareVersion, mNewSoftwareVersion;
	/**
	 * Numeric version sent with the OTA query and returned to the caller; it is 0 when the extra
	 * is absent and is replaced by the device's reported number after a successful update.
	 */
	private int mDeviceVersion;
	private Dialog mUpdateAlertDialog, mUpdateProgressDialog;

	private TextView mSoftwareVersionTextView, mCheckUpdateTextView,
			mCheckResultTextView, mReleaseNoteTextView;

	/**
	 * Time in ms at which polling starts; checkUpdateResult sets it to now plus MSG_DELAY_LONG, so
	 * the timeout is measured from the first poll, not from the tap.
	 */
	private long mStartCheckTime = 0;
	/**
	 * True after checkUpdate found a newer build, which makes the check text start an update
	 * instead of a new check; it goes back to false once the device reports the new version.
	 */
	private boolean mFindNewestVersion;

	// Triggers the periodic check of the device's software version
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_VERSION:
				checkIfIsNewestVersion();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_software_update);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.device_software_version);

		mMsgHelper = MsgHelper.getInstance();
		mCoder = new RSACoder();

		// Each extra is read only if present, so a missing one leaves its field null, or 0 for the
		// version number.
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("device_id")) {
				mDeviceId = intent
						.getStringExtra("device_id");
			}

			if (intent.hasExtra("device_model")) {
				mDeviceModel = intent
						.getStringExtra("device_model");
			}

			if (intent.hasExtra("device_version")) {
				mDeviceVersion = intent
						.getIntExtra(
								"device_version", 0);
			}

			if (intent
					.hasExtra("device_software_version")) {
				mCurrentSoftwareVersion = intent
						.getStringExtra("device_software_version");
			}
		}

		initViews();
	}

	private void initViews() {
		mSoftwareVersionTextView = findViewById(R.id.tv_software_version);
		mCheckUpdateTextView = findViewById(R.id.tv_check_update);
		mCheckResultTextView = findViewById(R.id.tv_check_result);
		mReleaseNoteTextView = findViewById(R.id.tv_release_note);

		mCheckUpdateTextView.setOnClickListener(this);

		mSoftwareVersionTextView.setText(String.format(
				this.getResources().getString(
						R.string.current_software_version),
				mCurrentSoftwareVersion));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_about_support_url:

			break;
		case R.id.rl_about:

			break;

		case R.id.tv_check_update:
			// check update
			if (!mFindNewestVersion) {
				checkUpdate();
			} else {
				// update immediately
				update();
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Both exits put the version string and number into the result, so after a successful
			// update the caller receives the new values.
			Intent intent = new Intent();
			intent.putExtra("device_software_version",
					mCurrentSoftwareVersion);
			intent.putExtra("device_version",
					mDeviceVersion);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back navigation returns the same result as the up button.
		Intent intent = new Intent();
		intent.putExtra("device_software_version",
				mCurrentSoftwareVersion);
		intent.putExtra("device_version",
				mDeviceVersion);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cancels every request tagged TAG, so Volley delivers no callbacks for them after this
		// screen is paused, and drops the pending poll; onResume starts polling again.
		mMsgHelper.cancel(TAG);
		mHandler.removeMessages(MSG_CHECK_VERSION);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// An update still in progress polls again at once.
		if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
			// Polling stops in onPause, so this restart is what resumes it; the timeout still
			// counts from the original mStartCheckTime, so after a long pause the next response
			// ends in the failure toast.
			mHandler.sendEmptyMessage(MSG_CHECK_VERSION);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops any queued poll so the handler does not call into a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
	}

	// check new update software if have
	public void checkUpdate() {
		// Asks for OTA info for this device. The reply is ignored unless it parses as an
		// OtaResponse with a non-null ota and error 0, and a network error is only logged, so in
		// those cases the screen stays as it was.
		Object ota = mMsgHelper.getGenerator().getOta(mDeviceId, mDeviceModel,
				mDeviceVersion);
		mMsgHelper.action(TAG, ota, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Object object = mMsgHelper
						.getResponseData(response, OtaResponse.class);
				if (object == null || !(object instanceof OtaResponse)) {
					return;
				}

				OtaResponse otaResponse = (OtaResponse) object;

				if (otaResponse.getOta() == null) {
					return;
				}

				if (otaResponse.getError() == 0) {
					// A result of 0 shows the current version and leaves mFindNewestVersion
					// unchanged; any other result records version_str as the update target.
					if (otaResponse.getOta().getResult() == 0) {
						// current version is newest
						mCheckResultTextView
								.setText(String.format(getResources()
										.getString(
												R.string.software_version_result),
										mCurrentSoftwareVersion));
					} else {
						mNewSoftwareVersion = otaResponse.getOta()
								.getVersion_str();
						mCheckResultTextView
								.setText(String
										.format(getResources()
												.getString(
														R.string.software_version_result),
												mNewSoftwareVersion));
						// current version is not newest, then offers a update
						// immediately
						mCheckUpdateTextView
								.setText(R.string.update_software_version);
						mFindNewestVersion = true;
					}
					mCheckResultTextView.setVisibility(View.VISIBLE);
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		});
	}

	// update software
	public void update() {
		// show dialog confirm user do update or not

		mUpdateAlertDialog = DialogHelper.getAlertDialog(this,
				R.string.software_version_update_warning_title,
				R.string.software_version_update_warning, R.string.ok,
				R.string.cancel, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mUpdateAlertDialog != null) {
							// Only OK starts the update, but any button cancels the dialog
							// afterwards.
							switch (v.getId()) {
							case R.id.btn_ok:
								if (mUpdateAlertDialog != null) {
									doUpdate();
								}
								break;
							}

							mUpdateAlertDialog.cancel();
						}
					}
				});
		mUpdateAlertDialog.show();
	}

	public void doUpdate() {
		final AppApplication application = (AppApplication) getApplication();
		// Asks the server to tell the device to update automatically. An unparsable reply, a null
		// ota, a non-zero error and a network error all show the same update_failed toast; only
		// error 0 moves on to polling.
		Object notifyOTA = mMsgHelper.getGenerator().nitifyOTA(mDeviceId,
				mDeviceModel, OTANotify.ACTION.AUTO);

		mMsgHelper.action(TAG, notifyOTA, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Object object = mMsgHelper.getResponseData(response,
						OTANotifyResponse.class);
				if (object == null || !(object instanceof OTANotifyResponse)) {
					application.showToast(application
							.getString(R.string.update_failed));
					return;
				}

				OTANotifyResponse otaNotifyResponse = (OTANotifyResponse) object;

				if (otaNotifyResponse.getOta() == null) {
					application.showToast(application
							.getString(R.string.update_failed));
					return;
				}

				if (otaNotifyResponse.getError() == 0) {

					// the device starts updating, wait and then check whether
					// the device uses the new version
					checkUpdateResult();

				} else {
					application.showToast(application
							.getString(R.string.update_failed));
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				application.showToast(application
						.getString(R.string.update_failed));
			}
		});
	}

	private void checkUpdateResult() {
		// show progress dialog
		mUpdateProgressDialog = DialogHelper.getProgressDialog(
				SoftwareUpdateActivity.this, R.string.update_inprogress, 0,
				R.string.update_inprogress_note, 0, 0, getResources()
						.getDrawable(R.drawable.progress_bar_drawable), null);
		mUpdateProgressDialog.show();
		// after wait MSG_DELAY_LONG time to check if the device use the new
		// version with 10s interval

		// record the start check time
		mStartCheckTime = System.currentTimeMillis() + MSG_DELAY_LONG;
		// Example: if the request is accepted at time T, mStartCheckTime is T+60 s and the first
		// poll runs then. Polls repeat every 10 s while now minus mStartCheckTime is under 120 s,
		// so the last retry is scheduled near T+180 s.
		mHandler.sendEmptyMessageDelayed(MSG_CHECK_VERSION, MSG_DELAY_LONG);
	}

	public void checkIfIsNewestVersion() {
		final AppApplication application = (AppApplication) getApplication();
		// Asks for the version the device reports now. Any reply or error that is not a match with
		// mNewSoftwareVersion follows the same rule: retry after MSG_DELAY while under
		// CHECK_TIME_OUT, otherwise dismiss the progress dialog and show a failure toast.
		Object getVersionJson = mMsgHelper.getGenerator().getVersion(
				mMsgHelper.getActiveAccount(), mDeviceId);
		mMsgHelper.action(TAG, mDeviceId, getVersionJson,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						Object object = mMsgHelper.getResponseData(response,
								VersionResponse.class);
						if (object == null
								|| !(object instanceof VersionResponse)) {
							// While paused, no new poll is scheduled; onResume polls again.
							if ((System.currentTimeMillis() - mStartCheckTime) < CHECK_TIME_OUT) {
								// continue check after 10 seconds
								if (!isPaused()) {
									mHandler.sendEmptyMessageDelayed(
											MSG_CHECK_VERSION, MSG_DELAY);
								}
							} else {
								// check timeout, dismiss the dialog and
								// prompt failed
								mUpdateProgressDialog.dismiss();

								application.showToast(application
										.getString(R.string.update_failed));
							}
							return;
						}

						VersionResponse versionResponse = (VersionResponse) object;

						if (versionResponse.getVersion() == null) {
							if ((System.currentTimeMillis() - mStartCheckTime) < CHECK_TIME_OUT) {
								// continue check after 10 seconds
								if (!isPaused()) {
									mHandler.sendEmptyMessageDelayed(
											MSG_CHECK_VERSION, MSG_DELAY);
								}
							} else {
								// check timeout, dismiss the dialog and
								// prompt failed
								mUpdateProgressDialog.dismiss();

								application.showToast(application
										.getString(R.string.update_failed));
							}
							return;
						}

						if (versionResponse.getError() == 0) {

							// if the newest version is not the version
							// which the device use now, then continue check
							// after MSG_DELAY

							String newVersion = versionResponse.getVersion()
									.getSv();

							// Compares the strings against the target captured in checkUpdate;
							// only an exact match ends polling with success, and this path posts
							// no further poll.
							if (mNewSoftwareVersion.equals(newVersion)) {

								// the device now use the newest software
								// version, the update is complete
								mUpdateProgressDialog.dismiss();
								mCurrentSoftwareVersion = mNewSoftwareVersion;
								// The reported numeric version replaces mDeviceVersion, so the
								// next OTA query and the activity result use it.
								mDeviceVersion = versionResponse.getVersion()
										.getVersion();
								mSoftwareVersionTextView
										.setText(String
												.format(getResources()
														.getString(
																R.string.current_software_version),
														mCurrentSoftwareVersion));

								application.showToast(application
										.getString(R.string.update_success));

								// the update is complete, set check update
								// text
								mCheckUpdateTextView
										.setText(R.string.check_software_version);

								// Clearing the flag makes the next tap run checkUpdate again.
								mFindNewestVersion = false;

							} else {

								if ((System.currentTimeMillis() - mStartCheckTime) < CHECK_TIME_OUT) {
									// continue check after 10 seconds
									if (!isPaused()) {
										mHandler.sendEmptyMessageDelayed(
												MSG_CHECK_VERSION, MSG_DELAY);
									}
								} else {
									// check timeout, dismiss the dialog
									// and prompt failed
									mUpdateProgressDialog.dismiss();

									application.showToast(application
											.getString(R.string.update_failed));
								}

							}

						} else {

							if ((System.currentTimeMillis() - mStartCheckTime) < CHECK_TIME_OUT) {
								// continue check after 10 seconds
								if (!isPaused()) {
									mHandler.sendEmptyMessageDelayed(
											MSG_CHECK_VERSION, MSG_DELAY);
								}
							} else {
								// check timeout, dismiss the dialog and
								// prompt failed
								mUpdateProgressDialog.dismiss();

								application.showToast(application
										.getString(R.string.update_failed));
							}

						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						// A failed request counts as one more miss, not as a failure, until the
						// time limit passes.
						if ((System.currentTimeMillis() - mStartCheckTime) < CHECK_TIME_OUT) {
							// continue check after 10 seconds
							if (!isPaused()) {
								mHandler.sendEmptyMessageDelayed(
										MSG_CHECK_VERSION, MSG_DELAY);
							}
						} else {
							// check timeout, dismiss the dialog and
							// prompt failed
							mUpdateProgressDialog.dismiss();

							application.showToast(application
									.getString(R.string.update_failed));
						}
					}
				});
	}

}
