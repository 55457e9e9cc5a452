package com.pelsavio.parentalcontrol.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.parentalcontrol.ParentalControlApp;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.UI.phone.CallHistoryActivity;
import com.pelsavio.parentalcontrol.UI.phone.SMSHistoryActivity;
import com.pelsavio.parentalcontrol.services.MonitorService;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;
import com.pelsavio.parentalcontrol.utils.Utils;
import com.pelsavio.updateagent.UpdateAgent;

/**
 * The launcher: after the expiry check it opens the intro on first use, the lock screen while
 * the app is locked, and otherwise the main screen with its entries.
 */
public class MainActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expiry is checked before everything else, even the first-use intro.
		if (Utils.isExpired()) {
			Toast.makeText(getApplicationContext(), R.string.version_expired, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The context must be set before getIsFirstUse reads the stored file.
		SharedFileControl.setContext(getApplicationContext());
		if (SharedFileControl.getIsFirstUse()) {
			startActivity(new Intent(this, WhatIsNewActivity.class));
			finish();
			return;
		}
		// The lock screen opens unless the app is unlocked or a session expiry lies in the future;
		// at 0, the session never lets the app in.
		if (!ParentalControlApp.isOurAppUnlocked()
				&& ParentalControlApp.getSessionExpireTimestamp() <= System.currentTimeMillis()) {
			startActivity(new Intent(this, LockScreenActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.main_page);
		// Started on each entry to the main screen; for a service that is already running,
		// startService starts no second instance.
		startService(new Intent(this, MonitorService.class));
		UpdateAgent.update(this);
	}

	/**
	 * A view with an id not listed here does nothing.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.main_mode_setting:
				startActivity(new Intent(this, ModeSettingActivity.class));
				break;
			case R.id.main_call_history:
				startActivity(new Intent(this, CallHistoryActivity.class));
				break;
			case R.id.main_sms_history:
				startActivity(new Intent(this, SMSHistoryActivity.class));
				break;
			case R.id.main_setting:
				startActivity(new Intent(this, SettingActivity.class));
				break;
			case R.id.main_sensor_setting:
				startActivity(new Intent(this, SensorSettingActivity.class));
				break;
			case R.id.main_recommend:
				startActivity(new Intent(this, RecommendActivity.class));
				break;
			case R.id.main_kids_launcher:
				startActivity(new Intent(this, KidsLauncherActivity.class));
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving by Back locks the app again; a ticked 30-minute session still lets the next
		// start in.
		ParentalControlApp.setIsOurAppUnlocked(false);
		super.onBackPressed();
	}
}
