/*
 * Runs DeviceListActivity under Robolectric with two DeviceServer instances, one started with a
 * security code and one without. It checks the list rows, the per-device menu, and what each menu
 * entry starts or changes. Devices are paired through AppHost.pairDevice, and the list is opened
 * with openDevices. menu taps a row, checks the chosen entry's text against
 * barcode_printer_list_menu and clicks it. Results of background work are awaited by polling
 * latestMessage, deletions are settled before the fragment is inspected, and
 * DeviceListActivityTest's ManagedDialogs shadow is installed for the whole class.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import static com.fenrovex.cusa.meapmobile.android.activities.DeviceListActivityTest.await;
import static com.fenrovex.cusa.meapmobile.android.activities.DeviceListActivityTest.latestMessage;
import static com.fenrovex.cusa.meapmobile.android.activities.DeviceListActivityTest.openDevices;
import static com.fenrovex.cusa.meapmobile.android.activities.DeviceListActivityTest.row;
import static com.fenrovex.cusa.meapmobile.android.activities.DeviceListActivityTest.settle;
import static com.fenrovex.cusa.meapmobile.android.activities.DeviceListActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovex.cusa.meapmobile.android.AppHost;
import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.DeviceDetailsActivity;
import com.fenrovex.cusa.meapmobile.android.activities.DeviceListActivity;
import com.fenrovex.cusa.meapmobile.android.activities.DeviceListActivityTest;
import com.fenrovex.cusa.meapmobile.android.activities.PrintJobListActivity;
import com.fenrovex.cusa.meapmobile.android.barcode.BarcodeData;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequestDao;
import com.google.gson.Gson;

import devicestub.DeviceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The device list and its device menu, run from Home -> Devices against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceListActivityTest.ManagedDialogs.class)
public class DeviceListFragmentTest {

    private DeviceServer secured;
    private DeviceServer open;

    @Before
    public void startDevices() throws Exception {
        // The static instance is cleared so each test builds its DeviceManager afresh.
        app.device.DeviceManager.instance = null;
        secured = DeviceServer.start(0, "abc123");
        // Started with no security code, and renamed so the two servers report different names.
        open = DeviceServer.start(0, null);
        open.deviceName = "Open device";
    }

    @After
    public void stopDevices() {
        secured.stop();
        open.stop();
    }

    /**
     * Returns the resource id the image's drawable was created from, so icons can be compared as
     * ints.
     */
    private static int drawable(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsStatusSecurityAndSelectedDevice() throws Exception {
        CanonDevice lockedDevice = AppHost.pairDevice(secured, "ABC123");
        CanonDevice openDevice = AppHost.pairDevice(open, null);
        // The open server is stopped after pairing, so its row must show offline while the secured
        // one shows online.
        open.stop();
        DeviceListActivity list = openDevices();
        assertNotNull(list.listFragment.sessionService);

        View lockedRow = row(list, lockedDevice.getId());
        assertEquals("Stand-in device", ((TextView) lockedRow.findViewById(R.id.tx_id_printer_name)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) lockedRow.findViewById(R.id.tx_id_printer_loc)).getText().toString());
        assertEquals(android.R.drawable.presence_online, drawable(lockedRow.findViewById(R.id.img_fragment_devices_list_stat)));
        assertEquals(R.drawable.ic_security_on, drawable(lockedRow.findViewById(R.id.DeviceListIcon)));
        // The text next to the security icon is hidden here.
        // menuUsesShowsDetailsJobsAndSharesDevice shows it becomes visible once this device is
        // selected through menu entry 0.
        assertEquals(View.GONE, lockedRow.findViewById(R.id.DeviceListIconText).getVisibility());

        View openRow = row(list, openDevice.getId());
        assertEquals(android.R.drawable.presence_offline, drawable(openRow.findViewById(R.id.img_fragment_devices_list_stat)));
        assertEquals(R.drawable.ic_security_off, drawable(openRow.findViewById(R.id.DeviceListIcon)));
        assertEquals(View.VISIBLE, openRow.findViewById(R.id.DeviceListIconText).getVisibility());
        // While devices are listed, the empty-list label stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.label_no_devices_found).getVisibility());
    }

    /** Taps the device's row, which opens its menu, and picks menu entry {@code item}. */
    private static void menu(DeviceListActivity list, long deviceId, int item) {
        tap(list, deviceId);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The entry text at index item is checked before clicking, so a reordered menu fails here
        // instead of running another action.
        assertEquals(list.getResources().getStringArray(R.array.barcode_printer_list_menu)[item],
                menu.getListView().getAdapter().getItem(item).toString());
        shadowOf(menu).clickOnItem(item);
        // Runs what the click posted to the main looper before the caller checks the outcome.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuUsesShowsDetailsJobsAndSharesDevice() throws Exception {
        CanonDevice lockedDevice = AppHost.pairDevice(secured, "ABC123");
        AppHost.pairDevice(open, null);
        DeviceListActivity list = openDevices();

        menu(list, lockedDevice.getId(), 0);
        assertEquals(lockedDevice.getId(), list.listFragment.deviceService.getSelectedDevice().getId());
        assertEquals(View.VISIBLE, row(list, lockedDevice.getId()).findViewById(R.id.DeviceListIconText).getVisibility());

        menu(list, lockedDevice.getId(), 1);
        // The intent the list started is used to build the details activity, so the check covers
        // what the menu actually sent.
        DeviceDetailsActivity details = Robolectric.buildActivity(DeviceDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ListAdapter lines = ((DeviceDetailsFragment) details.getSupportFragmentManager().findFragmentById(R.id.deviceDetailsFragment)).getListAdapter();
        // The detail lines are read by position: name at 0, address at 2 and security at 7.
        assertEquals("Name: Stand-in device", lines.getItem(0));
        assertEquals("Address: " + secured.baseUrl(), lines.getItem(2));
        assertEquals("Security: On", lines.getItem(7));

        menu(list, lockedDevice.getId(), 2);
        PrintJobListActivity jobs = Robolectric.buildActivity(PrintJobListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The job list opened from entry 2 is bound to the tapped device's id.
        assertEquals((long) lockedDevice.getId(), jobs.printJobListFragment.deviceId);

        menu(list, lockedDevice.getId(), 3);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals("com.fenrovex.cusa.zxing.client.android.ENCODE", share.getAction());
        // ENCODE_DATA carries JSON that Gson decodes into BarcodeData. Its "http" base URL must
        // equal the secured server's address.
        BarcodeData shared = new Gson().fromJson(share.getStringExtra("ENCODE_DATA"), BarcodeData.class);
        assertEquals(secured.baseUrl(), shared.getBaseURLs().get("http"));
    }

    @Test
    public void menuUpdateRepairsAfterTheDeviceDroppedTheSession() throws Exception {
        CanonDevice lockedDevice = AppHost.pairDevice(secured, "ABC123");
        DeviceListActivity list = openDevices();
        // The location is changed on the server before entry 4 runs, so the stored "Lab 2" shows
        // that the update fetched new data.
        secured.deviceLocation = "Lab 2";
        menu(list, lockedDevice.getId(), 4);
        String updated = list.getString(R.string.device_update_done_short);
        // The update finishes off the main thread, so await polls until the done message is the
        // latest one.
        await(() -> updated.equals(latestMessage()));
        assertEquals("Lab 2", list.listFragment.deviceService.findDevice(lockedDevice.getId()).getLocation());

        // The device restarts and has forgotten the app's session.
        int port = secured.port();
        secured.stop();
        secured = DeviceServer.start(port, "abc123");
        menu(list, lockedDevice.getId(), 4);
        String prompt = list.getString(R.string.scan_barcode_prompt, "Stand-in device");
        await(() -> prompt.equals(latestMessage()));
        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.securityCodeField)).setText("abc123");
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> updated.equals(latestMessage()));
        assertEquals("ABC123", list.listFragment.deviceService.findDevice(lockedDevice.getId()).getAuthToken());

        // The device was removed after the list was shown: the update reports its failure.
        list.listFragment.deviceService.removeDevice(lockedDevice.getId(), false);
        // The row is still in the list that was shown, so the menu can be opened even though the
        // device is gone.
        menu(list, lockedDevice.getId(), 4);
        String failed = list.getString(R.string.refresh_failed);
        await(() -> failed.equals(latestMessage()));
    }

    @Test
    public void menuDeletesDeviceWithOrWithoutItsJobs() throws Exception {
        CanonDevice lockedDevice = AppHost.pairDevice(secured, "ABC123");
        CanonDevice openDevice = AppHost.pairDevice(open, null);
        DeviceListActivity list = openDevices();
        PrintRequestDao requests = list.listFragment.deviceService.daoSession.getPrintRequestDao();
        // One completed request is added per device, so deletion with and without jobs can be told
        // apart.
        for (CanonDevice d : new CanonDevice[]{lockedDevice, openDevice}) {
            PrintRequest done = new PrintRequest();
            done.setDeviceId(d.getId());
            done.setStatus("completed");
            done.setContentUri("file:///sdcard/doc.pdf");
            requests.insert(done);
        }

        deleteFromMenu(list, lockedDevice.getId(), true);
        deleteFromMenu(list, openDevice.getId(), false);
        assertEquals(0, list.listFragment.deviceService.listDevices().size());
        // Deleting with jobs removed the locked device's request, and deleting without jobs kept
        // the open device's request, so one row is left and it belongs to the open device.
        assertEquals(1, requests.queryBuilder().list().size());
        assertEquals((long) openDevice.getId(), requests.queryBuilder().list().get(0).getDeviceId());
        // With every device deleted, the empty-list label is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.label_no_devices_found).getVisibility());
    }

    private static void deleteFromMenu(DeviceListActivity list, long deviceId, boolean withJobs) {
        // Entry 5 opens a confirmation whose checkbox decides whether the device's jobs are
        // deleted too.
        menu(list, deviceId, 5);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.mydevices_sure_delete), latestMessage());
        ((CheckBox) confirm.findViewById(R.id.cb_barcode_deleteJobs)).setChecked(withJobs);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the deletion finish before the fragment's device list is read.
        settle();
        // No device still held by the fragment may carry the deleted id.
        for (CanonDevice d : list.listFragment.devices) assertNotEquals(deviceId, (long) d.getId());
    }
}
