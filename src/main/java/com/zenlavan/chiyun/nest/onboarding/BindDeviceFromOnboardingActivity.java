/*
 * Onboarding version of the device-binding screen. It reuses the parent's bind flow and adds a
 * button that goes back to CheckConfigModeActivity. When the device binds, or was already bound,
 * it passes the dsn to ExitConfigModeActivity and closes itself.
 */
package com.zenlavan.chiyun.nest.onboarding;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.nest.BindDeviceActivity;

public class BindDeviceFromOnboardingActivity extends BindDeviceActivity {
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// The views used below are looked up after the parent's setup, so super.onCreate has to
		// run first.
		super.onCreate(savedInstanceState);
		TextView preBtn = findViewById(R.id.btn_change_network);
		preBtn.setVisibility(View.VISIBLE);
		preBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent wifiIntent = new Intent(BindDeviceFromOnboardingActivity.this,
						CheckConfigModeActivity.class);
				startActivity(wifiIntent);
				// Finishing here drops this screen from the back stack, so Back from the
				// config-mode check does not return to it.
				finish();
			}
		});
		mAction.setText(R.string.action_bind);
	}

	@Override
	protected void onBindSuccess(String dsn) {
		Toast.makeText(BindDeviceFromOnboardingActivity.this, getString(R.string.action_bind_success, dsn),
				Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(BindDeviceFromOnboardingActivity.this, ExitConfigModeActivity.class);
		// ExitConfigModeActivity reads this extra into mBindId and uses it in its success dialog
		// and in the nickname step.
		intent.putExtra(ExitConfigModeActivity.KEY_ID, dsn);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onBindedBefore(final String dsn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// An already-bound device leads to the same next screen as a new bind, but only after the
		// user taps OK.
		builder.setMessage(getString(R.string.action_bind_already, dsn))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(BindDeviceFromOnboardingActivity.this, ExitConfigModeActivity.class);
					intent.putExtra(ExitConfigModeActivity.KEY_ID, dsn);
					startActivity(intent);
					finish();
				}
			})
			.show();
	}

	@Override
	protected boolean isEditId() {
		return false;
	}
}
