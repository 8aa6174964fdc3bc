/*
 * Submits a stored print request to its device, or cancels one, on the worker thread of an intent
 * queue. onHandleIntent loads the PrintRequest row named by the ID extra and builds file and print
 * clients from the row's device root URL and stored credentials. A submission creates a device
 * job, uploads the content to that job's file location and saves the job ID with status "created".
 * A cancel deletes the device job and marks the row "canceled". Once the try block is reached, the
 * finally starts PrintStatusService to poll job status and leaves the foreground, and onDestroy
 * closes the helper.
 */
package com.fenrovex.cusa.meapmobile.android.client.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import app.content.ContentHandlerFactory;
import app.content.ContentObject;
import app.pairing.util.AndroidUtils;
import app.pairing.util.PrintScanUtils;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.PrintJobListActivity;
import com.fenrovex.cusa.meapmobile.android.client.file.FileClient;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintClient;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintJob;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintOptions;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequestDao;
import com.fenrovex.cusa.meapmobile.android.util.NotificationUtils;
import com.fenrovex.cusa.meapmobile.android.util.StringUtils;

import java.util.Date;

/**
 * This is an {@link IntentService} for submitting and canceling print jobs
 * asynchronously.
 */
public class PrintService extends IntentService {
    private static final String TAG = "PrintService";

    /**
     * daoMaster and printRequestDao are rebuilt for every intent, while dbHelper is created only
     * on the first one and kept until onDestroy.
     */
    public DaoMaster.DevOpenHelper dbHelper;
    public DaoMaster daoMaster;
    public PrintRequestDao printRequestDao;
    /**
     * Set per intent and read again in the catch block, where it decides whether a failure is
     * recorded on the row.
     */
    public boolean cancelRequested;

    public PrintService() {
        super("PrintService");
    }

