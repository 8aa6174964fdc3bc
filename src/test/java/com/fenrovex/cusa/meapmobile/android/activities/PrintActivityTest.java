/*
 * Checks that every way content reaches PrintActivity, from the picker, the gallery, the camera, a
 * shared stream or text, and a viewed Uri, ends with the same bytes on the paired device server.
 * Before each test the app is prepared through PrintHost, a DeviceServer is started and the app is
 * paired with it; after each test the server is stopped. printed() opens Print, confirms twice,
 * then finds the newest stored PrintRequest and reads its job's file back from the server with
 * that request's credentials. A shared URL instead offers the web browser and closes Print.
 */
package com.fenrovex.cusa.meapmobile.android.activities;

import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.ok;
import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.open;
import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.pickSource;
import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenrovex.cusa.meapmobile.android.AppHost;
import com.fenrovex.cusa.meapmobile.android.client.file.FileClient;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.util.StringUtils;

import devicestub.DeviceServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Every print source reaches PrintActivity, and its content the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintHost.Pdfium.class)
public class PrintActivityTest {
    private Application app;
    /**
     * Receives the print jobs; a new one per test.
     */
    private DeviceServer device;

    @Before
    public void setUp() throws Exception {
        app = PrintHost.setUp();
        device = DeviceServer.start(0, null);
        // Pairing needs the running server, so it must follow start.
        AppHost.pairDevice(device, null);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Prints what the intent brings with the device's defaults; returns the bytes the device received. */
    private byte[] printed(Intent printIntent) {
        PrintActivity print = open(printIntent);
        // After two confirmations Print must have started the job list, which the assertion below
        // checks.
        ok(print);
        ok(print);
        assertEquals(PrintJobListActivity.class.getName(), shadowOf(print).getNextStartedActivity().getComponent().getClassName());
        // Each call stores one more request, so the last one belongs to the print just made.
        List<PrintRequest> all = PrintHost.stored();
        PrintRequest request = all.get(all.size() - 1);
        SessionCredentials creds = new SessionCredentials(request.getAuthToken(), request.getSessionPassword());
        // The job reports its file as a URL; convertURLToID turns it into the identifier
        // downloadMyFile takes.
        String file = StringUtils.convertURLToID(new PrintClient(device.baseUrl(), creds).getMyPrintJob(request.getJobId()).getFileLocation());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new FileClient(device.baseUrl(), creds).downloadMyFile(file, out);
        return out.toByteArray();
    }

    @Test
    public void everySourceReachesPrintActivityWithItsContent() throws Exception {
        byte[] pdf = PrintHost.pdf(1), photo = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 'J', 'F', 'I', 'F'};
        // Home is built without the launcher intent here.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // Index 0 is File in the chooser, which opens the document picker.
        Intent picker = pickSource(home, 0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(put("docs.test", "doc.pdf", "application/pdf", pdf)));
        assertArrayEquals(pdf, printed(shadowOf(home).getNextStartedActivity()));

        Intent gallery = pickSource(home, 1);
        // The gallery choice wraps a GET_CONTENT intent inside a chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(put(MediaStore.AUTHORITY, "17", "image/jpeg", photo)));
        assertArrayEquals(photo, printed(shadowOf(home).getNextStartedActivity()));

        // The camera app writes its capture into the file the app asked for.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Intent camera = pickSource(home, 3);
        // Writes the capture to the EXTRA_OUTPUT Uri Home put into the camera intent.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        // The camera returns no data intent, so Home must read the capture from that Uri.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(photo, printed(shadowOf(home).getNextStartedActivity()));

        Uri shared = put("docs.test", "shared.pdf", "application/pdf", pdf);
        // The same shared Uri is printed once as a SEND stream and once as VIEW data.
        assertArrayEquals(pdf, printed(new Intent(app, PrintActivity.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared)));
        assertArrayEquals(pdf, printed(new Intent(app, PrintActivity.class).setAction(Intent.ACTION_VIEW).setData(shared)));
        // Shared text that is no URL is written to a .txt file and printed.
        assertArrayEquals("Hello, printer".getBytes(),
                printed(new Intent(app, PrintActivity.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Hello, printer")));

        // A shared URL offers its web page.
        PrintActivity print = open(new Intent(app, PrintActivity.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://example.com/page"));
        // Accepting the offer hands the URL to the web browser; idling runs the resulting
        // main-thread work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent web = shadowOf(print).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://example.com/page", web.getDataString());
        // Print closes itself after handing the page on.
        assertTrue(print.isFinishing());
    }
}
