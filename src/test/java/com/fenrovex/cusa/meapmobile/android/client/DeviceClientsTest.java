/*
 * Runs the app's device clients over HTTP against a DeviceServer started for each test, so each
 * test begins with no session, jobs or files from another test. Most tests first create a session
 * with openSession, then drive print, scan and file calls through clients built from the server's
 * base URL and the shared credentials. Between calls, the server's public fields (hold, scanPages,
 * fileDelayMillis, maxFileSize) are set to steer its replies. Scans are polled through
 * scanUntilCompleted, and device failures are checked through assertCode, which expects an
 * HttpException carrying a given code. Several tests also run the app.session or app.files clients
 * alongside the android.client ones.
 */
package com.fenrovex.cusa.meapmobile.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.files.FileService;

import com.fenrovex.cusa.meapmobile.android.client.applicationinfo.ApplicationInfo;
import com.fenrovex.cusa.meapmobile.android.client.applicationinfo.ApplicationInfoClient;
import com.fenrovex.cusa.meapmobile.android.client.devicecapabilities.DeviceCapabilities;
import com.fenrovex.cusa.meapmobile.android.client.devicecapabilities.DeviceCapabilitiesClient;
import com.fenrovex.cusa.meapmobile.android.client.file.FileClient;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintClient;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintJob;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintOptions;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanClient;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanJob;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanOptions;
import com.fenrovex.cusa.meapmobile.android.client.session.Session;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.util.StringUtils;

import devicestub.DeviceServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarInputStream;
import org.robolectric.RobolectricTestRunner;

