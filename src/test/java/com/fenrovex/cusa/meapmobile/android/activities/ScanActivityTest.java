/*
 * Drives the scan screen against a DeviceServer: each test starts from a new process, a fresh
 * device, an accepted EULA, storage permission, MediaHost, bound services and a paired device, and
 * stops the device afterwards. openScan() reaches Scan from Home, scan() fills name, format and
 * 200 dpi and taps OK, then idles the main looper until the request task ends, and
 * runStartedServices() lets the services poll and download. requests() reads the stored
 * ScanRequest rows and await() polls for up to 20 seconds for work done on other threads. The
 * tests cover option lists, the download with its broadcast and notification, JPEG naming and
 * unpacking, error messages, name checks and save locations.
 */
package com.fenrovex.cusa.meapmobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.fenrovex.cusa.meapmobile.android.AppHost;
import com.fenrovex.cusa.meapmobile.android.MediaHost;
import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;
import com.fenrovex.cusa.meapmobile.android.fragments.JobOptionsFragment;

import devicestub.DeviceServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Home -> Scan against a secured stand-in device: options, the scan and its download, its errors and rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.class)
public class ScanActivityTest {

    /**
     * New for each test; tests change its fields (apiVersion, scanPages, locked) before scanning
     * to shape its replies.
     */
    private DeviceServer device;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * PDF and TIFF scans land here, as saveLocationFollowsTheFormat checks.
     */
    private File downloads;
    /**
     * JPEG scans land in this Pictures subfolder.
     */
    private File canon;

    @Before
    public void start() throws Exception {
        AppHost.newProcess();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        canon = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Canon");
        device = DeviceServer.start(0, "abc123");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EULA_ACCEPTED", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaHost.install();
        AppHost.bindServices();
        AppHost.pairDevice(device, "ABC123");
    }

    @After
    public void stop() {
        // Runs after every test, failed ones included, so no test leaves its device running.
        device.stop();
    }

