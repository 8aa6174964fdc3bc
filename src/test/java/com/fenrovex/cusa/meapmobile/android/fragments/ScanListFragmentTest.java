/*
 * Checks the scan list reached from Home: the grouping, name and status text of rows, the per-row
 * dialog's cancel, open, share, print and delete actions, survival across recreation, and
 * filtering by device. Scans start through the helpers imported from ScanActivityTest;
 * AppHost.runStartedServices runs the services the app started and records their controllers in
 * running, and await and awaitStatus wait for background work. openScans builds the list and waits
 * for its adapter, listView lays the list out so rows exist as children, and firstRow and pick
 * always act on group 0, child 0. MediaHost serves both as the class shadow and as an install step
 * in start.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import static com.fenrovex.cusa.meapmobile.android.activities.ScanActivityTest.await;
import static com.fenrovex.cusa.meapmobile.android.activities.ScanActivityTest.awaitStatus;
import static com.fenrovex.cusa.meapmobile.android.activities.ScanActivityTest.openScan;
import static com.fenrovex.cusa.meapmobile.android.activities.ScanActivityTest.requests;
import static com.fenrovex.cusa.meapmobile.android.activities.ScanActivityTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fenrovex.cusa.meapmobile.android.AppHost;
import com.fenrovex.cusa.meapmobile.android.MediaHost;
import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.HomeActivity;
import com.fenrovex.cusa.meapmobile.android.activities.PrintActivity;
import com.fenrovex.cusa.meapmobile.android.activities.ScanListActivity;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanClient;
import com.fenrovex.cusa.meapmobile.android.client.service.MultiDownloadService;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;

import devicestub.DeviceServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Home -> Scans: the list of scans made against the stand-in device, and what each row offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.class)
public class ScanListFragmentTest {

    private DeviceServer device;
    private CanonDevice paired;
    /**
     * Taken from RuntimeEnvironment; start does this class's setup itself instead of calling
     * PrintHost.setUp.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by runStartedServices with one controller per service class; cancelsADownload looks
     * up the download service here.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();

    @Before
    public void start() throws Exception {
        // Comes before the preference, permission and service steps below.
        AppHost.newProcess();
        device = DeviceServer.start(0, null);
        // commit writes synchronously, so the preference is stored before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EULA_ACCEPTED", true).commit();
        // Scans are written to the public Downloads and Pictures directories, as the later file
        // checks show.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaHost.install();
        AppHost.bindServices();
        // The only paired device; showsADevicesOwnList relies on its id.
        paired = AppHost.pairDevice(device, null);
    }

    @After
    public void stop() {
        device.stop();
    }

    private ScanListActivity openScans(Intent intent) throws Exception {
        // With no intent, the list is reached the way a user would, through Home's scans button.
        if (intent == null) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.findViewById(R.id.scans_button).performClick();
            intent = shadowOf(home).getNextStartedActivity();
        }
        // visible() attaches the window; the adapter is awaited because it is not set during
        // setup.
        ScanListActivity list = Robolectric.buildActivity(ScanListActivity.class, intent).setup().visible().get();
        ScanListFragment fragment = (ScanListFragment) list.getSupportFragmentManager().findFragmentById(R.id.scanListFragment);
        await(() -> fragment.adapter != null);
        return list;
    }

    private static ExpandableListView listView(ScanListActivity list) {
        // Idling first lets pending updates reach the adapter; measuring and laying out at exactly
        // 1080 by 1920 is what creates the row views.
        ShadowLooper.idleMainLooper();
        ExpandableListView view = list.findViewById(R.id.scanListView);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** The first scan's row (group 0, child 0). */
    private static View firstRow(ScanListActivity list) {
        ExpandableListView view = listView(list);
        // Worked case: with the "Today" header at flat position 0, child 0 sits at flat 1, and
        // with the first visible position 0 it is child view 1.
        return view.getChildAt(view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)) - view.getFirstVisiblePosition());
    }

    /** Taps the first scan and picks the context menu entry with that label. */
    private static void pick(ScanListActivity list, String label) {
        // A plain item click, not a long press, opens the row's dialog; if no entry's text equals
        // label, nothing is clicked.
        ExpandableListView view = listView(list);
        int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        view.performItemClick(firstRow(list), flat, view.getItemIdAtPosition(flat));
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (label.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) shadowOf(menu).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    private static int rows(ScanListActivity list) {
        ExpandableListAdapter adapter = listView(list).getExpandableListAdapter();
        // Counts children in the adapter across all groups, whether laid out or not; one group
        // with one scan gives 1.
        return IntStream.range(0, adapter.getGroupCount()).map(adapter::getChildrenCount).sum();
    }

    private static String status(ScanListActivity list) {
        return ((TextView) firstRow(list).findViewById(R.id.scanStatusTextView)).getText().toString();
    }

    /** A PDF scan, downloaded, then Home -> Scans. */
    private ScanListActivity downloadedPdf() throws Exception {
        // Waits for download_completed, so the list opens on a finished row.
        scan(openScan(), "report", "application/pdf");
        AppHost.runStartedServices(running);
        awaitStatus("download_completed");
        return openScans(null);
    }

    @Test
    public void listsScansByTimeWithStatusAndSize() throws Exception {
        ScanListActivity list = downloadedPdf();
        ExpandableListView view = listView(list);
        assertEquals("Today", String.valueOf(view.getExpandableListAdapter().getGroup(0)));
        assertEquals("report.pdf", ((TextView) firstRow(list).findViewById(R.id.scanNameTextView)).getText().toString());
        long size = requests().get(0).getFileSize();
        // Worked case: 3000 bytes shows "Done (2 KB)" because 3000 / 1024 truncates to 2, while
        // 500 bytes shows "Done (500 B)".
        assertEquals("Done (" + (size < 1024 ? size + " B" : size / 1024 + " KB") + ")", status(list));
    }

    @Test
    public void cancelsARunningScan() throws Exception {
        // Five pages keep the scan running when the list opens, as the "Scanning" check needs.
        device.scanPages = 5;
        scan(openScan(), "long", "application/pdf");
        ScanListActivity list = openScans(null);
        while (shadowOf(app).getNextStartedService() != null) ; // the pollers so far: the one started after the cancel polls for them
        assertEquals("Scanning", status(list));
        pick(list, "Cancel scan");
        // Runs the service that the cancel started.
        AppHost.runStartedServices(running);
        ScanRequest request = requests().get(0);
        assertEquals("canceled", request.getStatus());
        // The server side must also show the scan as canceled, read with the request's own
        // credentials.
        assertEquals("canceled", new ScanClient(device.baseUrl(), new SessionCredentials(request.getAuthToken(), request.getSessionPassword())).getMyScanJob(request.getJobId()).getScanStatus());
        // The row label updates later than the stored status, so it is awaited.
        await(() -> "Cancelled".equals(status(list)));
    }

    @Test
    public void cancelsADownload() throws Exception {
        // A 2000 ms delay on file delivery keeps the download running while the list is opened.
        device.fileDelayMillis = 2000;
        scan(openScan(), "slow", "application/pdf");
        AppHost.runStartedServices(running);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "slow.pdf");
        // The file appearing in Downloads shows the download has begun.
        await(file::exists);
        ScanListActivity list = openScans(null);
        assertEquals("Downloading", status(list));
        pick(list, "Cancel download");
        AppHost.runStartedServices(running);
        ServiceController<?> downloads = running.get(MultiDownloadService.class);
        // The service is destroyed only if it stopped itself.
        if (shadowOf((Service) downloads.get()).isStoppedBySelf()) downloads.destroy(); // as Android does
        awaitStatus("canceled");
        // The partly written file is removed on cancel.
        assertFalse(file.exists());
    }

    @Test
    public void opensSharesAndPrintsADownloadedScan() throws Exception {
        // Registered with an ACTION_SEND filter for PDFs, so sharing has a target app.
        ComponentName other = new ComponentName("some.other.app", "some.other.app.Share"); // an app to share with
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, IntentFilter.create(Intent.ACTION_SEND, "application/pdf"));
        ScanListActivity list = downloadedPdf();
        String saved = requests().get(0).getSavedUri();

        pick(list, "Open");
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // Reads the first four bytes through the content resolver; ISO-8859-1 maps each byte to
        // one character, and %PDF is the PDF file header.
        assertEquals("%PDF", new String(app.getContentResolver().openInputStream(open.getData()).readNBytes(4), "ISO-8859-1"));

        pick(list, "Share");
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiving app gets the file through the app's provider, as the data says, not as a file:// URI.
        assertEquals(send.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("content", send.getData().getScheme());

        pick(list, "Print");
        Intent print = shadowOf(list).getNextStartedActivity();
        assertEquals(new ComponentName(app, PrintActivity.class), print.getComponent());
        // Print hands PrintActivity the saved URI stored on the request.
        assertEquals(Uri.parse(saved), print.getData());
    }

    @Test
    public void deletesTheFileOrThePagesAndTheRow() throws Exception {
        // Two pages, so the image scan yields two files in its pages folder.
        device.scanPages = 2;
        scan(openScan(), "report", "application/pdf");
        scan(openScan(), "pages", "image/jpg");
        AppHost.runStartedServices(running);
        // Waits until both requests have finished downloading.
        await(() -> requests().stream().allMatch(r -> "download_completed".equals(r.getStatus())));
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        File pages = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Canon/pages");
        assertTrue(pdf.exists());
        assertEquals(2, pages.list().length);

        ScanListActivity list = openScans(null);
        // Each pass deletes group 0, child 0, the newest scan; after the first pass 1 row is left,
        // after the second 0.
        for (int left = 1; left >= 0; left--) { // the newest first: the pages, then the PDF
            pick(list, "Delete");
            // button1 is the dialog's positive button.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
            // Copied into an effectively final local for the lambda; the wait covers both the
            // database and the adapter.
            int rows = left;
            await(() -> requests().size() == rows && rows(list) == rows);
        }
        assertFalse(pages.exists());
        assertFalse(pdf.exists());
    }

    /** The list kept across a rotation (the fragment is retained) shows its scans in the new screen. */
    @Test
    public void keepsItsRowsWhenTheScreenIsRecreated() throws Exception {
        scan(openScan(), "mine", "application/pdf");
        // Built directly, with no Home screen and no intent extra.
        ActivityController<ScanListActivity> screen = Robolectric.buildActivity(ScanListActivity.class).setup().visible();
        ScanListFragment fragment = (ScanListFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.scanListFragment);
        await(() -> fragment.adapter != null);
        // The count is read from screen.get(), the rebuilt activity.
        screen.recreate();
        assertEquals(1, rows(screen.get()));
    }

    @Test
    public void showsADevicesOwnList() throws Exception {
        scan(openScan(), "mine", "application/pdf");
        // SCAN_LIST_ID_EXTRA limits the list to one device; the id plus one matches no device,
        // since start pairs only one.
        ScanListActivity own = openScans(new Intent(app, ScanListActivity.class).putExtra("SCAN_LIST_ID_EXTRA", paired.getId()));
        assertEquals(1, rows(own));
        ScanListActivity other = openScans(new Intent(app, ScanListActivity.class).putExtra("SCAN_LIST_ID_EXTRA", paired.getId() + 1));
        assertEquals(View.VISIBLE, other.findViewById(R.id.noScansTextView).getVisibility());
    }
}
