/*
 * Runs the print action against a DeviceServer, from submission through status polling to the
 * dialogs that errors produce. print() opens PrintActivity on the document and passes it through
 * ok once, and each test calls ok again before checking what the print did. The first test checks
 * the stored PrintRequest, the move to the job list, and the broadcasts and notification from
 * AppHost.runStartedServices. The second makes the server refuse the job in three ways;
 * latestMessage reads the newest dialog, so each case is checked right after its own print.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.ok;
import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.open;
import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.put;
import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import com.fenrovex.cusa.meapmobile.android.AppHost;
import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.PrintActivity;
import com.fenrovex.cusa.meapmobile.android.activities.PrintHost;
import com.fenrovex.cusa.meapmobile.android.activities.PrintJobListActivity;
import com.fenrovex.cusa.meapmobile.android.client.service.DeviceService;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;

import devicestub.DeviceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The print action against the stand-in device: submission, status polling, and how the print task's errors show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintHost.Pdfium.class)
public class RequestFragmentTest {
    private Application app;
    private DeviceServer device;
    /**
     * Replaced in the error test by a larger file; the later cases in that test reuse it.
     */
    private Uri doc;

    @Before
    public void setUp() throws Exception {
        app = PrintHost.setUp();
        device = DeviceServer.start(0, null);
        doc = put("docs.test", "doc.pdf", "application/pdf", PrintHost.pdf(1));
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private PrintActivity print() {
        PrintActivity print = open(new Intent(app, PrintActivity.class).setAction(Intent.ACTION_VIEW).setData(doc));
        ok(print);
        return print;
    }

    /**
     * Reads the message of the newest AlertDialog, whichever print produced it.
     */
    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void printSubmitsUploadsAndFollowsTheJobUntilItEnds() throws Exception {
        device.apiVersion = "1.0"; // the print posts its session first
        AppHost.pairDevice(device, null);
        PrintActivity print = print();
        ok(print);
        // A progress of 100 shows the upload had finished by the time ok returned.
        assertEquals(100, print.requestFragment.progressDialog.getProgress());
        PrintRequest request = stored().get(0);
        // Stored as "created" right after submission, before any status polling has run.
        assertEquals("created", request.getStatus());
        assertEquals(doc.toString(), request.getContentUri());
        assertNotNull(request.getJobId());
        // After a print, the screen moves on to the job list.
        assertEquals(PrintJobListActivity.class.getName(), shadowOf(print).getNextStartedActivity().getComponent().getClassName());

        AppHost.runStartedServices(); // PrintStatusService polls until the job ends
        assertEquals("completed", stored().get(0).getStatus());
        // Counts every status-updated broadcast sent during the whole test, not only those from
        // the polling.
        long updates = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.fenrovex.cusa.meapmobile.android.PRINT_JOB_STATUS_UPDATED".equals(i.getAction())).count();
        assertEquals(3, updates); // waiting, printing, completed
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The completed notification is expected to be the only one active, hence index 0.
        assertEquals(110, notifications.getActiveNotifications()[0].getId()); // completed
        assertEquals(request.getDisplayName(), shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentTitle());
    }

    @Test
    public void printErrorsMapAsTheCodeSays() throws Exception {
        CanonDevice paired = AppHost.pairDevice(device, null);
        // Too large: the device refuses the upload.
        device.maxFileSize = 1024;
        // 4096 bytes is four times the 1024-byte limit set above.
        doc = put("docs.test", "big.pdf", "application/pdf", new byte[4096]);
        PrintActivity print = print();
        ok(print);
        assertEquals(app.getString(R.string.space_error), latestMessage());

        // Stale device info: the device no longer offers the staple mode the app shows; the app updates the device.
        device.maxFileSize = 1 << 20;
        // The server drops the mode while the app's stored capabilities still list it, as the
        // selection loop below shows.
        device.printerCaps.get("stapleModes").remove("left(double)");
        print = print();
        Spinner staple = print.jobOptionsFragment.stapleSpinner;
        // Selects the stale left(double) item; if it were missing, no selection would change.
        for (int i = 0; i < staple.getCount(); i++)
            if (((JobOptionsFragment.SpinnerItem) staple.getItemAtPosition(i)).value.equals("left(double)")) staple.setSelection(i);
        ok(print);
        assertEquals(app.getString(R.string.device_update_done), latestMessage());
        // The spinner now shows the two staple modes the updated device reports.
        assertEquals(2, print.jobOptionsFragment.stapleSpinner.getCount());

        // Expired session on a secured device: the app asks for the security code again.
        DeviceServer secured = DeviceServer.start(0, "abc123");
        try {
            paired = AppHost.pairDevice(secured, "ABC123");
            // Sessions are expired after pairing, so the print runs into an expired session.
            secured.expireSessions();
            print = print();
            ok(print);
            assertEquals(app.getString(R.string.security_enabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // A DeviceService set up here reads the paired record, whose auth token the app has
            // cleared.
            assertNull(Robolectric.setupService(DeviceService.class).findDevice(paired.getId()).getAuthToken());
        } finally {
            secured.stop();
        }
    }
}
