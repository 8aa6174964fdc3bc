/*
 * Starts, tracks and cancels background downloads of scan files for scan requests stored in the
 * local database, with one pool thread per request. onStartCommand either cancels a running task
 * through its Future, or looks up the ScanRequest, submits a DownloadTask and keeps the service in
 * the foreground with a progress notification. Each task picks a free local file name, streams the
 * remote file into it, extracts a TAR of JPEG pages or media-scans JPEGs when needed, then writes
 * the final status to the database, broadcasts it and calls notifyRequestFinished. The downloads
 * map is shared by the main thread and the workers, and it drives both the progress text and the
 * moment the service stops itself.
 */
package com.fenrovex.cusa.meapmobile.android.client.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import app.util.StringUtils;
import app.pairing.util.AndroidUtils;
import app.pairing.util.PrintScanUtils;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.ScanListActivity;
import com.fenrovex.cusa.meapmobile.android.client.MIMETypes;
import com.fenrovex.cusa.meapmobile.android.client.file.FileClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequestDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MultiDownloadService extends Service {

    /**
     * Futures of running DownloadTasks, keyed by scan request ID. Its size sets the progress
     * notification and its emptiness decides when the service stops. Entries are removed both by a
     * cancel intent and by notifyRequestFinished, so a removal that finds nothing does no harm.
     */
    public Map<Long, Future<Integer>> downloads;
    public ExecutorService executor;
    /**
     * Supplies the result notification IDs, drawn fresh for each finished request so one result
     * usually does not replace another.
     */
    public Random random;

    public NotificationManager notificationManager;

    public ScanRequestDao scanRequestDao;
    public DaoMaster daoMaster;
    public DaoSession daoSession;
    public SQLiteOpenHelper dbHelper;
    public SQLiteDatabase database;

    /**
     * Returning null means clients cannot bind, so work only arrives as start intents through
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.downloads = new HashMap<Long, Future<Integer>>();
        // A cached pool adds a thread whenever all existing ones are busy, so downloads run in
        // parallel with no fixed limit.
        this.executor = Executors.newCachedThreadPool();
        this.notificationManager = (NotificationManager) super.getSystemService(Context.NOTIFICATION_SERVICE);

        this.random = new Random();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Three intent shapes are handled. The first is a cancel naming a scan request ID. The
        // second is a download carrying the ID, both credential extras and a data URI for the
        // remote file. Anything else is logged and returned from without stopping the service.
        if (intent.hasExtra("cancel_download_extra") && intent.hasExtra("SCAN_REQUEST_ID_EXTRA")) {
            Long requestId = intent.getLongExtra("SCAN_REQUEST_ID_EXTRA", 0L);
            // Removing the entry here means the worker's later notifyRequestFinished finds nothing
            // to remove, but it still sees the reduced count.
            Future<Integer> downloadResult = this.downloads.remove(requestId);

            if (downloadResult != null) {
                Log.i("DownloadService", "Canceling download for request " + requestId);
                // Passing true interrupts the worker thread. If the interrupted transfer throws
                // InterruptedIOException, DownloadTask records state 4 and reports the request as
                // canceled.
                downloadResult.cancel(true);
                // The canceled worker still reports its status, and stops the service once no
                // download is left.
                return START_REDELIVER_INTENT;
            } else {
                Log.e(
                        "DownloadService",
                        "Attempted to cancel download task for " + requestId + ", but found nothing..."
                );
            }
        } else if (intent.hasExtra("SCAN_REQUEST_ID_EXTRA") &&
                intent.hasExtra("extra_auth_token") &&
                intent.hasExtra("extra_session_password") &&
                intent.getData() != null) {
            // The zero default is not used, because hasExtra was checked above.
            Long requestId = intent.getLongExtra(
                    "SCAN_REQUEST_ID_EXTRA",
                    0L
            );
            Log.i("DownloadService", StringUtils.startBuilder("Attempting to download file ")
                    .append(intent.getData())
                    .append(" for request")
                    .append(requestId).toString());

            // Retrieve session credentials.
            String authToken = intent.getStringExtra("extra_auth_token");
            String sessionPassword = intent.getStringExtra("extra_session_password");
            // The credentials are only handed to the task, which passes them to the FileClient it
            // creates.
            SessionCredentials credentials = new SessionCredentials(authToken, sessionPassword);

            // Retrieve the scan request we'll be downloading the file for.
            this.initDao();
            // The call above opens the DAO lazily, and every later lookup relies on it, including
            // the one in buildProgressNotification.
            QueryBuilder<ScanRequest> queryBuilder = this.scanRequestDao.queryBuilder();
            queryBuilder.where(
                    ScanRequestDao.Properties.Id.isNotNull(),
                    ScanRequestDao.Properties.Id.eq(requestId)
            );
            // unique yields null when no row has this ID, which is handled just below.
            ScanRequest request = queryBuilder.unique();
            if (request == null) {
                Log.e("DownloadService", "ScanRequest with ID " + requestId + " does not exist!");
                // stopSelf with a start ID stops the service only if no later start request has
                // arrived since this one.
                this.stopSelf(startId);
                return START_REDELIVER_INTENT;
            }

            // A second start for a request already in progress is ignored and falls through to
            // the stop check below.
            if (!this.downloads.containsKey(requestId)) {
                // Download file asynchronously.
                DownloadTask task = new DownloadTask(request, credentials, intent.getData(), startId);
                // The cached pool runs every request on its own thread at once. The Future is kept
                // so a later cancel intent can interrupt it. A task that finishes at once waits in
                // notifyRequestFinished until its entry is in the map and its progress is shown.
                synchronized (this) {
                    Future<Integer> result = this.executor.submit(task);
                    this.downloads.put(requestId, result);

                    Notification notification = this.buildProgressNotification();
                    // Each new download posts the foreground notification again under the same ID
                    // 88, so the one ongoing notification is updated rather than duplicated.
                    this.startForeground(88, notification);
                }

                return START_REDELIVER_INTENT;
            } else {
                Log.e("MultiDownloadService", "Request " + requestId + " is already being downloaded, ignoring...");
            }
        } else {
            Log.e(
                    "DownloadService",
                    "Intent with incomplete information received: " + intent
            );
            return START_REDELIVER_INTENT;
        }

        // A download still running stops the service itself when it finishes.
        if (this.downloads.isEmpty()) {
            // Reached after a cancel that found no task, or after a duplicate start.
            // stopSelf(startId) takes effect only if this is the latest start.
            this.stopSelf(startId);
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Runs on a worker thread, called through reportStatus. It is synchronized on the service, the
     * same monitor as the submit block in onStartCommand, so map changes and notification rebuilds
     * from several workers do not interleave.
     */
    public final synchronized void notifyRequestFinished(ScanRequest request) {
        this.downloads.remove(request.getId());

        // Create a notification for it and update the notification set.
        if (this.downloads.size() < 1) {
            this.stopForeground(true);
            this.stopSelf();
        } else {
            Notification progressNotification = this.buildProgressNotification();
            this.startForeground(88, progressNotification);
        }

        Notification resultNotification = this.buildResultNotification(request);
        // nextInt(100) gives 0 to 99, so result IDs fall between 88 and 187.
        int notificationId = this.random.nextInt(100) + 88;
        this.notificationManager.notify(notificationId, resultNotification);
    }

    /**
     * Reads the downloads map, and both callers hold the service lock while it does. It also
     * relies on scanRequestDao having been opened by initDao in onStartCommand.
     */
    public final Notification buildProgressNotification() {
        String title = this.getResources().getString(R.string.notification_scan_downloading);
        title = this.getResources().getString(R.string.app_name);
        String messageFormat = this.getResources().getString(R.string.downloading) + " %d " + this.getResources().getString(R.string.files);
        String message;

        // If there's only one file being downloaded, extract its name.
        if (this.downloads.size() < 2) {
            // With a single entry, its key is the only running request, and that request's display
            // name becomes the title.
            Long requestId = (Long) this.downloads.keySet().toArray()[0];
            QueryBuilder<ScanRequest> queryBuilder = this.scanRequestDao.queryBuilder();
            queryBuilder.where(
                    ScanRequestDao.Properties.Id.isNotNull(),
                    ScanRequestDao.Properties.Id.eq(requestId)
            );
            ScanRequest request = queryBuilder.unique();

            title = request.getDisplayName();
            message = this.getResources().getString(R.string.notification_scan_downloading);
        } else {
            // Example: three running downloads give the downloading string, then " 3 ", then the
            // files string.
            message = String.format(
                    messageFormat,
                    this.downloads.size()
            );
        }

        // Build the notification.
        Notification notification = AndroidUtils.buildNotification(
                this,
                R.drawable.notification_downloading,
                title,
                message,
                new Intent(this, ScanListActivity.class),
                0
        );

        // Set number of files being downloaded.
        notification.number = this.downloads.size();

        return notification;
    }

    public Notification buildResultNotification(ScanRequest request) {
        String title;
        String message;
        Intent intent;
        int icon;

        // The status string written by DownloadTask picks the variant: download_completed,
        // canceled, or any other value, such as failed_to_download, which is shown as a failure.
        // Every variant is titled with the request's display name.
        if (request.getStatus().equals("download_completed")) {
            title = this.getResources().getString(R.string.notification_scan_downloaded);
            title = request.getDisplayName();
            message = this.getResources().getString(R.string.notification_scan_downloaded_view);
            icon = R.drawable.notification_downloaded;

            // When AndroidUtils.isQnx is true the notification opens the scan list. Otherwise it
            // opens a view intent for the saved URI, which for a JPEG may be the URI the media
            // scanner returned.
            if (AndroidUtils.isQnx()) {
                intent = new Intent(this, ScanListActivity.class);
            } else {
                intent = AndroidUtils.createViewIntent(
                        Uri.parse(request.getSavedUri()),
                        this
                );
            }
        } else if (request.getStatus().equals("canceled")) {
            title = this.getResources().getString(R.string.notification_scan_canceled);
            title = request.getDisplayName();
            message = this.getResources().getString(R.string.notification_scan_canceled);
            intent = new Intent(this, ScanListActivity.class);
            icon = R.drawable.notification_canceled;
        } else {
            title = this.getResources().getString(R.string.notification_scan_failed);
            title = request.getDisplayName();
            message = this.getResources().getString(R.string.notification_error_detail);
            intent = new Intent(this, ScanListActivity.class);
            icon = R.drawable.notification_canceled;
        }

        return AndroidUtils.buildNotification(
                this,
                icon,
                title,
                message,
                intent,
                Intent.FLAG_ACTIVITY_NEW_TASK
        );
    }

    /**
     * Builds the helper, database, master, session and DAO chain only while dbHelper is null.
     * Later calls, including those from worker threads in reportStatus, reuse the same DAO.
     */
    public void initDao() {
        if (this.dbHelper == null) {
            this.dbHelper = new DaoMaster.DevOpenHelper(this.getApplicationContext(), "meap-mobile-db", null);
            this.database = this.dbHelper.getReadableDatabase();
            this.daoMaster = new DaoMaster(this.database);
            this.daoSession = this.daoMaster.newSession();
            this.scanRequestDao = this.daoSession.getScanRequestDao();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Covers a service destroyed before any download start opened the database.
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
    }

    /**
     * Downloads one scan request's file on a pool thread and reports the outcome through
     * reportStatus, which the finished flag limits to a single report.
     */
    public class DownloadTask implements Callable<Integer> {

        public ScanRequest request;
        public SessionCredentials credentials;
        public Uri uri;
        public int startId;

        // 0 idle, 1 downloading, 2 completed, 3 failed, 4 canceled.
        public int downloadState = 0;
        /**
         * Local paths handed to the media scanner. It is filled only for a JPEG download, with
         * either the extracted page files or the single JPEG.
         */
        public List<String> savedFilePaths;
        public FileClient client;
        /**
         * Set after the first report, so later reportStatus calls, such as further scanner
         * callbacks, return at once.
         */
        public boolean finished = false;

        public DownloadTask(ScanRequest request, SessionCredentials credentials, Uri uri, int startId) {
            this.request = request;
            this.credentials = credentials;
            this.uri = uri;
            this.startId = startId;
        }

        /**
         * Returns the final downloadState, which the Future holds. The status the rest of the app
         * reads is the one reportStatus writes to the database.
         */
        @Override
        public Integer call() {

            boolean isJPEG = false;
            boolean isTar = false;

            try {
                Log.d("Downloader", "Downloader executing for request " + this.request.getId());
                // Get a file service client.
                client = new FileClient(
                        this.request.getServerUrl(),
                        credentials
                );

                String fileName = this.uri.getLastPathSegment();
                // The local target comes from the request's saved URI, while the remote file name
                // is the last segment of the intent's data URI.
                String filePath = Uri.parse(this.request.getSavedUri()).getSchemeSpecificPart();

                FileOutputStream outputStream;

                isJPEG = MIMETypes.MIME_JPG.equalsIgnoreCase(this.request.getMimeType());
                // A JPEG scan of more than one page, e.g. 4 pages, arrives as a single TAR
                // archive. A one-page JPEG is saved directly.
                isTar = isJPEG && this.request.getNumberOfPages() > 1;

                if (isJPEG) {

                    // If the images need to be extracted from a TAR file, download into a new directory.
                    if(isTar) {
                        File file = new File(filePath);
                        File folder;
                        int i = 1;

                        // Make sure no other directories with the same name exist.
                        while (file.exists()) {
                            // Example: if Scan and Scan(2) both exist, the loop stops at i = 3 and
                            // the folder becomes Scan(3).
                            i++;
                            file = new File(filePath + "(" + i + ")");
                        }

                        // Both branches use the free folder. On a collision, the display name and
                        // saved URI also get the suffix, so the database row points at the new
                        // folder.
                        if (i != 1) {
                            filePath = filePath + "(" + i + ")";
                            this.request.setDisplayName(this.request.getDisplayName() + "(" + i + ")");
                            this.request.setSavedUri(Uri.fromFile(new File(filePath)).toString());
                            folder = file;
                        } else {
                            folder = file;
                        }

                        // Create new directory.
                        if (!folder.mkdirs()) throw new FileNotFoundException("Could not create target directory!");

                        // The archive is written inside the new folder, while the saved URI still
                        // names the folder, not the archive.
                        filePath = filePath + "/download.tar";

                        // If the image does not need to be extracted, make sure it has the right suffix.
                    } else {
                        // Name collisions are handled below, as for the other files.
                        if(!filePath.endsWith(".jpg")) {
                            filePath = filePath + ".jpg";
                        }
                        this.request.setSavedUri(Uri.fromFile(new File(filePath)).toString());
                        if(!this.request.getDisplayName().endsWith(".jpg")) {
                            this.request.setDisplayName(this.request.getDisplayName() + ".jpg");
                        }
                    }
                }

                // For all but a TAR download, check for name collisions.
                if (!isTar) {
                    File file = new File(filePath);
                    int i = 1;

                    // Find a filename that doesn't exist.
                    while(file.exists())  {
                        i++;
                        // Each attempt swaps everything from the last dot onward for "(i)" plus
                        // the extension for the MIME type. Example: an existing report.pdf leads
                        // to report(2) with that extension.
                        file = new File(filePath.substring(0, filePath.lastIndexOf('.')) + "(" + i + ")" + PrintScanUtils.extensionForMimeType(this.request.getMimeType()));
                    }

                    // Update filenames if a collision occurred.
                    if (i != 1) {
                        // The display name gets the same suffix, cut at its own last dot, and the
                        // saved URI is pointed at the free path.
                        filePath = filePath.substring(0, filePath.lastIndexOf('.')) + "(" + i + ")" + PrintScanUtils.extensionForMimeType(this.request.getMimeType());
                        this.request.setDisplayName(this.request.getDisplayName().substring(0, this.request.getDisplayName().lastIndexOf('.')) + "(" + i + ")" + PrintScanUtils.extensionForMimeType(this.request.getMimeType()));
                        this.request.setSavedUri(Uri.fromFile(new File(filePath)).toString());
                    }
                }

                // Open the target file for appending.
                outputStream = new FileOutputStream(filePath, true);

                // Download the file unless the task was canceled.
                if (this.downloadState != 4) {
                    Log.i("Downloader", "Initiating download for request " + this.request.getId());

                    long start = System.currentTimeMillis();
                    this.downloadState = 1;
                    client.setConnectionTimeout(3000);
                    // The stream is in append mode, but the path was just chosen so that it did
                    // not exist, so writing starts from an empty file.
                    client.downloadMyFile(fileName, outputStream);
                    long end = System.currentTimeMillis();
                    // State 2 is reached only when downloadMyFile returns without throwing.
                    this.downloadState = 2;
                    Log.i("DownloadService", "Download for request " + this.request.getId() + " completed in " + (end - start) + " ms.");

                    // Extract images from tar file if necessary.
                    if (isTar) {
                        Log.i("DownloadService", "Extracting images from tar file...");
                        // extractScanTar receives the request, not the archive path, and returns
                        // the page paths that the media scanner receives.
                        this.savedFilePaths = PrintScanUtils.extractScanTar(this.request);
                    } else if (isJPEG) {
                        savedFilePaths = new ArrayList<String>();
                        savedFilePaths.add(new File(filePath).getAbsolutePath());
                    }
                }

            } catch (InterruptedIOException e) {
                // Treated as a cancellation, which is how an interrupt from a cancel intent shows
                // up.
                this.downloadState = 4;
                Log.e("DownloadTask", "Download for request " + this.request.getId() + " canceled!");
            } catch (Exception e) {
                // Any other exception counts as a failure, including the FileNotFoundException
                // thrown when the target directory cannot be created.
                this.downloadState = 3;
                Log.e("DownloadTask", "Unable to download file: ", e);
            } finally {

                // Runs on every way out of the try, so each task ends in one of three outcomes:
                // completed, canceled or failed.
                if (downloadState == 2) {
                    // Try to get the file size so it can be reported later.
                    if (!isTar) {
                        // The size is read from the saved URI, which by now names the final,
                        // possibly suffixed file.
                        File downloadedFile = new File(Uri.parse(this.request.getSavedUri()).getPath());
                        if (downloadedFile.exists()) {
                            this.request.setFileSize(downloadedFile.length());
                        }
                    }

                    // For JPEGs the status is set and reported only from the scanner callback, on
                    // a thread the scanner chooses. The saved URI is then replaced by the URI the
                    // scanner returns, if it returns one. With several paths the callback fires once
                    // per path. Only the first one gets reported, because reportStatus sets finished.
                    if (isJPEG) {
                        Log.i("MultiDownloadService", "Invoking media scanner...");
                        MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("MultiDownloadService", "Finished scanning path " + path + ", at URI: " + uri);
                                request.setStatus("download_completed");
                                // A path the scanner could not scan keeps its file URI.
                                if (uri != null) {
                                    request.setSavedUri(uri.toString());
                                }
                                reportStatus();
                            }
                        };
                        MediaScannerConnection.scanFile(
                                MultiDownloadService.this,
                                this.savedFilePaths.toArray(new String[0]),
                                null,
                                listener
                        );
                    } else {
                        // For files other than JPEGs, the report happens at once on this pool
                        // thread.
                        this.request.setStatus("download_completed");
                        reportStatus();
                    }
                } else if (downloadState == 4) {
                    // The partial file is removed before reporting, so the broadcast and
                    // notifications follow the cleanup.
                    this.request.setStatus("canceled");

                    this.deletePartialFile();
                    reportStatus();

                } else {
                    // Covers state 3 and any other state left over. The status string falls into
                    // the failure variant of buildResultNotification.
                    this.request.setStatus("failed_to_download");
                    this.deletePartialFile();
                    reportStatus();
                }
            }

            return downloadState;
        }

        /**
         * May run on a pool thread or on the media scanner's callback thread.
         */
        public final void reportStatus() {
            if (this.finished) return;

            MultiDownloadService.this.initDao();

            Intent statusIntent = new Intent();
            statusIntent.setAction("com.fenrovex.cusa.meapmobile.android.SCAN_JOB_STATUS_UPDATED");
            statusIntent.putExtra("SCAN_JOB_STATUS_UPDATED_ID_EXTRA", this.request.getId());

            this.request.setUpdated(new Date());
            // Several workers can finish at once, so updates through the shared DAO are serialized
            // on the DAO object.
            synchronized(scanRequestDao) {
                scanRequestDao.update(this.request);
            }
            // The row is written before the broadcast, so a receiver that reloads the request by
            // the ID in the extra reads the new status.
            MultiDownloadService.this.sendBroadcast(statusIntent);

            // notifyRequestFinished needs the service lock, so this call may wait while
            // onStartCommand submits another task.
            notifyRequestFinished(this.request);

            this.finished = true;
        }

        /**
         * Works on the saved URI's path, so it targets the final, possibly suffixed name. A file
         * that does not exist is skipped.
         */
        public final void deletePartialFile() {
            String filePath = Uri.parse(this.request.getSavedUri()).getPath();
            File downloadedFile = new File(filePath);
            if(downloadedFile.exists()) {
                Log.i("DownloadService", "Deleting partially downloaded file " + filePath);
                downloadedFile.delete();
            }
        }
    }
}
