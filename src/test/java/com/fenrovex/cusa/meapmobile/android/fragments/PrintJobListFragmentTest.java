/*
 * Drives the print job list against DeviceServer instances: job() creates, uploads and polls each
 * job on a server with the app's own PrintClient and FileClient, then inserts the matching
 * PrintRequest into the app's database. list builds the screen, rows reads the laid-out rows as
 * group labels and "name: status" lines, and menu and confirm work the context and confirmation
 * dialogs. The long test moves from Home to the list, then releases, cancels, marks jobs seen from
 * the notification, deletes, prints again, opens one device's own list and clears everything, so
 * each step depends on the ones before it. The tall screen qualifier lets every row be laid out as
 * a child.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovex.cusa.meapmobile.android.AppHost;
import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.DeviceListActivity;
import com.fenrovex.cusa.meapmobile.android.activities.HomeActivity;
import com.fenrovex.cusa.meapmobile.android.activities.PrintActivity;
import com.fenrovex.cusa.meapmobile.android.activities.PrintHost;
import com.fenrovex.cusa.meapmobile.android.activities.PrintJobListActivity;
import com.fenrovex.cusa.meapmobile.android.client.file.FileClient;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintClient;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintJob;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.util.StringUtils;

import devicestub.DeviceServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The print job list: groups, labels and what its menus do to the jobs on the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // every row on screen
public class PrintJobListFragmentTest {
    private Application app;
    /**
     * Two servers, so jobs from two paired devices share one list and the per-device list has
     * something to leave out.
     */
    private DeviceServer device, other;

    @Before
    public void setUp() throws Exception {
        app = PrintHost.setUp();
        device = DeviceServer.start(0, null);
        other = DeviceServer.start(0, null);
    }

    @After
    public void tearDown() {
        device.stop();
        other.stop();
    }

    /** A job printed earlier: on the device, polled there until it reached status, and stored as the app stores it. */
    private PrintRequest job(DeviceServer on, CanonDevice paired, String name, String status, int polls, int daysAgo) throws Exception {
        // The job name is the session user, and job() also stores it as the auth token, so
        // statusOnDevice can rebuild these credentials from the stored request.
        SessionCredentials creds = new SessionCredentials(name, "4711");
        // The id the server assigned; it is stored as the request's job id.
        String id = new PrintClient(on.baseUrl(), creds).createMyPrintJob(new PrintJob());
        // The upload target is the file id taken from the job's file location URL, so the PDF is
        // attached to this job; the PDF is generated once for the stream and again for its length.
        new FileClient(on.baseUrl(), creds).uploadMyFile(StringUtils.convertURLToID(new PrintClient(on.baseUrl(), creds).getMyPrintJob(id).getFileLocation()),
                "application/pdf", new ByteArrayInputStream(PrintHost.pdf(1)), PrintHost.pdf(1).length);
        // Worked case: done.pdf is polled 3 times and stored as completed, active.pdf twice as
        // printing, and old.pdf not at all.
        for (int i = 0; i < polls; i++) new PrintClient(on.baseUrl(), creds).getMyPrintJob(id); // a client per call, as the app does
        PrintRequest request = new PrintRequest();
        request.setCanonDevice(paired);
        request.setJobId(id);
        request.setAuthToken(name);
        request.setSessionPassword("4711");
        request.setDisplayName(name);
        request.setContentUri("content://docs.test/" + name);
        request.setStatus(status);
        // The long literal keeps the product from overflowing int: 400 days is 34,560,000,000 ms;
        // 400 puts old.pdf under "Older", while 0 puts a job under "Today".
        request.setCreated(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        request.setUpdated(new Date());
        // Opens the database named meap-mobile-db directly and closes the helper after the insert,
        // so the list screen finds the row when it loads.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(app, "meap-mobile-db", null);
        new DaoMaster(helper.getWritableDatabase()).newSession().getPrintRequestDao().insert(request);
        helper.close();
        return request;
    }

    /**
     * setup runs the activity to the resumed state, and the idle runs anything it posted, before
     * the retained fragment is returned.
     */
    private static PrintJobListFragment list(Intent intent) {
        PrintJobListActivity activity = Robolectric.buildActivity(PrintJobListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity.printJobListFragment;
    }

    /** The rows of the expanded groups: "name: label". */
    private static List<String> rows(PrintJobListFragment fragment) {
        // Every group is expanded first, because a collapsed group has no child rows; a row
        // without a job name is a group header, and its timeTextView text is recorded.
        List<String> rows = new ArrayList<>();
        ExpandableListView view = fragment.jobListView;
        for (int g = 0; g < view.getExpandableListAdapter().getGroupCount(); g++) view.expandGroup(g);
        ShadowLooper.idleMainLooper();
        // Only children that are currently laid out are read, which is why the class asks for a
        // tall screen.
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            TextView name = row.findViewById(R.id.jobNameTextView), time = row.findViewById(R.id.timeTextView);
            rows.add(name != null ? name.getText() + ": " + ((TextView) row.findViewById(R.id.jobStatusTextView)).getText() : "" + time.getText());
        }
        return rows;
    }

    /** Long-presses the job's row and picks the context menu item at index. */
    private static void menu(PrintJobListFragment fragment, String name, int index) {
        // Every row whose name text equals name gets a context menu, and the click goes by item
        // index to the latest AlertDialog.
        ExpandableListView view = fragment.jobListView;
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = view.getChildAt(i).findViewById(R.id.jobNameTextView);
            if (text != null && name.contentEquals(text.getText())) view.showContextMenuForChild(view.getChildAt(i));
        }
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        // Used for the delete and clear confirmations; the idle lets the confirmed action run
        // before the rows are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String statusOnDevice(PrintRequest request) {
        // Always asks device, never other, so it fits only jobs created there; the password
        // matches the one job() used.
        return new PrintClient(device.baseUrl(), new SessionCredentials(request.getAuthToken(), "4711")).getMyPrintJob(request.getJobId()).getPrintStatus();
    }

    /** The list kept across a rotation (the fragment is retained) shows its jobs in the new screen. */
    @Test
    public void keepsItsRowsWhenTheScreenIsRecreated() throws Exception {
        // pairDevice returns the record that job() links the request to.
        job(device, AppHost.pairDevice(device, null), "done.pdf", "completed", 3, 0);
        ActivityController<PrintJobListActivity> screen = Robolectric.buildActivity(PrintJobListActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity; the assertion reads through screen.get(),
        // the new activity.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Today", "done.pdf: Done"), rows(screen.get().printJobListFragment));
    }

    @Test
    public void listsJobsByTimeAndActsOnThemThroughItsMenus() throws Exception {
        CanonDevice paired = AppHost.pairDevice(device, null), second = AppHost.pairDevice(other, null);
        // Kept so its status on the server can be checked after the cancel.
        PrintRequest active = job(device, paired, "active.pdf", "printing", 2, 0);
        // Set before held.pdf is created and left on for every job created on this server
        // afterward.
        device.hold = true;
        job(device, paired, "held.pdf", "holding", 1, 0);
        job(device, paired, "done.pdf", "completed", 3, 0);
        job(device, paired, "old.pdf", "canceled", 0, 400);
        job(other, second, "other.pdf", "completed", 3, 0);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onClickFeature(home.findViewById(R.id.print_jobs_button));
        PrintJobListFragment fragment = list(shadowOf(home).getNextStartedActivity());
        // All "Today" jobs are shown newest first, the reverse of the order job() created them:
        // active, held, done, then other.
        assertEquals(List.of("Today", "other.pdf: Done", "done.pdf: Done", "held.pdf: Held", "active.pdf: Printing", "Older", "old.pdf: Cancelled"),
                rows(fragment));

        menu(fragment, "held.pdf", 0); // Release: the device took it, so the row is printing
        // Index 1 is expected to be held.pdf, the second request inserted.
        assertEquals("printing", PrintHost.stored().get(1).getStatus());
        menu(fragment, "active.pdf", 0); // Cancel
        AppHost.runStartedServices(); // PrintService cancels, PrintStatusService follows the released job to its end
        // The status is read back from the server, not from the stored row.
        assertEquals("canceled", statusOnDevice(active));
        assertEquals(List.of("Today", "other.pdf: Done", "done.pdf: Done", "held.pdf: Done", "active.pdf: Cancelled", "Older", "old.pdf: Cancelled"),
                rows(fragment));

        // Opened from the completion notification, the list marks finished jobs seen.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Intent fromNotification = null;
        // Looks through the active notifications for id 110 and takes the intent saved in its
        // content PendingIntent.
        for (android.service.notification.StatusBarNotification n : notifications.getActiveNotifications())
            if (n.getId() == 110) fromNotification = shadowOf(n.getNotification().contentIntent).getSavedIntent();
        list(fromNotification);
        // Every stored request, including the old cancelled one, must now be seen; the display
        // name is the failure message.
        for (PrintRequest r : PrintHost.stored()) assertTrue(r.getDisplayName(), r.getIsSeen());

        menu(fragment, "done.pdf", 0); // Delete
        confirm();
        // Only done.pdf is gone; the same fragment was updated without reopening the screen.
        assertEquals(List.of("Today", "other.pdf: Done", "held.pdf: Done", "active.pdf: Cancelled", "Older", "old.pdf: Cancelled"), rows(fragment));
        menu(fragment, "other.pdf", 1); // Print again
        // Print again starts PrintActivity with the content URI that job() stored for other.pdf.
        Intent again = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("content://docs.test/other.pdf", again.getDataString());

        // A device's own list, from the device list's menu.
        home.onClickFeature(home.findViewById(R.id.devices_button));
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView deviceRows = devices.listFragment.listView;
        // Waits at most 100 times 50 ms, about 5 seconds, for two rows, one per paired device.
        for (int wait = 0; wait < 100 && deviceRows.getChildCount() < 2; wait++) { // the list loads in the background
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Long-presses the row at the same index as the second device in the fragment's list,
        // which assumes the rows follow that list's order.
        for (int i = 0; i < devices.listFragment.devices.size(); i++)
            if (devices.listFragment.devices.get(i).getId().equals(second.getId())) deviceRows.showContextMenuForChild(deviceRows.getChildAt(i));
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // its print jobs
        // Only other.pdf, the one job stored for the second device.
        assertEquals(List.of("Today", "other.pdf: Done"), rows(list(shadowOf(devices).getNextStartedActivity())));

        PrintJobListActivity activity = (PrintJobListActivity) fragment.getActivity();
        // Calls the menu handler directly with the toolbar's clear item instead of tapping it.
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.print_list_clear));
        confirm();
        // After confirming, no rows remain, not even group headers, and the empty-list text is
        // shown.
        assertEquals(List.of(), rows(fragment));
        assertEquals(View.VISIBLE, fragment.noJobsTextView.getVisibility());
    }
}
