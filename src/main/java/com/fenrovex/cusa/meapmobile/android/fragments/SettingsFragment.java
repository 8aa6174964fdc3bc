/*
 * Shows the app's settings screen by loading the preference hierarchy from the preferences XML
 * resource, starting at the root key the framework passes in.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.fenrovex.cusa.meapmobile.android.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