/** The device clients against the stand-in device (stubs/device) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DeviceClientsTest {

    /**
     * longSecurityCodeAuthenticates replaces this field, so stopDevice always stops whichever
     * server is current.
     */
    private DeviceServer device;
    /**
     * Base URL of the server started in startDevice. longSecurityCodeAuthenticates reads
     * device.baseUrl() instead because it restarts the server.
     */
    private String root;
    /**
     * Used by most clients in the class. The token is the server's security code in upper case,
     * and longSecurityCodeAuthenticates follows the same pairing.
     */
    private final SessionCredentials creds = new SessionCredentials("ABC123", "4711");

    @Before
    public void startDevice() throws Exception {
        // Port 0 is passed and the actual address is read back through baseUrl, so no test names a
        // port.
        device = DeviceServer.start(0, "abc123");
        root = device.baseUrl();
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    @Test
    public void pairsWithApplicationInfoSessionAndCapabilities() {
        // Called before any session exists, so this request has to succeed without one.
        ApplicationInfo info = new ApplicationInfoClient(root).getApplicationInfo();
        assertTrue(info.isSecurityEnabled());
        assertEquals("2.0", info.getApiVersion());

        // The session carries the same credentials the client signs with, and getSession then
        // finds it by that token.
        Session session = new Session();
        session.setCredentials(creds);
        SessionClient sessions = new SessionClient(root, creds);
        sessions.createSession(session);
        assertEquals("ABC123", sessions.getSession("ABC123").getCredentials().getAuthToken());

        // Capabilities are requested only after the session above is created.
        DeviceCapabilities caps = new DeviceCapabilitiesClient(root, creds).getMyDeviceCapabilities();
        assertTrue(caps.getPrinterCapabilities().getColorModes().contains("color"));
        assertTrue(caps.getScannerCapabilities().getResolutions().contains("300 dpi"));
    }

    @Test
    public void printsUploadedFileAndReleasesHeldJob() throws Exception {
        openSession();
        // With hold set, the new job stays in "holding" until it is released, and the status
        // checks below depend on that.
        device.hold = true;
        PrintClient print = new PrintClient(root, creds);
        PrintJob job = new PrintJob();
        job.setJobName("doc.pdf");
        String jobId = print.createMyPrintJob(job);
        // convertURLToID reduces the job's file-location URL to the file name that the upload is
        // addressed to.
        String fileName = StringUtils.convertURLToID(print.getMyPrintJob(jobId).getFileLocation());

        byte[] pdf = "%PDF-1.4 stand-in document".getBytes();
        AtomicLong reported = new AtomicLong();
        // The progress callback stores the sent count when the reported total equals the payload
        // length and -1 otherwise. The assertion therefore checks the last call's sent count and
        // its total together.
        new FileClient(root, creds).uploadMyFile(fileName, "application/pdf", new ByteArrayInputStream(pdf), pdf.length,
                (sent, total) -> reported.set(total == pdf.length ? sent : -1));
        assertEquals(pdf.length, reported.get());

        // As in the app (status service, release, cancel), each later call has a client of its own.
        assertEquals("holding", new PrintClient(root, creds).getMyPrintJob(jobId).getPrintStatus());
        // Releasing moves the held job to completed. Deleting it afterwards still leaves the job
        // readable, now with the status canceled.
        new PrintClient(root, creds).releaseMyPrintJob(jobId);
        assertEquals("completed", new PrintClient(root, creds).getMyPrintJob(jobId).getPrintStatus());
        new PrintClient(root, creds).deleteMyPrintJob(jobId);
        assertEquals("canceled", new PrintClient(root, creds).getMyPrintJob(jobId).getPrintStatus());
    }

    @Test
    public void scansAndDownloadsFile() throws Exception {
        openSession();
        ScanJob done = scanUntilCompleted("application/pdf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new FileClient(root, creds).downloadMyFile(StringUtils.convertURLToID(done.getFileLocation()), out);
        // Only the first four bytes, the PDF signature, are compared, so the body of the scanned
        // file may vary.
        assertEquals("%PDF", out.toString().substring(0, 4));

        // A multi-page JPEG scan arrives as a tar with one entry per page.
        device.scanPages = 2;
        done = scanUntilCompleted("image/jpg");
        assertEquals(2, done.getNumberOfPages());
        // Reusing the buffer after reset keeps the tar bytes from being appended to the earlier
        // PDF.
        out.reset();
        new FileClient(root, creds).downloadMyFile(StringUtils.convertURLToID(done.getFileLocation()), out);
        // Entries are counted by calling getNextEntry until it returns null. A two-page scan must
        // yield two entries.
        TarInputStream tar = new TarInputStream(new ByteArrayInputStream(out.toByteArray()));
        int entries = 0;
        while (tar.getNextEntry() != null) entries++;
        assertEquals(2, entries);
        new ScanClient(root, creds).deleteMyScanJob(done.getJobID());
    }

    @Test
    public void sessionDatesReadUnderAnyLocale() {
        Locale locale = Locale.getDefault();
        // The default locale is switched to German to check that creation dates still come back
        // non-null. Locale.setDefault affects the whole JVM, so the finally block restores the old
        // default even when an assertion fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            openSession();
            assertNotNull(new SessionClient(root, creds).getSession("ABC123").getCreatedOn());
            // The app.session client is checked under the same locale.
            assertNotNull(new app.session.SessionClient(root, creds).openSession("ABC123").getCreatedOn());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void longSecurityCodeAuthenticates() throws Exception {
        // Its Basic header is longer than one Base64 line.
        device.stop();
        device = DeviceServer.start(0, "k7q2m9x4w8z3n6v1b5c0d7f2g9h4j8l3p6r1s5t0");
        SessionCredentials longCreds = new SessionCredentials("K7Z5Z6A1E3P8E5F1C6B2Q7S0C5I9P3L9F0I0X0A3", "-4619273510398273645");
        Session session = new Session();
        session.setCredentials(longCreds);
        SessionClient sessions = new SessionClient(device.baseUrl(), longCreds);
        sessions.createSession(session);
        // The long token is looked up through the android.client session client, and a session is
        // then opened with the app.session client.
        assertEquals(longCreds.getAuthToken(), sessions.getSession(longCreds.getAuthToken()).getCredentials().getAuthToken());
        assertNotNull(new app.session.SessionClient(device.baseUrl(), longCreds).openSession(longCreds.getAuthToken()));
    }

    @Test
    public void aDownloadStillClosingLeavesTheNextRequestOfItsClientRunning() throws Exception {
        openSession();
        String name = StringUtils.convertURLToID(scanUntilCompleted("application/pdf").getFileLocation());
        FileClient files = new FileClient(root, creds);
        FileService twin = new FileService(root, creds);
        // The explicit type argument on List.of lets both method references be typed as
        // BiConsumer<String, OutputStream>. Both downloads in each pass use the same file name and
        // the same client instance.
        for (BiConsumer<String, OutputStream> download : List.<BiConsumer<String, OutputStream>>of(files::downloadMyFile, twin::download)) {
            // The first download has no server delay, so it returns quickly, and its stream's
            // close then sleeps for 200 ms.
            device.fileDelayMillis = 0;
            // The download returns before its stream has closed: the closing takes a moment.
            download.accept(name, new ByteArrayOutputStream() {
                @Override
                public void close() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored, not swallowed, so the test thread still
                        // sees the interrupt.
                        Thread.currentThread().interrupt();
                    }
                }
            });
            // The server delays the second download by 600 ms, and that download is issued on the
            // same client while the first stream may still be closing. It must still deliver the
            // whole file.
            device.fileDelayMillis = 600;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            download.accept(name, out);
            assertEquals("%PDF", out.toString().substring(0, 4));
        }
    }

    @Test
    public void deviceErrorsSurfaceAsHttpExceptionCodes() throws Exception {
        Session wrong = new Session();
        // The wrong token is used before any session exists, so session creation is refused with
        // 401.
        wrong.setCredentials(new SessionCredentials("WRONG", "1"));
        assertCode(401, () -> new SessionClient(root, wrong.getCredentials()).createSession(wrong));
        openSession();
        // An unknown session id and an unknown job id both produce 404.
        assertCode(404, () -> new SessionClient(root, creds).getSession("UNKNOWN"));
        assertCode(404, () -> new PrintClient(root, creds).getMyPrintJob("999"));

        PrintClient print = new PrintClient(root, creds);
        PrintJob stapled = new PrintJob();
        // The staple mode is the only option set on otherwise default print options, and the
        // server answers with 422.
        stapled.setPrintOptions(new PrintOptions());
        stapled.getPrintOptions().setStapleMode("lower right(single)");
        assertCode(422, () -> print.createMyPrintJob(stapled));

        // This caps files at 16 bytes, so the 64-byte upload below gets 413. Creating the job
        // itself still succeeds under the cap.
        device.maxFileSize = 16;
        String jobId = print.createMyPrintJob(new PrintJob());
        String fileName = StringUtils.convertURLToID(print.getMyPrintJob(jobId).getFileLocation());
        byte[] big = new byte[64];
        assertCode(413, () -> new FileClient(root, creds).uploadMyFile(fileName, "application/pdf", new ByteArrayInputStream(big), big.length));
    }

    /**
     * Called at the start of tests before they make print, scan or file calls. The session uses
     * the shared creds for both its content and its signing.
     */
    private void openSession() {
        Session session = new Session();
        session.setCredentials(creds);
        new SessionClient(root, creds).createSession(session);
    }

    /** Creates a scan and polls it, a new client per poll as ScanStatusService does. */
    private ScanJob scanUntilCompleted(String mimeType) throws Exception {
        ScanJob job = new ScanJob();
        job.setScanOptions(new ScanOptions());
        job.getScanOptions().setMimeType(mimeType);
        job.getScanOptions().setResolution("200 dpi");
        String jobId = new ScanClient(root, creds).createMyScanJob(job);
        // The loop polls at most ten times with no pause between polls. If none of them reports
        // completed, the status from the last read goes into the failure message.
        for (int poll = 0; poll < 10; poll++) {
            job = new ScanClient(root, creds).getMyScanJob(jobId);
            if ("completed".equals(job.getScanStatus())) return job;
        }
        throw new AssertionError("scan stayed " + job.getScanStatus());
    }

    /**
     * Works like Runnable but may throw checked exceptions, so the lambdas passed to assertCode
     * can call client methods directly.
     */
    private interface Call { void run() throws Exception; }

    /**
     * Passes only when call throws an HttpException with the given code. If nothing is thrown,
     * fail is reached. A different code fails assertEquals, and any other exception propagates out
     * of the test.
     */
    private static void assertCode(int code, Call call) throws Exception {
        try {
            call.run();
            fail("expected HTTP " + code);
        } catch (HttpException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
