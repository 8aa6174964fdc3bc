/*
 * Runs print and scan submissions on background tasks and tracks their results across activity
 * recreation. onAttach opens the database and DAOs, which both static submit methods write to, so
 * it must run before a task starts. A PrintTask or ScanTask shows a progress dialog, then calls
 * submitPrintRequest or submitScanRequest on a worker thread. Each submit method creates a job on
 * the device over HTTP, stores the request row, starts the matching status service, and turns HTTP
 * failures into app exceptions. The task's outcome becomes pendingRunnable, which
 * runPendingCallback delivers only while the fragment is resumed.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.content.ContentHandlerFactory;
import app.content.ContentObject;
import app.request.callbacks.RequestResultRunnable;
import app.pairing.util.AndroidUtils;
import app.pairing.util.PrintScanUtils;
import app.util.StringUtils;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.client.HttpException;
import com.fenrovex.cusa.meapmobile.android.client.OutputStreamProgress;
import com.fenrovex.cusa.meapmobile.android.client.file.FileClient;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintClient;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintJob;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintOptions;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanClient;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanJob;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanOptions;
import com.fenrovex.cusa.meapmobile.android.client.service.PrintStatusService;
import com.fenrovex.cusa.meapmobile.android.client.service.ScanStatusService;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.BadJobException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.DeviceInfoStaleException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.DeviceLockedException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.MeapMobileException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.PrintJobTooLargeException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.SessionExpiredException;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequestDao;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequestDao;

import java.io.File;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

/**
 * Fragment that controls the processing of new print and scan requests.
 */
public class RequestFragment extends Fragment {

    /**
     * Log tag used by every Log call in this class, including those in the inner tasks and static
     * methods.
     */
    public static final String TAG = "requestFragment";

    /**
     * Built in onAttach; submitPrintRequest inserts through it while holding the daoSession lock.
     */
    public PrintRequestDao printRequestDao;

    /**
     * Built in onAttach; submitScanRequest inserts through it while holding the daoSession lock.
     */
    public ScanRequestDao scanRequestDao;

    /**
     * Also the lock object for every insert and device update in the submit methods, so those
     * writes are serialized across threads.
     */
    public DaoSession daoSession;

    public DaoMaster daoMaster;

    public SQLiteDatabase database;

    /**
     * Replaced each time a show method runs; PrintTask.onProgressUpdate writes to whichever dialog
     * is current.
     */
    public ProgressDialog progressDialog;

    /**
     * Non-null while a print task is running: onPostExecute and onCancelled clear it, and onResume
     * and onDestroy read it as a running flag.
     */
    public PrintTask printTask;

    /**
     * Same role as printTask for scans; where both are set, onResume and onDestroy give this one
     * priority.
     */
    public ScanTask scanTask;

    public DaoMaster.DevOpenHelper openHelper;

    /**
     * Holds the result of the most recently finished task until it can be delivered; a second
     * finished task overwrites an undelivered one.
     */
    public Runnable pendingRunnable = null;

    /**
     * Completion contract with one method for success and one for failure carrying the causing
     * exception.
     */
    public interface Callback {
        void onFinished();

        void onError(Exception e);
    }

    /**
     * Because the instance is retained, onAttach runs again after each configuration change; the
     * null check keeps the existing database and DAOs instead of opening a second helper.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (openHelper == null) {
            openHelper = new DaoMaster.DevOpenHelper(this.getActivity(), "meap-mobile-db", null);
            database = openHelper.getWritableDatabase();
            daoMaster = new DaoMaster(database);
            daoSession = daoMaster.newSession();
            printRequestDao = daoSession.getPrintRequestDao();
            scanRequestDao = daoSession.getScanRequestDao();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps running tasks, the DAOs and pendingRunnable alive while the
        // activity is recreated, so the inner tasks still report to the same fragment object.
        setRetainInstance(true);
    }

    /**
     * Helper function called by print task as soon as it's started.
     */
    public static void showPrintDialog(RequestFragment fragment) {
        fragment.showPrintProgressDialog();
    }

