/*
 * Submits a new scan job to a device, or deletes an existing one, for the ScanRequest row named by
 * each intent, running in the foreground while it does so. Each intent loads its row, builds a
 * ScanClient from the row's device root URL and stored credentials, and then either creates a job
 * from the row's scan options and saves the returned job id with status "scanning", or deletes the
 * job the row already holds. A failed submission marks the row "failed_to_create", broadcasts the
 * change and posts an error notification. Once a row has been found, the finally step starts
 * ScanStatusService and leaves the foreground. The database helper is shared by every intent
 * handled by this instance and closed in onDestroy.
 */
package com.fenrovex.cusa.meapmobile.android.client.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.pairing.util.AndroidUtils;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.ScanListActivity;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanClient;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanJob;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanOptions;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequestDao;

import java.util.Date;

/**
 * Submits a scan job (or cancels one) and then starts ScanStatusService, which polls for the job status.
 */
public class ScanService extends IntentService {

    /**
     * Stays null until the first intent arrives, and onDestroy checks for that null.
     */
    public DaoMaster.DevOpenHelper dbHelper;
    public DaoMaster daoMaster;
    public ScanRequestDao scanRequestDao;
    
    /**
     * Set again by each intent, and it picks three things: the notification text, whether a job is
     * deleted or created, and whether a failure is written back to the row.
     */
    public boolean cancelRequested;
    /**
     * Rebuilt for each intent from the loaded row, so it talks to that row's device with that
     * row's session.
     */
    public ScanClient scanClient;

    public ScanService() {
        super("ScanService");
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        // One helper for all intents of this instance; onDestroy closes it.
        if (dbHelper == null) dbHelper = new DaoMaster.DevOpenHelper(this, "meap-mobile-db", null);
        // The helper is shared, but a new DaoMaster and DAO session are built for every intent;
        // the database is writable because the submit path updates the row.
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        this.daoMaster = new DaoMaster(database);
        DaoSession session = this.daoMaster.newSession();
        this.scanRequestDao = session.getScanRequestDao();

        // If the extra is absent the value is false, so the intent is treated as a submission.
        this.cancelRequested = intent.getBooleanExtra("SCAN_REQUEST_CANCEL_EXTRA", false);
        
        // set foreground service notification
        String notificationText = this.cancelRequested ? getResources().getString(R.string.notification_scan_cancellation) : getResources().getString(R.string.notification_scan_submission);
        // With SINGLE_TOP and CLEAR_TOP, a tap brings back an existing ScanListActivity and clears
        // the activities above it, instead of stacking a second copy.
        Intent tapIntent = new Intent(this, ScanListActivity.class);
        tapIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 2131230917: notification icon drawable
        Notification notification = AndroidUtils.buildNotification(this, 2131230917, getResources().getString(R.string.notification_submission_title), notificationText, tapIntent, 0);
        // Foreground id 3 differs from the error notification's id 4, so stopForeground(true)
        // later removes only this progress notification.
        startForeground(3, notification);

        
        // If the extra is absent the id defaults to 0 and is boxed to a Long for the DAO lookup.
        Long requestId = intent.getLongExtra("SCAN_REQUEST_ID_EXTRA", 0);
        
        ScanRequest request = this.scanRequestDao.load(requestId);
        // A missing row has nothing left to cancel or submit.
        if (request == null) return;
        // The client authenticates with the token and session password saved on the row when the
        // request was made.
        String rootUrl = request.getCanonDevice().getRootUrl();
        SessionCredentials credentials = new SessionCredentials();
        credentials.setAuthToken(request.getAuthToken());
        credentials.setSessionPassword(request.getSessionPassword());

        scanClient = new ScanClient(rootUrl, credentials);

        try {
            if (this.cancelRequested) {
                // Deletion uses the job id saved by an earlier submission and leaves the row
                // unchanged.
                scanClient.deleteMyScanJob(request.getJobId());
            } else {
                String jobId;
                
                ScanJob newJob = new ScanJob();
                ScanOptions options = new ScanOptions();
                options.setMimeType(request.getMimeType());
                options.setPageSize(request.getPageSize());
                options.setResolution(request.getResolution());
                options.setColorMode(request.getColorMode());
                options.setPlex(request.getPlex());
                newJob.setScanOptions(options);
                
                // ScanStatusService later reads this job id back through getJobId to poll the
                // device.
                jobId = String.valueOf(scanClient.createMyScanJob(newJob));
                request.setJobId(jobId);
                request.setStatus("scanning");
                request.setUpdated(new Date());
                this.scanRequestDao.update(request);
            }
        } catch (Exception e) {
            Log.e("ScanService", "Failed to create scan: ", e);
            // A failed cancel only gets logged: the row, the broadcast and the notifications stay
            // as they are, though the finally step still runs.
            if (this.cancelRequested) return;
            request.setStatus("failed_to_create");
            request.setUpdated(new Date());
            this.scanRequestDao.update(request);
            
            // broadcast status
            Intent localIntent = new Intent();
            localIntent.setAction("com.fenrovex.cusa.meapmobile.android.SCAN_JOB_STATUS_UPDATED");
            // The broadcast carries only the row id of the request whose status changed.
            localIntent.putExtra("SCAN_JOB_STATUS_UPDATED_ID_EXTRA", request.getId());
            sendBroadcast(localIntent);

            // show error notification
            this.showFailureNotification(e);
        } finally {
            // start the status service (this will only start if not already
            // running)
            Intent statusServiceIntent = new Intent(this, ScanStatusService.class);
            // The status poller is started after a successful submission, a failed one and a
            // cancel alike.
            startService(statusServiceIntent);
            stopForeground(true);
        }
    }
    
    /**
     * Posts a separate error notification whose text is the failure string, a space and the
     * exception message; a null message is appended as the text "null".
     */
    public final void showFailureNotification(Exception e) {
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent tapIntent = new Intent(this, ScanListActivity.class);
        tapIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification notification = AndroidUtils.buildNotification(this, android.R.drawable.stat_notify_error, getResources().getString(R.string.notification_submission_title), getResources().getString(R.string.notification_scan_failed) + " " + e.getMessage(), tapIntent, 0);
        // Reusing id 4 makes a new failure replace any earlier failure notification rather than
        // adding another.
        notificationManager.notify(4, notification);        
    }

    /**
     * This closes the helper that the intents of this instance share.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a service destroyed before any intent created the helper.
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
    }
}
