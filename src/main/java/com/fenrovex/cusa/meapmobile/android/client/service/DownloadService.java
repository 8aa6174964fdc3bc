/*
 * Downloads the file for a stored scan request in the background and records how the download
 * ended. Each intent either cancels a running download by request id or, when it carries the id,
 * auth token, session password and data URI, loads the matching ScanRequest and registers a
 * DownloadTask in a shared static map. The task is then submitted to a cached thread pool. The
 * task shows a progress notification, streams the file to the request's saved location and, on
 * success, shows a completion notification. It always clears the progress notification, saves the
 * final status and broadcasts the change. Cancellation reaches a running task through the map, the
 * task's volatile status and the client's cancelRequest.
 */
package com.fenrovex.cusa.meapmobile.android.client.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import app.pairing.util.AndroidUtils;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.ScanListActivity;
import com.fenrovex.cusa.meapmobile.android.client.file.FileClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequestDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends IntentService {

	/**
	 * Static, so the pool and the task map are shared by every service instance, and a cancel
	 * intent handled later can still find a task started earlier.
	 */
	public static ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Keyed by scan request id. A new download for the same id replaces the earlier entry, and a
	 * cancel removes the entry.
	 */
	public static  Map<Long, DownloadTask> downloadTasks = new HashMap<Long, DownloadService.DownloadTask>();
	
	public DaoMaster daoMaster;
	public DaoSession daoSession;
	public ScanRequestDao scanRequestDao;
	
	public SQLiteDatabase db;
	public SQLiteOpenHelper dbHelper;
	
	public DownloadService() {
		super("DownloadService");
	}

	/**
	 * Opens the database only on the first call for this service instance, because dbHelper is
	 * non-null afterwards. It is called from onHandleIntent and again from publishStatus on a pool
	 * thread.
	 */
	public void initDatabase() {
		if ( dbHelper == null ) {
			this.dbHelper = new DaoMaster.DevOpenHelper(getApplicationContext(), 
					"meap-mobile-db", // Database name
					null);
			db = dbHelper.getReadableDatabase();
			daoMaster = new DaoMaster(db);
			daoSession = daoMaster.newSession();
			scanRequestDao = daoSession.getScanRequestDao();
		}
	}

    /**
     * Cancels a running download or starts a new one, depending on the extras of the intent.
     * @param intent
     */
    @Override
	public void onHandleIntent(Intent intent) {
    	if ( intent.hasExtra("cancel_download_extra") && 
    		 intent.hasExtra("SCAN_REQUEST_ID_EXTRA") ) {
    		Long id = intent.getLongExtra("SCAN_REQUEST_ID_EXTRA", 0);
    		// The entry is removed before cancelling, so a second cancel for the same id finds
    		// nothing and logs an error.
    		DownloadTask task = downloadTasks.remove(id);
    		if ( task != null ) {
    			Log.i("DownloadService", "Canceling download for request " + id);
    			Log.i("Downloader", "Canceling download for request " + task.scanRequest.getId());
    			// If the task has not reached its status check yet, CANCELED makes call() skip the
    			// download. If the download is already running, cancelRequest is asked to stop it,
    			// and the catch block keeps CANCELED instead of setting ERROR.
    			task.status = DownloadTask.CANCELED;
    			if ( task.client != null ) {
    				task.client.cancelRequest();
    			}
    		} else {
    			Log.e("DownloadService", "Attempted to cancel download task for " + id + ", but found nothing...");
    		}
    	} else if ( !( intent.hasExtra("SCAN_REQUEST_ID_EXTRA") && 
    	   		 	   intent.hasExtra("extra_auth_token") &&
    	   		 	   intent.hasExtra("extra_session_password") &&
    	   		 	   intent.getData() != null) ) {
    		// Reached when any one of the id, token, password extras or the data URI is missing,
    		// so no task is created.
    		Log.e("DownloadService", "Intent with incomplete information received: " + intent);
    	} else {
	    	Long id = intent.getLongExtra("SCAN_REQUEST_ID_EXTRA", 0); 
			Log.i("DownloadService", "Attempting to download file " + intent.getData() + " for request" +id);
	    	String authToken = intent.getStringExtra("extra_auth_token");
	    	String sessionPassword = intent.getStringExtra("extra_session_password");
	    	SessionCredentials credentials = new SessionCredentials(authToken, sessionPassword);

	    	this.initDatabase();
	    	QueryBuilder<ScanRequest> query = scanRequestDao.queryBuilder(); 
	    	query.where( ScanRequestDao.Properties.Id.isNotNull(),
	    			 ScanRequestDao.Properties.Id.eq(id));
	    	// A null result means no row has this id, and the intent is dropped without a
	    	// broadcast.
	    	ScanRequest scanRequest = query.unique();
	    	if ( scanRequest == null ) {
	    		Log.e("DownloadService", "ScanRequest with ID " + id + " does not exist!");
	    		return;
	    	}
	    	DownloadTask task = new DownloadTask(scanRequest, credentials, intent.getData());
	    	// The task is registered before it is submitted, so a cancel handled right after this
	    	// intent can find it.
	    	DownloadService.downloadTasks.put(id, task);
	    	executor.submit(task);
    	}
    }

    public class DownloadTask implements Callable {

    	private static final int DOWNLOADING = 1;
		private static final int COMPLETED = 2;
		private static final int ERROR = 3;
		private static final int CANCELED = 4;
    	
		public Uri uri;
		public volatile int status = 0;
		public SessionCredentials credentials;
		public FileClient client;
		public ScanRequest scanRequest;
		public NotificationManager notificationManager;
		/**
		 * A random id from 0 to 99 keeps concurrent progress notifications apart in most cases.
		 * The fixed completed id 600 makes each completion replace the previous one.
		 */
		public int notificationId = new Random().nextInt(100);
		public int completedNotificationId;
		public Context context;
		
		public DownloadTask(ScanRequest scanRequest, 
							   SessionCredentials credentials, 
							   Uri uri) {
			completedNotificationId = 600;
			this.scanRequest = scanRequest;
			this.credentials = credentials;
			this.uri = uri;
			// getSystemService and getApplicationContext resolve against the enclosing service, so
			// a task can only be built by a service instance.
			this.notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
			this.context = getApplicationContext();
		}

		@Override
		public Object call() {
			try {
				Log.d("Downloader", "Downloader executing for request " + this.scanRequest.getId() );
				this.showProgressNotification();
				this.client = new FileClient(scanRequest.getServerUrl(), credentials);
				String fileName = this.uri.getLastPathSegment();
				// The file is opened in append mode before the cancel check, so it is created even
				// when the download is skipped.
				FileOutputStream outputStream = new FileOutputStream( Uri.parse(scanRequest.getSavedUri()).getSchemeSpecificPart(), true );

				// A cancel that arrived after submission skips the download. The stream is just
				// closed, and publishStatus records the request as canceled.
				if ( this.status != CANCELED ) {
					Log.i("Downloader", "Initiating download for request " + this.scanRequest.getId() );
					long time = System.currentTimeMillis();
					status = DOWNLOADING;
					client.downloadMyFile(fileName, outputStream);

					long endTime = System.currentTimeMillis();
					status = COMPLETED;
					showCompletedNotification();
					Log.i("DownloadService", "Download for request " + this.scanRequest.getId() + " completed in " + (endTime - time) + " ms.");
				} 
				outputStream.close();
			} catch ( Exception e ) {
				if ( status != CANCELED ) {
					Log.e("DownloadTask", "Unable to download file: ", e);
					status = ERROR;
				}
				// If the download was not successful, as when aborted, delete the partial downloaded file.
				String fileToDeletePath = Uri.parse( scanRequest.getSavedUri()).getPath(); 
				File fileToDelete = new File(fileToDeletePath); 
				if ( fileToDelete.exists() ) {
					Log.i("DownloadService", "Deleting partially downloaded file " + fileToDeletePath);
					fileToDelete.delete();
				}
			} finally {
				// Runs whether the task succeeded or not. By this point status is COMPLETED,
				// CANCELED or ERROR.
				this.cancelProgressNotification();
				this.publishStatus();
			}
			
			return status;
		}
		
		public void cancelProgressNotification() {
			this.notificationManager.cancel( this.notificationId );
		}

		public void showProgressNotification() {
			String title = getResources().getString( R.string.notification_scan_downloading );
			String message =  getResources().getString( R.string.notification_scan_downloading );
			message = scanRequest.getDisplayName();
			// Tapping the progress notification opens the scan list.
			Intent intent = new Intent(context, ScanListActivity.class);
			Notification notification = AndroidUtils.buildNotification(context, 
														 			   android.R.drawable.arrow_down_float,
														 			   title, 
														 			   message, 
														 			   intent, 
														 			   0);
			notificationManager.notify(notificationId, notification);
		}
		
		public void showCompletedNotification() {
			String title = scanRequest.getDisplayName();
			String message =  getResources().getString( R.string.notification_scan_downloaded_view );
			// Tapping the completion notification opens the saved file through a view intent
			// started with FLAG_ACTIVITY_NEW_TASK.
			Intent intent = AndroidUtils.createViewIntent(Uri.parse(scanRequest.getSavedUri()), this.context);		
			Notification notification = AndroidUtils.buildNotification(context,
														 			   R.drawable.green,
														 			   title,  
														 			   message, 
														 			   intent, 
														 			   Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationManager.notify(completedNotificationId, notification);
		}
		
		/**
		 * Stores the final status of the scan request and broadcasts 
		 * that it was updated.
		 */
		public void publishStatus() {
			// Normally returns at once, because onHandleIntent opened the database before it
			// created this task.
			DownloadService.this.initDatabase();
			
	    	Intent intent = new Intent();
	    	intent.setAction("com.fenrovex.cusa.meapmobile.android.SCAN_JOB_STATUS_UPDATED");
	    	intent.putExtra("SCAN_JOB_STATUS_UPDATED_ID_EXTRA", scanRequest.getId());
	    	// COMPLETED is stored as download_completed together with the size of the saved file.
	    	// CANCELED is stored as canceled. ERROR, or any other value, is stored as
	    	// failed_to_download.
	    	switch ( status ) {
	    	case COMPLETED:			scanRequest.setStatus("download_completed");
	    							File file = new File(Uri.parse(this.scanRequest.getSavedUri()).getPath());
	    							if ( file.exists() ) {
	    								scanRequest.setFileSize( file.length() );
	    							}
	    							break;
	    	case CANCELED:			scanRequest.setStatus("canceled");
									break;
	    	default:				scanRequest.setStatus("failed_to_download");
	    	}
	    	scanRequest.setUpdated(new Date());
	    	scanRequestDao.update(scanRequest);
	    	// The broadcast carries only the request id, so receivers read the new status from the
	    	// database.
	    	DownloadService.this.sendBroadcast(intent);
		}
    }
}
