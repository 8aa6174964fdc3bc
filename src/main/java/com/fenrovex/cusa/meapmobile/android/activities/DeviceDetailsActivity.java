/*
 * Hosts the device details fragment on its own screen and loads the device whose id arrives in the
 * launching intent; it reports "Device Details Screen" to Firebase Analytics on every resume.
 */
package com.fenrovex.cusa.meapmobile.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.eula.ToolbarActivity;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.fragments.DeviceDetailsFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

public class DeviceDetailsActivity extends ToolbarActivity implements DeviceDetailsFragment.DeviceDetailsListener {

	public FirebaseAnalytics analytics;
	public SharedPreferences preferences;

	// 레이아웃 id
	@Override
	public int getLayoutId() {
		return R.layout.activity_device_details;
	}

	// 액티비티 생성
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps an already assigned preferences object; otherwise reads the app's default shared
		// preferences.
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}

		// GA 설정
		analytics = FirebaseAnalytics.getInstance(this);

		FragmentManager fm = getSupportFragmentManager();
		DeviceDetailsFragment detailsFragment = (DeviceDetailsFragment) fm.findFragmentById(R.id.deviceDetailsFragment);
		if (detailsFragment != null) {
			Intent intent = getIntent();
			// -1 marks a missing extra, so loadDevice runs only for a real id, and the whole
			// lookup is skipped when the layout has no details fragment.
			long id = intent.getLongExtra("DEVICE_STATUS_UPDATED_ID_EXTRA", -1L);
			if (id != -1L) {
				detailsFragment.loadDevice(id);
			}
		}
	}

	// 액티비티 재개
	@Override
	public void onResume() {
		super.onResume();
		analytics.setCurrentScreen(this, "Device Details Screen", null);
	}
}
