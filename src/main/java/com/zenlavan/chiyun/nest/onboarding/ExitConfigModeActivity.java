/*
 * Last onboarding step (step 6), reached with the bound device id in the KEY_ID extra. Tapping
 * Next shows a bind-success dialog. OK opens SetNickNameActivity for that id, and Cancel does not.
 * Both buttons close this screen, call exitOnboarding and then cancel the dialog.
 */
package com.zenlavan.chiyun.nest.onboarding;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.nest.SetNickNameActivity;
import com.zenlavan.chiyun.nest.networksetting.airkiss.NetworkActivity;
import com.zenlavan.chiyun.util.DialogHelper;

public class ExitConfigModeActivity extends NetworkActivity implements View.OnClickListener {
    private static final String TAG = "x.y.z.CheckConfigModeActivity";

    /**
     * Extra key that BindDeviceFromOnboardingActivity uses to pass the device dsn.
     */
    public static final String KEY_ID = "mBindId";
    /**
     * Set on each Next tap just before show, and read by the dialog's button listener.
     */
    private Dialog mAlertDialog;
    private String mBindId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_exit_config_mode);
        // Null if the extra is absent. The value is passed on as it is to the dialog title and the
        // device_id extra.
        mBindId = getIntent().getStringExtra(KEY_ID);
        // The title reads as step 6 of STEP_TOTAL, which comes from NetworkActivity.
        getSupportActionBar().setTitle(getString(R.string.step, 6, STEP_TOTAL));
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_next) {
            // The dialog's buttons share this listener, and it picks the action by view id.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAlertDialog != null) {
                        switch (v.getId()) {
                            case R.id.btn_cancel:
                                finish();
                                exitOnboarding();
                                break;
                            case R.id.btn_ok:
                                Intent intent = new Intent(ExitConfigModeActivity.this, SetNickNameActivity.class);
                                // Type 2 and the device_id extra tell the nickname screen which
                                // bound device to name.
                                intent.putExtra("set_nickname_type", 2);//intent mode
                                intent.putExtra("device_id", mBindId);//id
                                startActivity(intent);
                                finish();
                                exitOnboarding();
                                break;
                            default:
                                break;
                        }
                        // Runs for every id, including unknown ones, so any button press closes
                        // the dialog.
                        mAlertDialog.cancel();
                    }
                }
            };
            // Each Next tap builds a new dialog and replaces the previous reference.
            mAlertDialog = DialogHelper.getAlertDialog(this,
                    getString(R.string.action_bind_success, mBindId),
                    getString(R.string.bind_success_message), getString(R.string.ok),
                    getString(R.string.cancel), listener);
            mAlertDialog.show();
        }
    }
}