    /**
     * Helper function called by scan task as soon as it's started.
     */
    public static void showScanDialog(RequestFragment fragment) {
        fragment.showScanProgressDialog();
    }

    /**
     * Delivers any pending task result and shows the progress dialog for a task that is still running.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Deliver a result that finished while the fragment could not handle it.
        runPendingCallback();
        // Show the progress dialog for any running task.
        if (this.scanTask != null) {
            showScanDialog(this);
        } else if (this.printTask != null) {
            showPrintDialog(this);
        }
    }

    /**
     * Deliver a pending task result, if the fragment is in a state to handle it.
     */
    public final void runPendingCallback() {
        // If either condition fails, the result stays in pendingRunnable until a later call, which
        // onResume() makes.
        if (!isDetached() && isResumed()) {
            if (this.pendingRunnable != null) {
                // The field is cleared right after the runnable is handed off, so a later onResume
                // does not deliver the same result twice.
                AndroidUtils.runOnMainThread(this.pendingRunnable);
                this.pendingRunnable = null;
            }
        }
    }

    /**
     * Cancels any running task and closes the database helper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // At most one task is cancelled; scanTask is checked first, just as onResume() checks it first
        // when choosing a dialog.
        if (this.scanTask != null || this.printTask != null) {
            if (this.scanTask != null) {
                // cancel(true) may interrupt the worker thread, and AsyncTask then calls
                // onCancelled instead of onPostExecute, so no pendingRunnable is built for a
                // cancelled task.
                this.scanTask.cancel(true);
            } else if (this.printTask != null) {
                this.printTask.cancel(true);
            }
        }
        // Nulled so the next onAttach() call reopens the database and rebuilds the DAOs.
        if (this.openHelper != null) {
            this.openHelper.close();
            this.openHelper = null;
        }

    }

    /**
     * Helper function to display progress dialog for print task.
     */
    public final void showPrintProgressDialog() {
        // Horizontal style gives the bar that PrintTask.onProgressUpdate fills with a 0 to 100
        // percentage.
        this.progressDialog = new ProgressDialog(this.getActivity());
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setTitle(getResources().getString(R.string.notification_printing));
        this.progressDialog.setMessage(
                getResources().getString(R.string.notification_print_submission)
        );
        this.progressDialog.show();
        this.progressDialog.setCanceledOnTouchOutside(false);
        // With both flags off, neither an outside touch nor the back key dismisses the dialog.
        this.progressDialog.setCancelable(false);
    }

    /**
     * Helper function to display progress dialog for a scan task.
     */
    public final void showScanProgressDialog() {
        // Uses the default spinner style, and ScanTask publishes no progress, so the dialog shows
        // no percentage.
        this.progressDialog = ProgressDialog.show(
                this.getActivity(),
                getResources().getString(R.string.notification_scanning),
                getResources().getString(R.string.notification_scan_submission)
        );
    }

    /**
     * Submits one scan request off the main thread; the Boolean result is true only when
     * submitScanRequest returns without throwing.
     */
    public class ScanTask extends AsyncTask<ScanRequest, Object, Boolean> {

        /**
         * Error raised while running doInBackground; it is passed on together with the result.
         */
        public Exception error;


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showScanDialog(RequestFragment.this);
        }

