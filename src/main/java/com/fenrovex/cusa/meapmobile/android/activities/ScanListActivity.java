package com.fenrovex.cusa.meapmobile.android.activities;

import android.os.Bundle;

import app.eula.ToolbarActivity;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.fragments.ScanListFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows the ScanListFragment, which shows all the scans performed by the app.  This activity is
 * also used to show listings for individual devices.
 */
public class ScanListActivity extends ToolbarActivity  {

    /**
     * For tracking analytics
     */
    public FirebaseAnalytics analytics;

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_scan_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Firebase analytics
        analytics = FirebaseAnalytics.getInstance(this);

        ScanListFragment fragment = (ScanListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.scanListFragment);

        // If the layout has no list fragment, nothing is loaded.
        if (fragment != null) {
            // -1 means no device was given; then every scan is listed instead of one device's.
            long deviceId = getIntent().getLongExtra("SCAN_LIST_ID_EXTRA", -1);

            if (deviceId != -1) {
                fragment.loadScansForDevice(deviceId);
            } else {
                fragment.reloadAllScans();
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        analytics.setCurrentScreen(this, "Scan Job List Screen", null);

    }
}
