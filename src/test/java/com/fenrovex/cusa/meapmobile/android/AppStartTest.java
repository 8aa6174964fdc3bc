/*
 * Walks the app the way a user does from the launcher. It accepts the EULA and intro, opens Print
 * from a picked file and from the web source, then every other Home button, then Settings from the
 * toolbar menu. Each screen is built from the intent the previous one started and saved as a
 * numbered PNG through AppHost.shot. openNext fails when no intent was started, and settle waits
 * for AsyncTask work before a shot is taken.
 */
package com.fenrovex.cusa.meapmobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the manifest's LAUNCHER activity as the host does, then opens every screen
 * the way the app opens it from Home, and saves what each shows as target/screens/NN-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsAtHomeAndOpensEveryScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binds the services before Home starts, so screens that bind while being created receive
        // the services' own binders.
        AppHost.bindServices();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        Activity home = open(launch);
        AppHost.shot(home, "01-home");

        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue("no EULA on the first start", eula != null && eula.isShowing());
        AppHost.shot(eula.getWindow(), "02-eula");
        click(eula, DialogInterface.BUTTON_POSITIVE);
        Dialog intro = ShadowDialog.getLatestDialog();
        AppHost.shot(intro.getWindow(), "03-intro");
        click(intro, DialogInterface.BUTTON_POSITIVE);

        // Print opens a chooser of sources. Item 0 is File and item 2 is Web, and the clicks below
        // depend on that order.
        home.findViewById(R.id.print_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        AppHost.shot(chooser.getWindow(), "04-print-sources");
        // File: the document picker hands back a picture, which the app opens in Print
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(chooser).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        openNext(home, "05-print");
        // Web
        home.findViewById(R.id.print_button).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        openNext(home, "06-web");

        // These are parallel arrays: buttons[i] opens the screen saved as names[i], so both must
        // keep the same order and length.
        int[] buttons = {R.id.scan_button, R.id.devices_button, R.id.print_jobs_button, R.id.scans_button, R.id.about_button};
        String[] names = {"07-scan", "08-devices", "09-print-jobs", "10-scans", "11-about"};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            openNext(home, names[i]);
        }
        ShadowLooper.idleMainLooper();
        // Settings has no Home button, so the toolbar's menu item is passed straight to
        // onOptionsItemSelected, as a tap would do.
        home.onOptionsItemSelected(((app.eula.ToolbarActivity) home).toolbar.getMenu().findItem(R.id.menu_settings));
        openNext(home, "12-settings");
    }

    private static Activity open(Intent intent) throws Exception {
        // The activity class is read from the intent's component, so any screen started with an
        // explicit intent can be opened this way.
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static Activity openNext(Activity from, String name) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(name + " was not started", next);
        Activity screen = open(next);
        settle();
        AppHost.shot(screen, name);
        return screen;
    }

    /** Lets the screen's background loads (AsyncTasks) finish and hand their results to the UI. */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls at most 100 times, 50 ms apart (about five seconds), and stops once the pool has
        // no active or queued task. The final idle then delivers results posted after the last
        // check.
        for (int i = 0; i < 100 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }


    /** A picture for the document picker to hand back. */
    private static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
        // A solid opaque fill; 200 by 280 gives a portrait picture.
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