        @Override
        public Boolean doInBackground(ScanRequest... requests) {
            Boolean success = Boolean.FALSE;
            if (requests != null && requests.length >= 1) {
                try {
                    ScanRequest request = requests[0];
                    submitScanRequest(
                            RequestFragment.this,
                            RequestFragment.this.getActivity().getApplicationContext(),
                            request
                    );
                    success = Boolean.TRUE;
                } catch (Exception e) {
                    // Kept in a field because doInBackground can return only the Boolean;
                    // onPostExecute reads it to build the result.
                    this.error = e;
                    Log.e(RequestFragment.TAG, "Exception while processing scan request: ", e);
                }
            }
            return success;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // Cleared before the result is built so a later onResume() no longer reopens the scan
            // dialog.
            RequestFragment.this.scanTask = null;
            // Cache the success state and failure exception.
            // The result is delivered now if possible, otherwise on the next onResume() call.
            RequestFragment.this.pendingRunnable = new RequestResultRunnable(RequestFragment.this, success, this.error);
            RequestFragment.this.runPendingCallback();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            // A cancelled scan leaves pendingRunnable untouched, so no result for it reaches the
            // fragment.
            RequestFragment.this.scanTask = null;
        }


    }

    /**
     * Submits one print request and also acts as the upload listener. onDataTransferred forwards
     * byte counts through publishProgress, so onProgressUpdate updates the dialog on the main
     * thread.
     */
    public class PrintTask extends AsyncTask<PrintRequest, Long, Boolean> implements OutputStreamProgress.UploadProgressListener {

        /**
         * Error raised while running doInBackground; it is passed on together with the result.
         */
        public Exception error;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showPrintDialog(RequestFragment.this);
        }

        @Override
        public Boolean doInBackground(PrintRequest... requests) {
            Boolean success = Boolean.FALSE;
            if (requests != null && requests.length >= 1) {
                try {
                    PrintRequest request = requests[0];
                    // Passing itself as the only listener makes submitPrintRequest take the
                    // uploadMyFile overload that reports progress.
                    submitPrintRequest(
                            RequestFragment.this,
                            RequestFragment.this.getActivity().getApplicationContext(),
                            request,
                            new OutputStreamProgress.UploadProgressListener[]{this}
                    );
                    success = Boolean.TRUE;
                } catch (Exception e) {
                    this.error = e;
                    Log.e(RequestFragment.TAG, "Exception while processing print request: ", e);
                }
            }
            return success;
        }

        @Override
        public void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            RequestFragment.this.printTask = null;
            // Cache the success state and failure exception.
            // The result is delivered now if possible, otherwise on the next onResume() call.
            RequestFragment.this.pendingRunnable = new RequestResultRunnable(RequestFragment.this, success, this.error);
            RequestFragment.this.runPendingCallback();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            // As with ScanTask, cancelling skips onPostExecute, so no pendingRunnable is built.
            RequestFragment.this.printTask = null;
        }

        @Override
        public void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Updates the progress bar with the percentage of data uploaded.
            float amountFinished = ((float) values[0] / values[1]) * 100f;
            RequestFragment.this.progressDialog.setProgress((int) amountFinished);
        }

        @Override
        public void onDataTransferred(long complete, long total) {
            this.publishProgress(complete, total);
        }
    }

    /**
     * Builds the device clients from the request's credentials and loads the content. It then
     * creates the job and re-reads it, uploads the file, stores the request and starts
     * PrintStatusService. HTTP failures are mapped to app exceptions, and any temporary content
     * file is deleted on every exit from the upload stage.
     */
    public static void submitPrintRequest(
            RequestFragment fragment,
            Context context,
            PrintRequest request,
            OutputStreamProgress.UploadProgressListener[] listeners) throws Exception {

        // Runs before the auth token and session password are read from the request on the next
        // lines.
        PrintScanUtils.prepareSessionCredentials(request);

        CanonDevice canonDevice = request.getCanonDevice();
        SessionCredentials credentials = new SessionCredentials(request.getAuthToken(), request.getSessionPassword());

        FileClient fileClient = new FileClient(canonDevice.getRootUrl(), credentials);
        PrintClient printClient = new PrintClient(canonDevice.getRootUrl(), credentials);

        // Load the Android content.
        Uri uri = Uri.parse(request.getContentUri());
        // The content object supplies the mime type, file name, size and stream used by the
        // upload, plus the temp file that the finally block deletes.
        ContentObject contentObject = ContentHandlerFactory.create(fragment.getActivity(), uri);
        String mimeType = contentObject.mimeType;
        String filename = contentObject.fileName;

        // Step 1: Create the print job.
        PrintOptions printOptions = PrintScanUtils.toPrintOptions(request);

        PrintJob printJob = new PrintJob();
        printJob.setPrintOptions(printOptions);
        // The file name also becomes the request's display name once the upload succeeds.
        printJob.setJobName(filename);

        // Login with device if applicable.
        PrintScanUtils.sendSessionCredentials(canonDevice, credentials);

        String jobId;
        try {
            jobId = printClient.createMyPrintJob(printJob);
            // Re-reading the created job gives the file location that step 2 converts into the
            // upload target id.
            printJob = printClient.getMyPrintJob(jobId);
        } catch (HttpException e) {
            // Mapping for job creation: 422 and 401 mean stale device info. A 404 clears the
            // pairing only when the device requires a security code. Any other status, including a
            // 404 on a device without that requirement, is wrapped in MeapMobileException.
            if (e.errorCode == 422) {
                Log.e(TAG, "Got HTTP 422 when creating print job - device capabilities may be out of date.");
                throw new DeviceInfoStaleException();
            }
            // A 404 here means the job was disallowed due to an incorrect auth token/session id. If security is
            // required, clear the stored pairing.
            if (PrintScanUtils.requiresSecurityCode(canonDevice) && e.errorCode == 404) {
                Log.e(TAG, "Got 404 when creating print job - clearing device pairing.");
                // Marks security on and drops the token and password, then writes the device row
                // under the session lock, so the stored pairing is cleared before
                // SessionExpiredException is thrown.
                canonDevice.setSecurityEnabled(true);
                canonDevice.setAuthToken(null);
                canonDevice.setPassword(null);
                synchronized (fragment.daoSession) {
                    fragment.daoSession.update(canonDevice);
                }
                throw new SessionExpiredException();
            }
            if (e.errorCode == 401) {
                throw new DeviceInfoStaleException();
            }
            throw new MeapMobileException(e);
        } catch (ClientProtocolException e) {
            // Treated the same as a 415.
            throw new DeviceInfoStaleException();
        }

        // Step 2: Upload file to the server.
        Log.i(TAG, StringUtils.startBuilder("Uploading file to device ").append(request.getDeviceId())
                .append(" with mime type ").append(mimeType).toString());
        try {
            long startTime = System.currentTimeMillis();

            // listeners must be non-null because its length is read; an empty array selects the
            // upload call without progress reporting.
            if (listeners.length < 1) {
                fileClient.uploadMyFile(
                        com.fenrovex.cusa.meapmobile.android.util.StringUtils.convertURLToID(printJob.getFileLocation()),
                        mimeType,
                        contentObject.stream,
                        Long.valueOf(contentObject.size).intValue()
                );
            } else {
                fileClient.uploadMyFile(
                        com.fenrovex.cusa.meapmobile.android.util.StringUtils.convertURLToID(printJob.getFileLocation()),
                        mimeType,
                        contentObject.stream,
                        Long.valueOf(contentObject.size).intValue(),
                        listeners
                );
            }

            long endTime = System.currentTimeMillis();
            Log.i(TAG, "Finished uploading " + contentObject.size + " bytes of data in " + (endTime - startTime) + " ms");

            request.setJobId(String.valueOf(jobId));
            request.setDisplayName(filename);
            // Status "created" and one shared timestamp for created and updated are set before the
            // row is inserted.
            request.setStatus("created");
            Date now = new Date();
            request.setUpdated(now);
            request.setCreated(now);

            synchronized (fragment.daoSession) {
                // The insert happens before validation, so a request that fails validation is
                // already stored when BadJobException is thrown.
                fragment.printRequestDao.insert(request);
            }

            if (!PrintScanUtils.isPrintRequestReady(request)) {
                Log.e(TAG, "Print job " + request.getId() + " failed validation!");
                throw new BadJobException();
            }

            // The status service is started only after the request is stored and has passed
            // validation.
            Intent intent = new Intent(context, PrintStatusService.class);
            context.startService(intent);
        } catch (HttpException e) {
            // Upload mapping: 413 means the file was rejected as too large, 415 means the device
            // info is stale, and any other HTTP status is wrapped.
            if (e.errorCode == 413) {
                Log.e(TAG, "Server rejected file - it may be out of space.");
                throw new PrintJobTooLargeException();
            }
            if (e.errorCode == 415) {
                // The device doesn't recognize the mime type; its info may need refreshing.
                Log.e(TAG, "Server does not support content. Its info may need updating.");
                throw new DeviceInfoStaleException();
            }
            throw new MeapMobileException(e);
        } catch (BadJobException e) {
            throw e;
        } catch (Exception e) {
            // Catches failures from the upload, the insert, validation helpers and startService
            // alike.
            Log.e(TAG, "Unrecoverable error uploading file or updating job: ", e);
            throw new MeapMobileException(e);
        } finally {
            // Remove any temporary files created to store the Android content.
            File tempFile = contentObject.tempFile;
            if (tempFile != null && tempFile.exists()) {
                Log.d(TAG, StringUtils.startBuilder("Deleting temp file ").append(contentObject.tempFile.getAbsolutePath()).toString());
                contentObject.tempFile.delete();
            }
        }

    }

    /**
     * Follows the same order as submitPrintRequest without an upload step. It creates the scan
     * job, stores the request with status "scanning", validates it and starts ScanStatusService,
     * mapping HTTP failures to app exceptions.
     */
    public static void submitScanRequest(
            RequestFragment fragment,
            Context context,
            ScanRequest request) throws Exception {

        PrintScanUtils.prepareSessionCredentials(request);

        CanonDevice canonDevice = request.getCanonDevice();
        SessionCredentials credentials = new SessionCredentials(request.getAuthToken(), request.getSessionPassword());

        // Create a new scan job.
        ScanClient scanClient = new ScanClient(canonDevice.getRootUrl(), credentials);

        // Set the server url before converting the scan request to scan options.
        request.setServerUrl(canonDevice.getRootUrl());

        // Login with device if applicable.
        PrintScanUtils.sendSessionCredentials(canonDevice, credentials);

        try {
            // Building the options inside the try means any of its failures other than the HTTP
            // exceptions handled below are wrapped in MeapMobileException.
            ScanOptions scanOptions = PrintScanUtils.toScanOptions(request);
            ScanJob scanJob = new ScanJob();
            scanJob.setScanOptions(scanOptions);

            String jobId = scanClient.createMyScanJob(scanJob);
            Date now = new Date();
            request.setCreated(now);
            request.setJobId(String.valueOf(jobId));
            // Unlike a print request, a scan request is stored as "scanning" right after the job
            // is created.
            request.setStatus("scanning");
            request.setUpdated(now);

            synchronized (fragment.daoSession) {
                fragment.scanRequestDao.insert(request);
            }

            if (!PrintScanUtils.isScanRequestReady(request)) {
                Log.e(TAG, "Scan job " + request.getId() + " failed validation!");
                throw new BadJobException();
            }

            Intent intent = new Intent(context, ScanStatusService.class);
            context.startService(intent);
        } catch (HttpException e) {
            // Scan mapping differs from print: a 404 clears the pairing whether or not the device
            // requires a security code, and a 401 raises DeviceLockedException rather than stale
            // device info.
            if (e.errorCode == 422) {
                Log.e(TAG, "Got HTTP 422 when creating scan job - device capabilities may be out of date.");
                throw new DeviceInfoStaleException();
            } else if (e.errorCode == 404) {
                Log.e(TAG, "Got 404 when creating scan job - clearing device pairing.");
                request.getCanonDevice().setSecurityEnabled(true);
                request.getCanonDevice().setAuthToken(null);
                request.getCanonDevice().setPassword(null);
                synchronized (fragment.daoSession) {
                    fragment.daoSession.update(request.getCanonDevice());
                }
                throw new SessionExpiredException();
            } else if (e.errorCode == 401) {
                Log.e(TAG, "Got 401 unauthorized - device may be locked.");
                throw new DeviceLockedException();
            }
            throw new MeapMobileException(e);
        } catch (ClientProtocolException e) {
            // Treated the same as a 415.
            throw new DeviceInfoStaleException();
        } catch (BadJobException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Unrecoverable error creating scan job: ", e);
            throw new MeapMobileException(e);
        }

    }

}
