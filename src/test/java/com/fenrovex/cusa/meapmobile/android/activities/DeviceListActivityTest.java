package com.fenrovex.cusa.meapmobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.fenrovex.cusa.meapmobile.android.AppHost;
import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.barcode.BarcodeData;
import com.fenrovex.cusa.meapmobile.android.client.service.DeviceManager;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.CapabilityMappingHelper;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.meapmobile.android.database.DomainMappingDao;
import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

import com.google.gson.Gson;

import devicestub.DeviceServer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Adding devices on the device list, run from Home -> Devices against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceListActivityTest.ManagedDialogs.class)
public class DeviceListActivityTest {

    /**
     * Host step: Android builds a managed dialog with onCreateDialog(id, args), the form the device
     * list implements; Robolectric's ShadowActivity calls onCreateDialog(id) only.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow stands in for, injected by Robolectric.
         */
        @RealObject private Activity activity;
        /**
         * Holds the dialog built for each id, so a second showDialog with the same id shows the
         * same instance. removeDialog drops an entry so the next show builds the dialog again.
         */
        private final Map<Integer, Dialog> dialogs = new HashMap<>();

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = dialogs.get(id);
            try {
                if (dialog == null) {
                    // onCreateDialog(int, Bundle) is protected on Activity, so it is called
                    // reflectively, and the call dispatches to the list activity's override.
                    Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
                    create.setAccessible(true);
                    dialog = (Dialog) create.invoke(activity, id, args);
                    // A null dialog is not cached and showDialog returns false, so a later call
                    // tries to build it again.
                    if (dialog == null) return false;
                    dialogs.put(id, dialog);
                }
            } catch (ReflectiveOperationException e) {
                // A missing method, or an exception thrown inside onCreateDialog, surfaces as a
                // test failure, since the overridden signature can't throw checked exceptions.
                throw new AssertionError(e);
            }
            dialog.show();
            return true;
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            // Dismissing an id that was never shown throws, as Android does for an unknown managed
            // dialog.
            if (!dialogs.containsKey(id)) throw new IllegalArgumentException("no dialog " + id);
            dialogs.get(id).dismiss();
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Unlike dismissDialog, an unknown id is simply ignored here.
            Dialog dialog = dialogs.remove(id);
            if (dialog != null) dialog.dismiss();
        }
    }

    private DeviceServer device;

    @Before
    public void forgetDeviceManager() {
        // The old device store is a static singleton; each test has a new application and database.
        app.device.DeviceManager.instance = null;
    }

    @After
    public void stopDevice() {
        // Only the server stored in device is stopped here. Other servers a test starts are
        // stopped by that test itself.
        if (device != null) device.stop();
    }

    /** The launcher screen (EULA accepted before), with the bound services bound as Android does. */
    private static HomeActivity home() {
        // Marks the EULA as accepted and the first run as done, so the first-run dialogs stay shut
        // and the latest dialog belongs to the device list. commit writes the preferences before
        // Home reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("EULA_ACCEPTED", true).putBoolean("APPLICATION_FIRST_RUN", false).commit();
        AppHost.bindServices();
        // Replaces the list's pool with one that counts each task from execute until afterExecute.
        // A SynchronousQueue with no thread limit hands each task to a thread at once, creating
        // one if none is idle, so tasks never wait behind each other.
        DeviceListFragment.executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
            @Override
            public void execute(Runnable task) {
                running.incrementAndGet();
                super.execute(task);
            }

            @Override
            protected void afterExecute(Runnable task, Throwable t) {
                // afterExecute runs on the worker even when the task threw, so a failing task
                // still brings the count back down.
                running.decrementAndGet();
            }
        };
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Home -> Devices. */
    public static DeviceListActivity openDevices() {
        HomeActivity home = home();
        home.findViewById(R.id.devices_button).performClick();
        // Robolectric records the intent Home started instead of opening the screen, so the list
        // is built from that intent by hand.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        settle();
        return list;
    }

    /** Work handed to the device list's pool and not yet done (the pool is the app's, counted). */
    private static final AtomicInteger running = new AtomicInteger();

    /** Waits until the device list's workers are done and the main looper is idle. */
    public static void settle() {
        // Both conditions must hold in the same pass, because a finished task may post UI work and
        // that work may start another task.
        await(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    public static void await(BooleanSupplier condition) {
        // Up to 1000 rounds of 20 ms (about 20 seconds of sleeping), idling the main looper before
        // each check so posted results are delivered.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The connection code of an IPv4 address as the enter-code dialog reads it (the decoder inverted). */
    static String connectionCode(String ip, boolean https) {
        // The letter at index i stands for digit i. Hex digits 0-9 become these letters and a-f
        // stay as they are, so 7 becomes r and 0 becomes g.
        String digits = "ghjkmnprst";
        StringBuilder code = new StringBuilder();
        for (String octet : ip.split("\\.")) {
            for (char c : String.format("%02x", Integer.parseInt(octet)).toCharArray())
                code.append(Character.isDigit(c) ? digits.charAt(c - '0') : c);
        }
        return code.append(https ? 'a' : 'b').toString();
    }

    private static void enterCode(DeviceListActivity list, String code, String securityCode) {
        list.findViewById(R.id.enterCodeButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds the code field first and the security-code field second,
        // and the child indexes below depend on that order.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(code);
        ((EditText) fields.getChildAt(1)).setText(securityCode);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    public static String latestMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // String.valueOf turns a dialog without a message into the text "null", while no dialog at
        // all gives a real null.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The stand-in on port 8000, the port every connection code decodes to (retried while another run holds it). */
    private static DeviceServer startOn8000(String securityCode) throws Exception {
        // Retries the bind every 300 ms and rethrows the BindException on the 101st failure, after
        // about 30 seconds.
        for (int i = 0; ; i++) {
            try {
                return DeviceServer.start(8000, securityCode);
            } catch (java.net.BindException e) {
                if (i == 100) throw e;
                Thread.sleep(300);
            }
        }
    }

    private static String message(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void addsDeviceByConnectionCode() throws Exception {
        // A second device is paired first on any free port and then stopped, so the list already
        // holds one entry when the new device is added beside it.
        DeviceServer other = DeviceServer.start(0, null);
        try {
            AppHost.pairDevice(other, null);
        } finally {
            other.stop();
        }
        device = startOn8000("abc123");
        device.domains.add("LAB");
        DeviceListActivity list = openDevices();

        enterCode(list, connectionCode("127.0.0.1", false), "abc123");
        DeviceListFragment fragment = list.listFragment;
        // Two entries: the device paired earlier and the one just added, which comes first.
        assertEquals(2, fragment.devices.size());
        CanonDevice added = fragment.devices.get(0);
        assertEquals(device.baseUrl(), added.getRootUrl());
        assertEquals("Stand-in device", added.getName());
        // The code is entered as abc123 and stored upper-cased as the auth token.
        assertEquals("ABC123", added.getAuthToken());
        DaoSession store = fragment.deviceService.daoSession;
        // The domain the device reports is reached through a mapping row keyed by device id. The
        // added device must also have at least one resolution capability stored.
        assertEquals("LAB", store.getDomainDao().load(store.getDomainMappingDao().queryBuilder()
                .where(DomainMappingDao.Properties.DeviceId.eq(added.getId())).unique().getDomainId()).getName());
        assertTrue(!CapabilityMappingHelper.getAllCapabilities(store, added.getId()).get(CapabilityMappingHelper.RESOLUTIONS).isEmpty());
        assertEquals(View.GONE, list.findViewById(R.id.label_no_devices_found).getVisibility());
    }

    @Test
    public void scanOnlyDeviceIsStoredWithScanSupport() throws Exception {
        device = DeviceServer.start(0, null);
        device.printer = false;
        // Also clears this DeviceManager's singleton, since the @Before clears only the one in
        // app.device.
        ReflectionHelpers.setStaticField(DeviceManager.class, "_instance", null);
        Context app = RuntimeEnvironment.getApplication();
        CanonDevice paired = AppHost.pairDevice(device, null); // as the device list adds it
        // The same server is added again through DeviceManager.addDevice, and both records are
        // then read back from the app's database, opened directly.
        CanonDevice added = DeviceManager.getInstance(app).addDevice(null, device.baseUrl(), null, null, null, null); // the old store
        DaoSession store = new DaoMaster(new DaoMaster.DevOpenHelper(app, "meap-mobile-db", null).getReadableDatabase()).newSession();
        for (CanonDevice stored : List.of(store.getCanonDeviceDao().load(paired.getId()), store.getCanonDeviceDao().load(added.getId()))) {
            assertEquals(Boolean.TRUE, stored.getSupportsScan());
            assertEquals(Boolean.FALSE, stored.getSupportsPrint());
        }
    }

    @Test
    public void reportsBadCodesUnreachableDevicesAndWrongSecurityCodes() throws Exception {
        DeviceListActivity list = openDevices();
        assertEquals(View.VISIBLE, list.findViewById(R.id.label_no_devices_found).getVisibility());

        // Eight characters, one short of the nine a code needs.
        enterCode(list, "rfgggggb", "");
        assertEquals(message(R.string.invalid_code_body), latestMessage());

        // The code is valid, but nothing listens on port 8000 yet, so the network error is
        // expected.
        enterCode(list, connectionCode("127.0.0.1", false), "");
        assertEquals(message(R.string.network_error), latestMessage());

        device = startOn8000("abc123");
        // A wrong security code gets the same network error message and stores nothing.
        enterCode(list, connectionCode("127.0.0.1", false), "wrong");
        assertEquals(message(R.string.network_error), latestMessage());
        assertEquals(0, list.listFragment.deviceService.listDevices().size());
    }

    /** The decoder's rules: 9 characters, hex octets with 0-9 written as g..t, ending b = http, a or c = https. */
    @Test
    public void decodesConnectionCodesAndFindsDuplicates() throws Exception {
        DeviceListActivity list = openDevices();
        // Two rows are stored straight through the DAO, one http on 8000 and one https on 8443, so
        // the codes below decode to URLs that already exist.
        for (String url : new String[]{"http://127.0.0.1:8000/meapmobile/api", "https://127.0.0.1:8443/meapmobile/api-ssl"}) {
            CanonDevice stored = new CanonDevice();
            stored.setRootUrl(url);
            list.listFragment.deviceService.canonDeviceDao.insert(stored);
        }
        for (String code : new String[]{connectionCode("127.0.0.1", false), connectionCode("127.0.0.1", true),
                connectionCode("127.0.0.1", true).replace('a', 'c').replace("rf", "RF")}) {
            enterCode(list, code, "");
            assertEquals(code, message(R.string.msg_url_existed), latestMessage());
        }
        // Each is invalid in turn: one ends in d, one has eight characters, one has ten, and one
        // contains z, which is neither a hex letter nor a digit letter.
        for (String code : new String[]{"rfggggghd", "rfgggggh", "rfggggghhb", "rfgggzghb"}) {
            enterCode(list, code, "");
            assertEquals(code, message(R.string.invalid_code_body), latestMessage());
        }
        // No code added anything, so only the two inserted rows remain.
        assertEquals(2, list.listFragment.deviceService.listDevices().size());
    }

    /** The list in select mode, as the print and scan screens open it to pick a device. */
    private static DeviceListActivity openSelectList() {
        home();
        // This boolean extra puts the list into select mode, and the chosen id comes back in
        // DEVICE_SELECTED_ID_EXTRA.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class).putExtra("DEVICE_SELECTED_RETURN_BOOLEAN_EXTRA", true);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        settle();
        return list;
    }

    /** In select mode a code of a known device offers that device; declining one offer leaves the next one its own. */
    @Test
    public void selectModeOffersTheKnownDeviceOfEachCode() throws Exception {
        DeviceListActivity list = openSelectList();
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            CanonDevice stored = new CanonDevice();
            stored.setRootUrl("http://127.0.0." + (i + 1) + ":8000/meapmobile/api");
            ids[i] = list.listFragment.deviceService.canonDeviceDao.insert(stored);
        }
        enterCode(list, connectionCode("127.0.0.1", false), "");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the first offer is declined, the code of the second device offers that device, and
        // confirming it returns its id.
        enterCode(list, connectionCode("127.0.0.2", false), "");
        assertEquals(message(R.string.msg_confirm_use_existed_device), latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ids[1], shadowOf(list).getResultIntent().getLongExtra("DEVICE_SELECTED_ID_EXTRA", 0));
    }

    /** On a tablet (list and details side by side) "Use device" with no device selected stays on the list. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void useDeviceWithNothingSelectedStaysOnTheList() {
        DeviceListActivity list = openSelectList();
        assertTrue(shadowOf(list).clickMenuItem(R.id.use_device_action));
        assertFalse(list.isFinishing());
    }

    /** The scan action starts the barcode integration; the scanner app (outside) hands back BarcodeData JSON. */
    private static void scanBarcode(DeviceListActivity list, BarcodeData barcode) {
        // Gives the shadow device a camera and grants the camera permission before the scan
        // buttons are tapped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        list.findViewById(R.id.floatingActionButton).performClick();
        list.findViewById(R.id.scanBarcodeButton).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(list).getNextStartedActivityForResult();
        // Answers as the scanner app does, with RESULT_OK and SCAN_RESULT holding the barcode as
        // JSON, the extra that IntentIntegrator.parseActivityResult reads.
        shadowOf(list).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", new Gson().toJson(barcode)));
        settle();
    }

    private BarcodeData barcode(String authToken) {
        BarcodeData barcode = new BarcodeData();
        // Only the http base URL is set, and it points at this test's server.
        barcode.getBaseURLs().put("http", device.baseUrl());
        barcode.setAuthToken(authToken);
        return barcode;
    }

    @Test
    public void addsDeviceFromBarcodeOnce() throws Exception {
        device = DeviceServer.start(0, "abc123");
        DeviceListActivity list = openDevices();
        scanBarcode(list, barcode("ABC123"));
        assertEquals(1, list.listFragment.devices.size());
        assertEquals(device.baseUrl(), list.listFragment.devices.get(0).getRootUrl());
        assertTrue(list.listFragment.devices.get(0).getSupportsScan());

        // Scanning the same barcode again is refused as an existing URL, and nothing more is
        // stored.
        scanBarcode(list, barcode("ABC123"));
        assertEquals(message(R.string.msg_url_existed), latestMessage());
        assertEquals(1, list.listFragment.deviceService.listDevices().size());
    }

    @Test
    public void joinsTheBarcodesWifiNetworkBeforePairing() throws Exception {
        device = DeviceServer.start(0, null);
        DeviceListActivity list = openDevices();
        WifiManager wifi = (WifiManager) list.getSystemService(Context.WIFI_SERVICE);
        BarcodeData barcode = barcode(null);
        barcode.setWi("lab");
        barcode.setWt("wpa");
        barcode.setWk("secret");
        // With setWi set, the list first shows the connect prompt naming lab and pairs nothing
        // yet.
        scanBarcode(list, barcode);
        assertEquals(list.getString(R.string.connect_wifi_body, "lab"), latestMessage());
        assertEquals(0, list.listFragment.devices.size());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Android stores an SSID in quotes, so the configured network reads "lab" with the quotes
        // included.
        assertEquals("\"lab\"", wifi.getConfiguredNetworks().get(0).SSID);
        // The phone joins the network the app configured.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("lab");
        shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(joined);
        // The device appears only after the connection info reports the network as joined, so the
        // test waits for it.
        await(() -> list.listFragment.devices.size() == 1);
        settle();
        // The stored device records the network it was paired on.
        assertEquals("lab", list.listFragment.deviceService.listDevices().get(0).getNetwork().getSsid());
    }

    @Test
    public void reportsAWifiThatCannotBeSwitchedOn() throws Exception {
        device = DeviceServer.start(0, null);
        DeviceListActivity list = openDevices();
        // Wi-Fi is off, and the system does not let the app switch it on (as from Android 10 on).
        WifiManager wifi = (WifiManager) list.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        shadowOf(wifi).setWifiModifiable(false);
        BarcodeData barcode = barcode(null);
        barcode.setWi("lab");
        scanBarcode(list, barcode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With Wi-Fi off and not modifiable, accepting the connect prompt gives
        // connection_failed_body, and accepting that message still pairs the device.
        assertEquals(message(R.string.connection_failed_body), latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.listFragment.devices.size() == 1);
    }

    /** The list row showing this device, as laid out on screen. */
    public static View row(DeviceListActivity list, long deviceId) {
        ListView rows = list.listFragment.listView;
        ShadowLooper.idleMainLooper();
        // Child index i also serves as the adapter position, which holds while the list shows from
        // its first item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((CanonDevice) rows.getItemAtPosition(i)).getId() == deviceId) return rows.getChildAt(i);
        }
        throw new AssertionError("no row for device " + deviceId);
    }

    /** Taps the device's row. */
    public static void tap(DeviceListActivity list, long deviceId) {
        View row = row(list, deviceId);
        ListView rows = list.listFragment.listView;
        int position = rows.getPositionForView(row);
        // performItemClick with the row's own position and id reaches the list's item click
        // listener as a tap would.
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Scan screen's device button -> the list in select mode -> a tapped device; returns the scan screen's device. */
    private static CanonDevice selectFromScanScreen(ScanActivity scan, long deviceId, boolean confirm) {
        // The scan screen starts the list for a result, and the list's result is fed back by hand
        // below.
        scan.jobOptionsFragment.rootView.findViewById(R.id.deviceSelection).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
        settle();
        assertEquals(list.getString(R.string.title_select_canon_device), list.getTitle().toString());
        tap(list, deviceId);
        // For the stopped device the list first asks msg_sure_continue. The test answers with the
        // negative button, after which the list finishes.
        if (confirm) {
            assertEquals(message(R.string.msg_sure_continue), latestMessage());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(list.isFinishing());
        // Robolectric passes no results between activities, so the list's result code and intent
        // are handed to the scan screen here.
        shadowOf(scan).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ShadowLooper.idleMainLooper();
        return scan.jobOptionsFragment.device;
    }

    @Test
    public void selectsDeviceForTheScanScreen() throws Exception {
        device = DeviceServer.start(0, null);
        // A second server, paired and then stopped, gives a stored device that no longer answers.
        DeviceServer gone = DeviceServer.start(0, null);
        CanonDevice alive = AppHost.pairDevice(device, null);
        CanonDevice offline = AppHost.pairDevice(gone, null);
        gone.stop();
        HomeActivity home = home();
        home.findViewById(R.id.scan_button).performClick();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(alive.getId(), selectFromScanScreen(scan, alive.getId(), false).getId());
        // The second pick replaces the scan screen's device, this time after the confirmation.
        assertEquals(offline.getId(), selectFromScanScreen(scan, offline.getId(), true).getId());
    }
}
