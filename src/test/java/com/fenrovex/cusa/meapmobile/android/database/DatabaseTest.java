/*
 * Checks the greenDAO schema and the app's query helpers against a database opened the way the app
 * opens it. open creates DevOpenHelper on a named database before each test, and close closes the
 * helper afterwards. Rows are inserted through the session field, while most reads go through
 * fresh(), a second DaoSession on the same SQLiteDatabase, so values come back from the table and
 * not from the first session's cache. The device, print and scan helpers insert rows linked to a
 * CanonDevice and return them with their ids set. Together the tests cover relations,
 * CapabilityMappingHelper, the Condition query parts and DeviceManagementUtil's history deletion.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.fenrovex.cusa.meapmobile.android.client.devicecapabilities.DeviceCapabilities;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The database as the app opens it: DevOpenHelper on "meap-mobile-db", DaoMaster, newSession. */
@RunWith(RobolectricTestRunner.class)
// The database needs only a Context, so the plain Application keeps these tests free of app startup.
@Config(application = Application.class)
public class DatabaseTest {

    private DaoMaster.DevOpenHelper helper;
    private SQLiteDatabase db;
    /**
     * The helpers insert through this session, and fresh() supplies a separate session for
     * reading.
     */
    private DaoSession session;

    @Before
    public void open() {
        // Passing null as the cursor factory selects SQLite's default cursors.
        helper = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "meap-mobile-db", null);
        db = helper.getWritableDatabase();
        session = new DaoMaster(db).newSession();
    }

    @After
    public void close() {
        // Closing the helper closes the database it opened, which ends the use of every session
        // built on db.
        helper.close();
    }

    /** A second session, as another component opens it, so nothing comes from the first one's cache. */
    private DaoSession fresh() {
        return new DaoMaster(db).newSession();
    }

    /**
     * Only the name and root URL are set, and scan copies that URL into the request's server URL.
     */
    private CanonDevice device(String name) {
        CanonDevice device = new CanonDevice();
        device.setName(name);
        device.setRootUrl("http://127.0.0.1:8080/");
        session.getCanonDeviceDao().insert(device);
        return device;
    }

    /**
     * seen may be null, and the unseen query in printAndScanRequestsKeepTheirDeviceAndSeenFlag
     * counts null the same as false.
     */
    private PrintRequest print(CanonDevice device, String status, String jobId, Date updated, Boolean seen) {
        PrintRequest request = new PrintRequest();
        request.setCanonDevice(device);
        request.setStatus(status);
        request.setContentUri("content://doc/1");
        request.setJobId(jobId);
        request.setUpdated(updated);
        request.setIsSeen(seen);
        session.getPrintRequestDao().insert(request);
        return request;
    }

    /**
     * Every scan request gets job id "7", so SCAN_HAS_JOB_ID matches all of them.
     */
    private ScanRequest scan(CanonDevice device, String status, Date updated) {
        ScanRequest request = new ScanRequest();
        request.setCanonDevice(device);
        request.setStatus(status);
        request.setSavedUri("file:///scans/1");
        request.setServerUrl(device.getRootUrl());
        request.setJobId("7");
        request.setUpdated(updated);
        session.getScanRequestDao().insert(request);
        return request;
    }

    /**
     * Names are sorted so the assertions do not depend on row order.
     */
    private static List<String> names(List<Capability> capabilities) {
        List<String> names = new ArrayList<String>();
        for (Capability capability : capabilities) {
            names.add(capability.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void pairedDeviceWithNetworkDomainsAndCapabilitiesReadsBack() {
        Network network = new Network(null, "secret", "office", "WPA");
        // The network is inserted before the device so that setNetwork has a stored row to link
        // to.
        session.getNetworkDao().insert(network);
        CanonDevice device = new CanonDevice();
        device.setName("floor 2");
        device.setCreated(new Date(1000L));
        device.setNetwork(network);
        // insert returns the new row id, which keys the domain mapping, the capability update and
        // every later lookup.
        long deviceId = session.getCanonDeviceDao().insert(device);

        Domain domain = new Domain();
        domain.setName("CORP");
        DomainMapping mapping = new DomainMapping();
        mapping.setDeviceId(deviceId);
        mapping.setDomainId(session.getDomainDao().insert(domain));
        session.getDomainMappingDao().insert(mapping);

        DeviceCapabilities caps = new DeviceCapabilities();
        caps.getPrinterCapabilities().setPlexes(Arrays.asList("simplex", "duplex"));
        caps.getPrinterCapabilities().setColorModes(Arrays.asList("color"));
        // "unknown/type" is expected to be dropped, since only application/pdf is read back under
        // SUPPORTED_MIME_TYPES.
        caps.getPrinterCapabilities().setSupportedMimeTypes(Arrays.asList("application/pdf", "unknown/type"));
        caps.getScannerCapabilities().setSupportedMimeTypes(Arrays.asList("image/tiff"));
        caps.getScannerCapabilities().setResolutions(Arrays.asList("300 dpi"));
        // A refresh stores the capabilities again; they replace the old ones.
        CapabilityMappingHelper.update(caps, session, deviceId);
        // The second identical update must not duplicate rows: PLEXES still reads back exactly
        // duplex and simplex.
        CapabilityMappingHelper.update(caps, session, deviceId);

        DaoSession read = fresh();
        CanonDevice stored = read.getCanonDeviceDao().load(deviceId);
        assertEquals("floor 2", stored.getName());
        assertEquals(new Date(1000L), stored.getCreated());
        assertEquals("office", stored.getNetwork().getSsid());

        List<DomainMapping> mappings = read.getDomainMappingDao().queryBuilder()
                .where(DomainMappingDao.Properties.DeviceId.eq(deviceId)).list();
        // Exactly one mapping is expected, and both its domain relation and its device relation
        // resolve through the fresh session.
        assertEquals(1, mappings.size());
        assertEquals("CORP", mappings.get(0).getDomain().getName());
        assertEquals("floor 2", mappings.get(0).getCanonDevice().getName());

        // Printer MIME types come back under SUPPORTED_MIME_TYPES and scanner MIME types under
        // SCAN_FORMATS.
        Map<String, List<Capability>> all = CapabilityMappingHelper.getAllCapabilities(read, deviceId);
        assertEquals(Arrays.asList("duplex", "simplex"), names(all.get(CapabilityMappingHelper.PLEXES)));
        assertEquals(Arrays.asList("application/pdf"), names(all.get(CapabilityMappingHelper.SUPPORTED_MIME_TYPES)));
        assertEquals(Arrays.asList("image/tiff"), names(all.get(CapabilityMappingHelper.SCAN_FORMATS)));
        assertEquals(Arrays.asList("300 dpi"), names(all.get(CapabilityMappingHelper.RESOLUTIONS)));
        // Scan plexes were never set, yet the map holds an empty list for them and not null.
        assertTrue(all.get(CapabilityMappingHelper.SCAN_PLEXES).isEmpty());
        // An id with no device behind it still yields empty lists for each category.
        assertTrue(CapabilityMappingHelper.getAllCapabilities(read, deviceId + 1).get(CapabilityMappingHelper.PLEXES).isEmpty());
    }

    @Test
    public void printAndScanRequestsKeepTheirDeviceAndSeenFlag() {
        CanonDevice device = device("lobby");
        // The three print rows have seen set to null, false and true, covering every case the
        // unseen query distinguishes.
        long printId = print(device, "completed", "1", new Date(), null).getId();
        print(device, "canceled", "2", new Date(), false);
        print(device, "completed", "3", new Date(), true);
        long scanId = scan(device, "scanning", new Date()).getId();

        DaoSession read = fresh();
        assertEquals("lobby", read.getPrintRequestDao().load(printId).getCanonDevice().getName());
        assertEquals("lobby", read.getScanRequestDao().load(scanId).getCanonDevice().getName());
        assertEquals("content://doc/1", read.getPrintRequestDao().load(printId).getContentUri());

        // The finished-and-unseen query that clears print notifications.
        QueryBuilder<PrintRequest> unseen = read.getPrintRequestDao().queryBuilder();
        // Finished means canceled or completed, and unseen means false or null. The null and false
        // rows match and the true row does not, so 2 are found.
        unseen.where(unseen.or(Condition.PRINT_CANCELLED, Condition.PRINT_COMPLETED),
                unseen.or(PrintRequestDao.Properties.IsSeen.eq(false), PrintRequestDao.Properties.IsSeen.isNull()));
        List<PrintRequest> found = unseen.list();
        assertEquals(2, found.size());
        for (PrintRequest request : found) {
            request.setIsSeen(true);
            read.getPrintRequestDao().update(request);
        }
        // Running the same builder again queries the database anew and finds nothing after the
        // updates.
        assertEquals(0, unseen.list().size());
    }

    @Test
    public void activeAndTimedOutJobsAreToldApart() {
        CanonDevice device = device("lobby");
        Date now = new Date();
        // 600000 ms is ten minutes. The test expects jobIsTimedOut, judged with the app context,
        // to treat this age as timed out and the current time as not.
        Date tenMinutesAgo = new Date(now.getTime() - 600000L);
        long polled = print(device, "printing", "1", now, null).getId();
        long stale = print(device, "holding", "2", tenMinutesAgo, null).getId();
        // This row is waiting but has a null job id, so PRINT_HAS_JOB_ID keeps it out of the
        // polling query.
        print(device, "waiting", null, now, null);
        // Completed is not among the active statuses, so this row stays out of both queries
        // despite its age.
        print(device, "completed", "4", tenMinutesAgo, null);
        long scanning = scan(device, "scanning", now).getId();
        scan(device, "error_recoverable", tenMinutesAgo);
        android.content.Context context = RuntimeEnvironment.getApplication();

        // PrintStatusService polls active jobs that have a job id and have not timed out.
        QueryBuilder<PrintRequest> active = session.getPrintRequestDao().queryBuilder();
        active.where(active.or(Condition.PRINT_WAITING, Condition.PRINT_PRINTING, Condition.PRINT_CREATED,
                Condition.PRINT_RECOVERABLE, Condition.PRINT_HOLDING),
                Condition.PRINT_HAS_JOB_ID, Condition.jobIsNotTimedOut(context, PrintRequest.class));
        // unique() allows at most one match. Only the printing row qualifies, because the holding
        // row has timed out and the waiting row has no job id.
        assertEquals(polled, (long) active.unique().getId());

        // RequestService resets the timeout of active jobs that timed out.
        QueryBuilder<PrintRequest> timedOut = session.getPrintRequestDao().queryBuilder();
        timedOut.where(timedOut.or(Condition.PRINT_RECOVERABLE, Condition.PRINT_HOLDING, Condition.PRINT_CREATED,
                Condition.PRINT_WAITING, Condition.PRINT_PRINTING),
                Condition.jobIsTimedOut(context, PrintRequest.class));
        // Only the ten-minute-old holding row is both active and timed out.
        assertEquals(stale, (long) timedOut.unique().getId());

        QueryBuilder<ScanRequest> scans = session.getScanRequestDao().queryBuilder();
        scans.where(scans.or(Condition.SCAN_SCANNING, Condition.SCAN_RECOVERABLE),
                Condition.jobIsNotTimedOut(context, ScanRequest.class), Condition.SCAN_HAS_JOB_ID);
        // The recoverable scan is old, so only the scanning request remains.
        assertEquals(scanning, (long) scans.unique().getId());
    }

    @Test
    public void jobHistoryIsDeletedPerDeviceOrForAllKeepingActiveJobs() {
        CanonDevice first = device("first");
        CanonDevice second = device("second");
        long firstDone = print(first, "completed", "1", new Date(), null).getId();
        long firstActive = print(first, "printing", "2", new Date(), null).getId();
        long secondDone = print(second, "canceled", "3", new Date(), null).getId();
        long secondActive = print(second, "waiting", "4", new Date(), null).getId();
        PrintRequestDao dao = session.getPrintRequestDao();

        // Only the first device's finished row goes, and both the first device's active row and
        // the second device's rows stay.
        DeviceManagementUtil.deleteJobHistory(first.getId(), session);
        // Same session: the deleted row must not come back from its cache.
        assertNull(dao.load(firstDone));
        assertEquals("printing", dao.load(firstActive).getStatus());
        assertEquals("canceled", dao.load(secondDone).getStatus());

        // This removes the second device's canceled row, leaving the two active rows, one per
        // device.
        DeviceManagementUtil.deleteAllJobHistory(session);
        assertNull(dao.load(secondDone));
        assertEquals(2, dao.count());
        assertEquals("waiting", dao.load(secondActive).getStatus());
    }
}