    /** Home -> Scan, as the user taps it. */
    public static ScanActivity openScan() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clicking the button starts Scan; the started intent is then used to build the activity,
        // as the system would.
        home.findViewById(R.id.scan_button).performClick();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Lets the capability request finish so the spinners are filled before a test reads them.
        ShadowLooper.idleMainLooper();
        return scan;
    }

    private static List<String> values(Spinner spinner) {
        List<String> values = new ArrayList<>();
        // Collects each item's value, not its label, so lists compare against the device's own
        // words such as image/jpg.
        for (int i = 0; i < spinner.getCount(); i++) values.add(((JobOptionsFragment.SpinnerItem) spinner.getItemAtPosition(i)).value);
        return values;
    }

    /** Types the name, picks the format at 200 dpi and taps Scan; waits for the request task. */
    public static void scan(ScanActivity scan, String name, String format) throws Exception {
        ((EditText) scan.findViewById(R.id.scan_name_field)).setText(name);
        Spinner formats = scan.findViewById(R.id.scan_format_selection);
        formats.setSelection(values(formats).indexOf(format));
        Spinner resolutions = scan.findViewById(R.id.resolution_selection);
        resolutions.setSelection(values(resolutions).indexOf("200 dpi"));
        ShadowLooper.idleMainLooper();
        MenuItem okay = scan.toolbar.getMenu().findItem(R.id.okay);
        // A disabled OK fails the test here rather than being selected with no effect.
        assertTrue(okay.isEnabled());
        scan.onOptionsItemSelected(okay);
        // The request task talks to the device off the main thread; this polls every 20 ms, idling
        // the looper so its posted results arrive, until scanTask is cleared or 20 seconds pass.
        // The loop does not fail on its own; the assertions after scan() do.
        for (long end = System.currentTimeMillis() + 20000; scan.requestFragment.scanTask != null && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        // One more idle delivers what the task posted as it finished.
        ShadowLooper.idleMainLooper();
    }

    public static List<ScanRequest> requests() {
        // Opens the app's database by name and loads every scan request row.
        return new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "meap-mobile-db", null).getWritableDatabase())
                .newSession().getScanRequestDao().loadAll();
    }

    /** Waits (20 s at most) for what the services do on their own threads. */
    public static void await(BooleanSupplier done) throws Exception {
        // Polls every 50 ms, idling the main looper so results posted from other threads are
        // delivered.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50))
            ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        // Checked once more after the final idle, so the test fails if the condition still does
        // not hold after 20 seconds.
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the first stored request to reach the status. */
    public static ScanRequest awaitStatus(String status) throws Exception {
        // The condition reads the first row, so a request must already be stored; with none,
        // get(0) throws and the wait ends with that exception.
        await(() -> status.equals(requests().get(0).getStatus()));
        return requests().get(0);
    }

    private static CharSequence latestMessage() {
        // The error cases show their text as the message of the newest alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void optionsComeFromTheScannerCapabilities() {
        // Every option spinner is compared item by item and in order.
        ScanActivity scan = openScan();
        assertEquals(List.of("application/pdf", "image/jpg", "image/tiff"), values(scan.findViewById(R.id.scan_format_selection)));
        assertEquals(List.of("simplex", "duplex"), values(scan.findViewById(R.id.scanDuplexSelection)));
        assertEquals(List.of("auto", "blackandwhite", "color"), values(scan.findViewById(R.id.scanColorModeSelection)));
        assertEquals(List.of("200 dpi", "300 dpi", "600 dpi"), values(scan.findViewById(R.id.resolution_selection)));
        assertEquals(List.of("auto", "letter", "letter-r", "legal", "ledger"), values(scan.findViewById(R.id.page_size_selection)));
    }

    @Test
    public void scanIsPolledDownloadedMarkedBroadcastAndNotified() throws Exception {
        device.apiVersion = "1.0"; // a device whose scans post their session first, paired as a second device
        AppHost.pairDevice(device, "ABC123");
        device.expireSessions();
        ScanActivity scan = openScan();
        scan(scan, "report", "application/pdf");
        // Once the request is stored the app moves on to the scan list, while the row still shows
        // scanning because no service has run yet.
        assertEquals(ScanListActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertEquals("scanning", requests().get(0).getStatus());

        // Runs the services the scan started; they poll the device and download the result on
        // their own threads.
        AppHost.runStartedServices();
        ScanRequest request = awaitStatus("download_completed");
        File file = new File(downloads, "report.pdf");
        // The downloaded file is named from the scan name plus .pdf, and its bytes begin with the
        // PDF header.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // The stored size matches the file on disk.
        assertEquals(Long.valueOf(file.length()), request.getFileSize());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.fenrovex.cusa.meapmobile.android.SCAN_JOB_STATUS_UPDATED".equals(i.getAction())));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted from a service thread, so it is awaited rather than checked
        // once.
        await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "report.pdf".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void multiPageJpegGoesUnderPicturesWithATimeStampAndIsUnpackedIntoItsPages() throws Exception {
        // The device returns two pages for this scan.
        device.scanPages = 2;
        scan(openScan(), "", "image/jpg");
        AppHost.runStartedServices();
        ScanRequest request = awaitStatus("download_completed");

        String name = request.getDisplayName();
        // An empty name is replaced by a generated one matching this pattern.
        assertTrue(name, name.matches("canon-dpsm-\\d{8}_\\d{6}"));
        File folder = new File(canon, name);
        // The pages go into a folder named after the display name; sorted, name-2.jpg comes before
        // name.jpg because '-' sorts before '.'.
        assertEquals(List.of(name + "-2.jpg", name + ".jpg"), Arrays.stream(folder.list()).sorted().toList());
        assertEquals(2, request.getNumberOfPages().intValue());
    }

    @Test
    public void singlePageJpegUnderATakenNameGetsAFreeName() throws Exception {
        // Two scans under the same name, the second started only after the first has downloaded,
        // so the first file already exists when the second is named.
        for (int n = 1; n <= 2; n++) {
            scan(openScan(), "Badge", "image/jpg");
            AppHost.runStartedServices();
            // Copied into an effectively final local so the lambda can use it.
            int scans = n;
            await(() -> requests().stream().filter(r -> "download_completed".equals(r.getStatus())).count() == scans);
        }
        // The second file gets (2) before the extension instead of replacing the first.
        assertEquals(List.of("Badge(2).jpg", "Badge.jpg"), Arrays.stream(canon.list()).sorted().toList());
        for (String name : canon.list()) {
            String bytes = new String(Files.readAllBytes(new File(canon, name).toPath()), "ISO-8859-1");
            // lastIndexOf being 0 means the marker sits at the very start and nowhere after it.
            assertEquals(name, 0, bytes.lastIndexOf("\u00ff\u00d8\u00ff")); // one JPEG start marker
        }
        List<ScanRequest> rows = requests();
        assertEquals(List.of("Badge(2).jpg", "Badge.jpg"), rows.stream().map(ScanRequest::getDisplayName).sorted().toList());
        // Each row points at its own file.
        assertNotEquals(rows.get(0).getSavedUri(), rows.get(1).getSavedUri());
    }

    @Test
    public void jpegTheMediaScannerCannotScanIsStillReportedDownloaded() throws Exception {
        // Makes MediaHost fail the media scan of the saved file.
        MediaHost.fails = true;
        scan(openScan(), "Badge", "image/jpg");
        AppHost.runStartedServices();
        ScanRequest request = awaitStatus("download_completed");
        // The saved URI still points at the file in Pictures/Canon.
        assertEquals(new File(canon, "Badge.jpg").getAbsolutePath(), android.net.Uri.parse(request.getSavedUri()).getPath());
    }

    @Test
    public void errorsShowTheirMessages() throws Exception {
        device.locked = true;
        scan(openScan(), "locked", "application/pdf");
        // A locked device produces this message.
        assertEquals(app.getString(R.string.scan_locked_error), latestMessage());

        canon.delete();
        // A link pointing inside itself cannot resolve, so creating Pictures/Canon fails and the
        // local file system message shows.
        Files.createSymbolicLink(canon.toPath(), new File(canon, "gone").toPath()); // Pictures/Canon can't be made
        scan(openScan(), "", "image/jpg");
        assertEquals(app.getString(R.string.local_filesystem_error), latestMessage());

        device.locked = false; // last: a 404 clears the pairing
        device.expireSessions();
        scan(openScan(), "expired", "application/pdf");
        // Expired sessions lead to the security title, and no request is stored.
        assertEquals(app.getString(R.string.security_enabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(requests().isEmpty());
    }

    @Test
    public void invalidScanNameIsRefused() throws Exception {
        ScanActivity scan = openScan();
        // A name containing a slash.
        scan(scan, "a/b", "application/pdf");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_invalid_filename), shadowOf(dialog).getTitle());
        assertTrue(requests().isEmpty());
        // Refused before anything is stored or started.
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void saveLocationFollowsTheFormat() throws Exception {
        ScanActivity scan = openScan();
        // Each case: MIME type, typed name, expected folder and a pattern for the saved name. A
        // typed JPEG name is used as is with no extension, a PDF name already ending in .PDF gets
        // no second extension, and an empty TIFF name gets the generated name plus .tiff.
        Object[][] cases = {
                {"image/jpg", "", canon, "canon-dpsm-\\d{8}_\\d{6}"},
                {"image/jpg", "photo", canon, "photo"},
                {"application/pdf", "report", downloads, "report\\.pdf"},
                {"application/pdf", "report.PDF", downloads, "report\\.PDF"},
                {"image/tiff", "", downloads, "canon-dpsm-\\d{8}_\\d{6}\\.tiff"}};
        for (Object[] c : cases) {
            ScanRequest request = new ScanRequest();
            request.setMimeType((String) c[0]);
            request.setDisplayName((String) c[1]);
            // Called directly, with no scan, to check only how the saved URI is derived.
            scan.resolveSaveLocation(request);
            File saved = new File(android.net.Uri.parse(request.getSavedUri()).getPath());
            // File equality compares paths, so the parent must be exactly that folder.
            assertEquals(c[2], saved.getParentFile());
            assertTrue(saved.getName(), saved.getName().matches((String) c[3]));
        }
    }
}
