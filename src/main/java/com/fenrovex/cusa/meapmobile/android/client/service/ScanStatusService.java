/*
 * Polls devices for the status of scan requests and writes each change back to the database. In
 * each pass it queries rows that are scanning or recoverable, not timed out and holding a job id.
 * It then refreshes the scan notification, asks each row's device for its job status and saves and
 * broadcasts every row whose status changed or whose poll failed. A completed job with a file
 * location starts MultiDownloadService for that row. Passes repeat every 5 seconds inside a single
 * intent, and the method returns only when the query finds no rows, so intents that arrive in the
 * meantime wait in the IntentService queue.
 */
package com.fenrovex.cusa.meapmobile.android.client.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import app.pairing.util.PrintScanUtils;

import com.fenrovex.cusa.meapmobile.android.client.scan.ScanClient;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanJob;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.Condition;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequestDao;
import com.fenrovex.cusa.meapmobile.android.util.NotificationUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * Every 5 seconds, loops through scan requests that are in scanning
 * or recoverable states and polls for status.
 */
public class ScanStatusService extends IntentService {

    /**
     * The helper and DAOs are built by the first intent, reused by later intents of the same
     * instance, and the helper is closed in onDestroy.
     */
    public DaoMaster.DevOpenHelper dbHelper;
    public SQLiteDatabase database;
    public DaoMaster daoMaster;
    public DaoSession daoSession;
    public ScanRequestDao scanRequestDao;
    
    public ScanStatusService() {
        super("ScanStatusService");
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        if (this.dbHelper == null) {
            this.dbHelper = new DaoMaster.DevOpenHelper(this, "meap-mobile-db", null);
            // The DAO built on this database is also the one that saves status updates inside the
            // loop.
            this.database = this.dbHelper.getReadableDatabase();
            this.daoMaster = new DaoMaster(this.database);
            this.daoSession = this.daoMaster.newSession();
            this.scanRequestDao = this.daoSession.getScanRequestDao();
        }
        
        // Each pass runs the query again, so rows whose status no longer matches the conditions
        // drop out; an empty result is the only way out of this loop.
        for (;;) {
            QueryBuilder<ScanRequest> qb = this.scanRequestDao.queryBuilder();
            // All three conditions must hold: the status is one of the two states, the job is not
            // timed out, and the row has a job id.
            qb.where(qb.or(Condition.SCAN_SCANNING, Condition.SCAN_RECOVERABLE),
                    Condition.jobIsNotTimedOut(this, ScanRequest.class),
                    Condition.SCAN_HAS_JOB_ID);
            List<ScanRequest> jobs = qb.list();

            if (jobs.size() == 0) {
                Log.e("ScanStatusService", "No jobs to monitor...");
                return;
            }
            // Refreshes the notification from the whole list before any row is polled.
            NotificationUtils.notifyScan(this, jobs);

            // OK. We have the list of jobs. Hit the REST API for the status of
            // each job:

            boolean shouldStartDownloadService = false;
            // The flag and the location carry the state of a completed row from the polling step
            // to the download start further down; the flag is reset after each start.
            String downloadLocation = null;

            for (ScanRequest req : jobs) {
                SessionCredentials creds = new SessionCredentials();
                try {
                    // A row that fails this check throws, so the catch below marks it "canceled".
                    if (PrintScanUtils.isScanRequestReady(req)) {
                        creds.setAuthToken(req.getAuthToken());
                        creds.setSessionPassword(req.getSessionPassword());
                        String rootUrl = req.getCanonDevice().getRootUrl();
                        
                        ScanClient scanClient = new ScanClient(rootUrl, creds);
                        String jobId = req.getJobId();
                        
                        ScanJob job = scanClient.getMyScanJob(jobId);
                        Log.i("ScanStatusService",
                                "Polled for status of request " + req.getId());
                        String scanServerStatus = job.getScanStatus();
                        Log.i("ScanStatusService", "Status =  " + scanServerStatus);
                        // For example, a row saved as "scanning" that the server still reports as
                        // "scanning" is skipped, with no broadcast, no save and no new updated
                        // time.
                        if (scanServerStatus.equals(req.getStatus())) {
                            // status unchanged: nothing to broadcast or save
                            continue;
                        }
                        // The row is an element of the jobs list, so the notification call that
                        // follows already shows the new status.
                        req.setStatus(job.getScanStatus());
                        NotificationUtils.notifyScan(this, jobs);
                        if (scanServerStatus.equals("completed")) {
                            downloadLocation = job.getFileLocation();
                            // A completed job needs a non-empty location; a null or empty one
                            // throws, and the row becomes "canceled" instead of starting a
                            // download.
                            if (downloadLocation != null && downloadLocation.length() >= 1) {
                                // Only start the download service if we have
                                // a valid download location
                                shouldStartDownloadService = true;
                                // The download id is set to the row's own id.
                                req.setDownloadId(req.getId());
                                req.setStatus("completed");
                                req.setNumberOfPages(job.getNumberOfPages());
                            } else {
                                throw new IllegalArgumentException("Scan completed for job " + job.getJobID() + ", but got invalid scan location.");
                            }
                        }
                    } else {
                        throw new Exception("Bad job parameters.");
                    }
                } catch (Exception e) {
                    // Any failure while polling this row, whether from the network, bad parameters
                    // or a missing location, ends with the row marked "canceled"; it is still
                    // broadcast and saved below.
                    Log.e("ScanStatusService", "Error processing scan: ", e);
                    req.setStatus("canceled");
                }
                // broadcast status
                Intent localIntent = new Intent();
                // The code reaches this point only for rows whose status changed or whose poll
                // failed.
                localIntent.setAction("com.fenrovex.cusa.meapmobile.android.SCAN_JOB_STATUS_UPDATED");
                localIntent.putExtra("SCAN_JOB_STATUS_UPDATED_ID_EXTRA", req.getId());
                sendBroadcast(localIntent);
                req.setUpdated(new Date());
                this.scanRequestDao.update(req);
                
                if (shouldStartDownloadService) {
                    Intent downloadIntent = new Intent(this, MultiDownloadService.class);
                    // The download service gets the row id, the row's credentials copied into
                    // creds, and the file location as the intent data URI.
                    downloadIntent.putExtra("SCAN_REQUEST_ID_EXTRA", req.getId());
                    downloadIntent.putExtra("extra_auth_token", creds.getAuthToken());
                    downloadIntent.putExtra("extra_session_password", creds.getSessionPassword());                    
                    downloadIntent.setData(Uri.parse(downloadLocation));
                    startService(downloadIntent);
                    shouldStartDownloadService = false;
                }
            }
            try {
                // An interrupt only shortens this 5000 ms wait, and polling goes on.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // keep polling
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
    }

}
