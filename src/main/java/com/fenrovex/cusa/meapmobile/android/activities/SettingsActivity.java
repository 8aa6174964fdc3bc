package com.fenrovex.cusa.meapmobile.android.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.eula.ToolbarActivity;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.fragments.SettingsFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingsActivity extends ToolbarActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * For tracking analytics
     */
    public FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // Inflate the preference fragment
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();
        tx.replace(R.id.settingsView, new SettingsFragment());
        tx.commit();

    }

    @Override
    public int getLayoutId() { return R.layout.activity_settings; }


    @Override
    public void onStart() {
        // Registered in onStart and removed in onStop, so changes are handled only while this
        // screen is visible; the two calls must stay paired.
        super.onStart();

        // Listen for changes in SharedPreferences (enable/disable analytics!)
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister that listener!
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    /**
     * Fires when SettingsFragment preferences change. Analytics preferences need to be updated here.
     * @param prefs The SharedPreferences object used by preferences.
     * @param key   The key that changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the analytics switch is acted on here; other settings changes are ignored.
        if (key.equals("enable_analytics")) {
            // A missing value counts as enabled.
            boolean enabled = prefs.getBoolean("enable_analytics", true);
            // Hand the collection setting to analytics
            analytics.setAnalyticsCollectionEnabled(enabled);
        }
    }
}
