/*
 * Opens Settings, checks that its fragment holds the network check and analytics preferences, then
 * taps each row in the list as a user does and checks that the stored value turned false; for
 * analytics it also checks that a line was logged under the FA tag.
 */
package com.fenrovex.cusa.meapmobile.android.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Settings: shows the preferences the app reads, stores a change, hands analytics off to analytics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsPreferencesStoresAChangeAndTurnsAnalyticsOff() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settingsView);
        assertNotNull(fragment.findPreference("CHECK_NETWORK_CONNECTION"));
        assertNotNull(fragment.findPreference("enable_analytics"));

        tap(fragment, "CHECK_NETWORK_CONNECTION");
        // The default of true means only a stored false passes.
        assertFalse(prefs.getBoolean("CHECK_NETWORK_CONNECTION", true));

        // Clearing first leaves only the logs written by the analytics tap.
        ShadowLog.clear();
        tap(fragment, "enable_analytics");
        assertFalse(prefs.getBoolean("enable_analytics", true));
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.equals("Analytics collection disabled")));
    }

    /** Taps the preference's row in the list, as the user does. */
    private static void tap(SettingsFragment fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The adapter maps the key to its row position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // The row must be laid out, since findViewHolderForAdapterPosition gives null otherwise.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Lets the preference change and its listeners run before the test reads the result.
        ShadowLooper.idleMainLooper();
    }
}
