/*
 * Drives Home as the launcher starts it, with app services bound and preferences marking the EULA
 * accepted and the first run done. Each button and the settings menu item is clicked, and
 * assertOpensAndGoesUp checks that the expected screen started and that its toolbar Up button
 * starts Home again with FLAG_ACTIVITY_CLEAR_TOP. The camera test raises Build.VERSION.SDK_INT to
 * 29 and restores it in a finally block, so the change does not outlast the test.
 */
package com.fenrovex.cusa.meapmobile.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import androidx.preference.PreferenceManager;

import app.eula.ToolbarActivity;

import com.fenrovex.cusa.meapmobile.android.AppHost;
import com.fenrovex.cusa.meapmobile.android.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Home as the launcher starts it: its buttons and menu open their screens, and Up returns Home. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Home as the launcher starts it (the manifest's MAIN/LAUNCHER activity). */
    private static HomeActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent resolves to the manifest's launcher activity, so Home gets the same
        // intent a launcher would send.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views and toolbar exist on return.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    @Test
    public void eachButtonAndTheMenuOpenTheirScreensAndUpReturnsHome() throws Exception {
        AppHost.bindServices();
        // commit() writes synchronously, so these values are stored before Home is created on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("EULA_ACCEPTED", true).putBoolean("APPLICATION_FIRST_RUN", false).commit();
        HomeActivity home = launch();

        home.findViewById(R.id.print_button).performClick();
        // Runs the posted main-thread work so the chooser dialog exists before the latest dialog
        // is read.
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item order fixes the indexes used below: 0 is File, 1 the gallery, 2 the web page
        // and 3 the camera.
        assertArrayEquals(new String[] {"File", "Photo gallery", "Web page", "Camera"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(2);
        assertOpensAndGoesUp(home, WebBrowserActivity.class);
        // File: the picked document opens in Print
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        home.findViewById(R.id.print_button).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The File choice is started for a result, and this call takes its intent so the later
        // checks see only the Print start.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File picked = new File(home.getCacheDir(), "picked.txt");
        Files.writeString(picked.toPath(), "text to print");
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertOpensAndGoesUp(home, PrintActivity.class);

        // Parallel arrays: clicking buttons[i] must start screens[i], so both need the same length
        // and order.
        int[] buttons = {R.id.scan_button, R.id.devices_button, R.id.print_jobs_button, R.id.scans_button, R.id.about_button};
        Class<?>[] screens = {ScanActivity.class, DeviceListActivity.class, PrintJobListActivity.class, ScanListActivity.class, AboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertOpensAndGoesUp(home, screens[i]);
        }

        ShadowLooper.idleMainLooper();
        // A true result means Home handled the Settings item itself.
        assertTrue(home.onOptionsItemSelected(home.toolbar.getMenu().findItem(R.id.menu_settings)));
        assertOpensAndGoesUp(home, SettingsActivity.class);
    }

    /** Intents Home started since the last look; true when the camera was among them. */
    private static boolean cameraStarted(HomeActivity home) {
        boolean camera = false;
        // Drains every intent started so far, so each call only sees what the latest round
        // started, and ORs whether any was a capture.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) camera |= MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction());
        return camera;
    }

    /** Print -> Camera on an API 29 host (storage is asked too): the camera opens only once every permission asked is granted. */
    @Test
    public void cameraOpensOnlyWhenEveryPermissionIsGranted() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            AppHost.bindServices();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("EULA_ACCEPTED", true).putBoolean("APPLICATION_FIRST_RUN", false).commit();
            // Sets external storage to the parent of the public Pictures folder, so that folder
            // lies inside it.
            ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
            // Reports a camera on the device, so the Camera choice goes on to ask for permissions.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            HomeActivity home = launch();
            String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
            // cancelled (no answers), storage denied, both granted
            int[][] answers = {{}, {granted, denied}, {granted, granted}};
            for (int[] answer : answers) {
                home.findViewById(R.id.print_button).performClick();
                ShadowLooper.idleMainLooper();
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
                // Every round must ask for both permissions, camera first, then storage.
                assertArrayEquals(asked, shadowOf(home).getLastRequestedPermission().requestedPermissions);
                // A cancelled request arrives with empty names and empty results; the other rounds
                // pair each asked permission with its answer.
                home.onRequestPermissionsResult(3, answer.length == 0 ? new String[0] : asked, answer);
                // Only the third round, identified by reference, may start the camera; the
                // cancelled and storage-denied rounds must start nothing.
                assertEquals(answer == answers[2], cameraStarted(home));
            }
        } finally {
            // Restores the API level the runner configured.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        }
    }

    /** Opens the screen Home started, checks it is the expected one, then presses its Up button. */
    private static void assertOpensAndGoesUp(Activity home, Class<?> expected) {
        // Null when Home started nothing, which the next assertion reports by screen name.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " not started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Every expected screen is cast to ToolbarActivity to reach its toolbar; a screen of
        // another type fails here.
        ToolbarActivity screen = (ToolbarActivity) Robolectric.buildActivity(expected.asSubclass(Activity.class), intent).setup().get();
        View up = null;
        // The Up button is taken as the toolbar's ImageButton child; if there are several, the
        // last one is kept.
        for (int i = 0; i < screen.toolbar.getChildCount(); i++) {
            if (screen.toolbar.getChildAt(i) instanceof ImageButton) {
                up = screen.toolbar.getChildAt(i);
            }
        }
        assertNotNull(expected.getSimpleName() + " has no Up button", up);
        up.performClick();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP brings back the existing Home and removes the screens above it rather than
        // adding another Home.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
