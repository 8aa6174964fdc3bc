/*
 * Opens AboutActivity and checks its text against values read at run time: versionName from the
 * package manager and the current calendar year, so nothing needs changing for a release or a new
 * year. It then taps help and privacy, expecting VIEW intents for the links in the string
 * resources. Finally it taps the licence entry and expects its dialog to close on OK.
 */
package com.fenrovex.cusa.meapmobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.fenrovex.cusa.meapmobile.android.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** About: the app's version and this year's copyright, the help and privacy links, the licence. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndYearAndOpensLinksAndLicence() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) about.findViewById(R.id.version_number)).getText().toString());
        String copyright = ((TextView) about.findViewById(R.id.copyright)).getText().toString();
        assertTrue(copyright, copyright.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        about.findViewById(R.id.help_menu).performClick();
        // Robolectric records started activities instead of running them, so the intent is read
        // back and no browser opens.
        Intent help = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(about.getString(R.string.help_link), help.getDataString());
        about.findViewById(R.id.privacy_statement).performClick();
        assertEquals(about.getString(R.string.privacy_link), shadowOf(about).getNextStartedActivity().getDataString());

        about.findViewById(R.id.license_agreement).performClick();
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        assertTrue(shadowOf(licence).getMessage().toString().startsWith("Licence agreement"));
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismissal goes through the main looper, so it is idled before isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(licence.isShowing());
    }
}