    /**
     * Uses id 2, so it does not replace the foreground notification posted with id 1; tapping it
     * brings an existing PrintJobListActivity to the top instead of stacking a new one.
     */
    public final void showPrintFailedNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(
                this);
        Intent notifyIntent = new Intent(this, PrintJobListActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = AndroidUtils.buildNotification(this,
                android.R.drawable.stat_notify_error,
                getResources().getString(R.string.notification_submission_title),
                getResources().getString(R.string.notification_print_failed), notifyIntent, 0);
        notificationManager.notify(2, notification);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // One helper for all intents of this instance; onDestroy closes it.
        if (dbHelper == null) dbHelper = new DaoMaster.DevOpenHelper(this, "meap-mobile-db", null);
        // Writable because every path below updates the request row.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        printRequestDao = daoMaster.newSession().getPrintRequestDao();

        // A missing extra means a submission.
        cancelRequested = intent.getBooleanExtra("PRINT_REQUEST_CANCEL_EXTRA", false);

        String notificationMsg = "";
        if (cancelRequested) {
            notificationMsg = getResources().getString(R.string.notification_print_cancellation);
        } else {
            notificationMsg = getResources().getString(R.string.notification_print_submission);
        }

        Intent notifyIntent = new Intent(this, PrintJobListActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = AndroidUtils.buildNotification(this,
                R.drawable.notification_printing, getResources().getString(R.string.notification_printing),
                notificationMsg, notifyIntent, 0);
        // Entered before any network work; the text chosen above tells the user whether a
        // submission or a cancel is running.
        startForeground(1, notification);

        // getLongExtra yields 0 when the extra is absent, so a missing ID is caught by the check
        // below.
        Long requestId = intent.getLongExtra(
                "PRINT_REQUEST_ID_EXTRA", 0L);

        // Row IDs start at 1, so 0 (no extra) or a negative value can't name a row.
        if (requestId < 1L) {
            Log.e(TAG, "Invalid print request ID " + requestId
                    + " received from intent; exiting...");
            return;
        }

        final PrintRequest request = printRequestDao.load(requestId);
        // A row deleted since the intent was sent has nothing left to cancel or submit.
        if (request == null) return;
        // Credentials come from the row itself; after a submission they are written back to it
        // unchanged.
        SessionCredentials credentials = new SessionCredentials();
        String rootUrl = request.getCanonDevice().getRootUrl();
        credentials.setAuthToken(request.getAuthToken());
        credentials.setSessionPassword(request.getSessionPassword());

        FileClient fileClient = new FileClient(rootUrl, credentials);
        PrintClient printClient = new PrintClient(rootUrl,
                credentials);

        try {
            if (cancelRequested) {

                // With no job ID stored, there is no device job to delete. The row gets the
                // literal job ID shown and a new timestamp, and no toast or broadcast follows.
                if (request.getJobId() == null) {
                    request.setJobId("garbage");
                    request.setUpdated(new Date());
                    printRequestDao.update(request);
                } else {
                    // If this throws, the catch only logs, because cancelRequested is true, and
                    // the row keeps its old status.
                    printClient.deleteMyPrintJob(request.getJobId());

                    request.setStatus("canceled");
                    printRequestDao.update(request);

                    NotificationUtils.notifyCanceled(this, request);

                    // Toasts must be shown from the main thread; the message fills the string's
                    // format argument with the request's display name.
                    AndroidUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                              Toast.makeText(PrintService.this, String.format(getString(R.string.toast_job_canceled), request.getDisplayName()), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // A second save that stamps the time after the status change.
                    request.setUpdated(new Date());
                    printRequestDao.update(request);
                    try {
                        // Wait briefly before announcing the status update.
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                    }
                    // Carries the row ID so that listeners can refresh just that entry.
                    Intent updateUIIntent = new Intent();
                    updateUIIntent
                            .setAction("com.fenrovex.cusa.meapmobile.android.PRINT_JOB_STATUS_UPDATED");
                    updateUIIntent.putExtra("PRINT_JOB_STATUS_UPDATED_ID_EXTRA", request.getId());
                    sendBroadcast(updateUIIntent);
                }

            } else {
                // Mime type, file name, stream and size are all read from the content behind the
                // row's stored URI.
                ContentObject content = ContentHandlerFactory.create(this,
                        Uri.parse(request.getContentUri()));
                String mimeType = content.mimeType;
                String fileName = content.fileName;

                PrintOptions printOptions = PrintScanUtils.toPrintOptions(request);

                PrintJob inputJob = new PrintJob();
                inputJob.setPrintOptions(printOptions);
                inputJob.setJobName(fileName);

                // The created job is fetched again because its file location, turned into an ID,
                // is where the upload must go.
                String jobId = printClient.createMyPrintJob(inputJob);
                PrintJob printJob = printClient.getMyPrintJob(jobId);

                Log.i(TAG, "Uploading to device " + request.getDeviceId());

                long start = System.currentTimeMillis();
                fileClient.uploadMyFile(
                        StringUtils.convertURLToID(printJob
                                .getFileLocation()),
                        mimeType, content.stream,
                        (int) content.size);
                long end = System.currentTimeMillis();
                Log.i(TAG, "Finished uploading " + content.size
                        + " bytes of data in " + (end - start) + " ms");

                // Saved only after the upload returns. If the create, fetch or upload throws, no
                // job ID is stored and the catch marks the row "failed_to_create".
                request.setJobId(String.valueOf(jobId));
                request.setAuthToken(credentials.getAuthToken());
                request.setSessionPassword(credentials.getSessionPassword());
                request.setDisplayName(fileName);
                request.setStatus("created");
                request.setUpdated(new Date());

                printRequestDao.update(request);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error creating print job: ", e);
            // Only submissions are recorded as failed; a failed cancel is just logged.
            if (!cancelRequested) {

                request.setStatus("failed_to_create");
                request.setUpdated(new Date());
                printRequestDao.update(request);

                Intent updateUIIntent = new Intent();
                updateUIIntent.setAction("com.fenrovex.cusa.meapmobile.android.PRINT_JOB_STATUS_UPDATED");
                updateUIIntent.putExtra("PRINT_JOB_STATUS_UPDATED_ID_EXTRA", request.getId());
                sendBroadcast(updateUIIntent);

                showPrintFailedNotification();
            }
        } finally {
            // Runs after every handled intent, success or failure, so that polling picks up the
            // new or changed job.
            startService(new Intent(this, PrintStatusService.class));
            stopForeground(true);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null if no intent was ever handled.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

}
