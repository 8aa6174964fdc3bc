package com.fenrovex.cusa.meapmobile.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.PrintJobListActivity;
import com.fenrovex.cusa.meapmobile.android.activities.ScanListActivity;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequestDao;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to handle updating and managing status notifications.
 */
public class NotificationUtils 
{
	/**
	 * Notification IDs must stay unique within this class and unchanged. Each one is used both to
	 * post and to cancel, and posting again with the same ID replaces the earlier notification
	 * rather than adding a second one.
	 */
	private static final int PRINT_STATUS_NOTIFY = 10;
	private static final int SCAN_STATUS_NOTIFY= 410;
    /*
     * Public static final integers that uniquely identify the notifications.
     * Used when posting and when canceling.
     * */
    public static final int PRINT_CANCELED_STATUS_NOTIFY = 610;
	public static final int PRINT_COMPLETE_STATUS_NOTIFY = 110;

	/**
	 * Shows or removes the notification for canceled print requests that have not been seen yet.
	 *
	 * @param context
	 */
	public static void notifyCanceled(Context context, PrintRequest theRequest) {
		NotificationCompat.Builder mBuilder = null;
		NotificationManagerCompat notificationHelper = NotificationManagerCompat.from(context);
		// The same channel string is passed in every method of this class, so all four
		// notifications share it.
		String channelID = "999";
		mBuilder = new NotificationCompat.Builder(context, channelID);
		// Set Summary
		mBuilder.setAutoCancel(false);
		mBuilder.setPriority(Notification.PRIORITY_DEFAULT);

		Intent notifyIntent = new Intent(context, PrintJobListActivity.class);
		notifyIntent.putExtra("fromNotification", true);
		// The request code is this notification's own: with 0, the equal Intent (extras don't count) that
		// the status notification registered first would be returned, without "fromNotification". API 31
		// and later require a mutability flag, which is why FLAG_IMMUTABLE is passed.
		PendingIntent notifyPIntent =
				PendingIntent.getActivity(
						context, PRINT_CANCELED_STATUS_NOTIFY, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

		mBuilder.setContentIntent(notifyPIntent);

		//Query print requests that have been canceled and have not been seen yet
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "meap-mobile-db", null);
		SQLiteDatabase db = helper.getReadableDatabase();
		PrintRequestDao printRequestDao = new DaoMaster(db).newSession().getPrintRequestDao();

		QueryBuilder<PrintRequest> qBRequest = printRequestDao.queryBuilder();

		//get canceled requests
		WhereCondition canceledQuery = PrintRequestDao.Properties.Status.eq("canceled");

		WhereCondition isSeenCondition = PrintRequestDao.Properties.IsSeen.eq(false);
		// Rows whose IsSeen is still null count as unseen, together with those set to false, so
		// requests that were never marked are included.
		WhereCondition nullCondition = new WhereCondition.PropertyCondition(PrintRequestDao.Properties.IsSeen, " IS NULL");
		qBRequest.where(canceledQuery, qBRequest.or(isSeenCondition, nullCondition));

		qBRequest.orderDesc(PrintRequestDao.Properties.Id);
		qBRequest.limit(10);
		qBRequest.list();
		List<PrintRequest> canceledPrintRequests = qBRequest.list();
		db.close();

		// An empty result cancels the notification instead of posting, so nothing stays on screen
		// with no jobs to report.
		if(canceledPrintRequests.size()==0){
			//There are no canceled prints that have not been seen yet.  Remove notification
			notificationHelper.cancel(PRINT_CANCELED_STATUS_NOTIFY);
			return;
		}
		else if (canceledPrintRequests.size() == 1) {
			/*
			 * Balloon: “Print Job Canceled”
			 * Detail:  “<Job Name>”
			 * */
			PrintRequest canceledRequest = canceledPrintRequests.get(0);
			// A single request shows its own name. Two or more switch to the summary form with one
			// inbox line per request.
			mBuilder.setSmallIcon(R.drawable.notification_canceled);
			mBuilder.setContentTitle(canceledRequest.getDisplayName());
			mBuilder.setContentText(context.getResources().getString(R.string.notification_print_canceled));
			mBuilder.setAutoCancel(true);
			mBuilder.setPriority(Notification.PRIORITY_MIN);
		}
		else {
			/*
			 * Balloon: “Print Jobs Canceled“
			 * Summary: <X> Jobs Canceled
			 * Detail:  “<Job Name>”
			 * <Job Name>”
			 * */
			mBuilder.setSmallIcon(R.drawable.notification_canceled);
			mBuilder.setNumber(canceledPrintRequests.size());
			mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
			mBuilder.setContentText(String.format(context.getResources().getString(R.string.notification_overall_cancelled),
					canceledPrintRequests.size()));
			mBuilder.setSubText(context.getResources().getString(R.string.notification_print_canceled));


			// Moves events into the expanded layout
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			// Sets a title for the Inbox style big view
			inboxStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));

			// Requests without a display name are skipped, so fewer lines can be listed than the
			// count. With 3 canceled requests and one of them unnamed, the count passed to the
			// summary is 3 but only 2 lines appear.
			for (PrintRequest canceledRequest : canceledPrintRequests) {
				String line = canceledRequest.getDisplayName();
				if (line != null) {
					inboxStyle.addLine(line);
				}
			}
			mBuilder.setStyle(inboxStyle);
			mBuilder.setAutoCancel(true);
		}

		// Posting under the same ID replaces whatever canceled-status notification was already
		// showing.
		notificationHelper.notify(PRINT_CANCELED_STATUS_NOTIFY, mBuilder.build());
	}


	/**
	 * Shows or removes the notification for completed print requests that have not been seen yet.
	 *
	 * @param context
	 */
	public static void notifyCompleted(Context context, List<PrintRequest> theData) {
		NotificationCompat.Builder mBuilder = null;
		NotificationManagerCompat notificationHelper = NotificationManagerCompat.from(context);
		String channelID = "999";
		mBuilder = new NotificationCompat.Builder(context, channelID);
		// Set Summary
		mBuilder.setAutoCancel(true);
		mBuilder.setPriority(Notification.PRIORITY_MIN);

		mBuilder.setVibrate(null);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);

		Intent notifyIntent = new Intent(context, PrintJobListActivity.class);
		notifyIntent.putExtra("fromNotification", true);
		PendingIntent notifyPIntent =
				PendingIntent.getActivity(
						context, PRINT_COMPLETE_STATUS_NOTIFY, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

		mBuilder.setContentIntent(notifyPIntent);

		//Query print requests that have been completed and have not been seen yet
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "meap-mobile-db", null);
		SQLiteDatabase db = helper.getReadableDatabase();
		PrintRequestDao printRequestDao = new DaoMaster(db).newSession().getPrintRequestDao();

		QueryBuilder<PrintRequest> qBRequest = printRequestDao.queryBuilder();

		//get completed requests
		WhereCondition completedQuery = PrintRequestDao.Properties.Status.eq("completed");

		WhereCondition isSeenCondition = PrintRequestDao.Properties.IsSeen.eq(false);
		WhereCondition nullCondition = new WhereCondition.PropertyCondition(PrintRequestDao.Properties.IsSeen, " IS NULL");
		qBRequest.where(completedQuery, qBRequest.or(isSeenCondition, nullCondition));

		qBRequest.orderDesc(PrintRequestDao.Properties.Id);
		qBRequest.limit(10);
		qBRequest.list();
		List<PrintRequest> completedPrintRequests = qBRequest.list();

		db.close();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A null list and an empty list both cancel the completed notification. Only sizes of 1
		// and above reach the post at the end.
		if (completedPrintRequests == null) {
			//There are no completed prints.  Remove notification
			manager.cancel(null, PRINT_COMPLETE_STATUS_NOTIFY);
			return;
		} else {
			switch (completedPrintRequests.size()) {
				case 1:
					PrintRequest completedRequest = completedPrintRequests.get(0);
					mBuilder.setSmallIcon(R.drawable.notification_complete);
					mBuilder.setContentTitle(completedRequest.getDisplayName());
					mBuilder.setContentText(context.getResources().getString(R.string.notification_print_completed));
					break;
				case 0:
					manager.cancel(null, PRINT_COMPLETE_STATUS_NOTIFY);
					return;

				default:

					mBuilder.setSmallIcon(R.drawable.notification_complete);
					mBuilder.setNumber(completedPrintRequests.size());
					mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
					mBuilder.setContentText(String.format(context.getResources().getString(R.string.notification_overall_completed),
							completedPrintRequests.size()));
					mBuilder.setSubText(context.getResources().getString(R.string.notification_print_completed));


					// Moves events into the expanded layout
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

					// Sets a title for the Inbox style big view
					inboxStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));

					// Unnamed requests are skipped here too, so the listed lines may be fewer than
					// the count.
					for (PrintRequest completedPrint : completedPrintRequests) {
						String line = completedPrint.getDisplayName();
						if (line != null) {
							inboxStyle.addLine(line);
						}
					}
					mBuilder.setStyle(inboxStyle);
			}
		}
		notificationHelper.notify(PRINT_COMPLETE_STATUS_NOTIFY, mBuilder.build());
	}
	
	/**
	 * Shows or removes the notification for the current print jobs.
	 * @param context
	 * @param theData
	 */
	public static void notifyPrint(Context context, List<PrintRequest> theData) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
	    NotificationCompat.Builder mBuilder = null;
		String channelID = "999";
		mBuilder = new NotificationCompat.Builder(context, channelID);
		// Set Summary
		mBuilder.setAutoCancel(true);
		mBuilder.setPriority(Notification.PRIORITY_MIN);

		mBuilder.setVibrate(null);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
	    
	    Intent notifyIntent = new Intent(context, PrintJobListActivity.class);
	    PendingIntent notifyPIntent =
	        PendingIntent.getActivity(
	        		context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

	    mBuilder.setContentIntent(notifyPIntent);
	    // theData must be non-null, because its size is read here before any check.
	    Log.d(NotificationUtils.class.getSimpleName(), "Size of list: " + theData.size());
	        
        switch(theData.size()) {
	        case 0:
	        	manager.cancel(PRINT_STATUS_NOTIFY);
	        	return;
	        case 1:
	        	PrintRequest aRequest = theData.get(0);
	         	 // "printing", "waiting" and "created" all show as printing. The order of these
	         	 // checks decides which icon and text a single job gets.
	         	 if(StringUtils.equals("printing", aRequest.getStatus())
            			|| StringUtils.equals("waiting", aRequest.getStatus())
            			|| StringUtils.equals("created", aRequest.getStatus())) {
            		mBuilder.setSmallIcon(R.drawable.notification_printing);
            		mBuilder.setContentTitle(aRequest.getDisplayName());
            		mBuilder.setContentText(context.getResources().getString(R.string.notification_printing_document));
            	}
            	else if(StringUtils.equals("holding", aRequest.getStatus())) {
            		mBuilder.setSmallIcon(R.drawable.notification_job_held);
            		mBuilder.setContentTitle(aRequest.getDisplayName());
            		mBuilder.setContentText(context.getResources().getString(R.string.notification_holding_detail));
            	}
            	else if (StringUtils.equals("error_recoverable", aRequest.getStatus())) {
            		mBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
            		mBuilder.setContentTitle(aRequest.getDisplayName());
            		mBuilder.setContentText(context.getResources().getString(R.string.notification_error_recoverable_detail));
            	}
            	else if(StringUtils.equals("sent_to_port", aRequest.getStatus())
            			|| StringUtils.equals("completed", aRequest.getStatus())) {
            		//job has been completed, so there is no current job to show
            		manager.cancel(PRINT_STATUS_NOTIFY);
            		return;
            	}
            	else {
            		// Any status not matched above, such as canceled, ends up here and shows the
            		// canceled icon with the error text.
            		mBuilder.setSmallIcon(R.drawable.notification_canceled);
            		mBuilder.setContentTitle(aRequest.getDisplayName());
            		mBuilder.setContentText(context.getResources().getString(R.string.notification_error_detail));
            	}
	       	break;
	       default:
	        	// Icon precedence for several jobs is error_recoverable first, then holding, then
	        	// printing. For example, one printing job and one holding job give the held icon.
	        	if(anyJobsInState(theData,"error_recoverable")) {
	        		mBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
	        	}
	        	else if(anyJobsInState(theData,"holding")) {
	        		mBuilder.setSmallIcon(R.drawable.notification_job_held);
            	}
	        	else {
	        		//print and all other uncaught statuses will use this icon
		        	mBuilder.setSmallIcon(R.drawable.notification_printing);
	        	}
	        	mBuilder.setNumber(theData.size());
	        	mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
			    mBuilder.setContentText(getMultiStatusString(context, theData));
	        	
				// Moves events into the expanded layout
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			    
				// Sets a title for the Inbox style big view
				inboxStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
	        	
			    for(String line : getRequestLines(context, theData)) {
			    	if(line != null) {
			    		inboxStyle.addLine(line);
	        		}
	        	}
				mBuilder.setStyle(inboxStyle);
        }
        
    // The ID allows you to update the notification later on.
    	manager.notify(PRINT_STATUS_NOTIFY, mBuilder.build());
	}
	
	public static void notifyScan(Context context, List<ScanRequest> theScans) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "999");
	    
	    Intent notifyIntent = new Intent(context, ScanListActivity.class);
	    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    PendingIntent notifyPIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
	    
	    // theScans is read here before the null test below, so it must be non-null.
	    int scanDocumentCount = countActiveScanJobs(theScans);
	    // "failed" and "failed_to_create" switch to the error icon and text but are not counted as
	    // active. A list holding only failed scans therefore gives a count of 0, and the
	    // notification is canceled instead of shown.
	    boolean scanError = scanJobsRequireAttention(theScans);
	    
	    int iconResourceId = R.drawable.notification_scanning;
	    int msgResourceId = R.string.notification_scanning_document;
	    
	    if(scanError) {
	   		iconResourceId = android.R.drawable.stat_notify_error;
	   		msgResourceId = R.string.notification_error_recoverable_detail;
	    }
	    
	    if(theScans != null && scanDocumentCount > 0) { //Make sure thereis at least one or more hits
	    	mBuilder.setSmallIcon(iconResourceId);
	    	mBuilder.setNumber(scanDocumentCount);
	    	mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
	    	mBuilder.setContentText(context.getResources().getString(msgResourceId));
	    	mBuilder.setContentIntent(notifyPIntent);
	    	mBuilder.setDefaults(Notification.DEFAULT_ALL);
	    	//Clearing the vibrate pattern so it no longer vibrates with each status update
	    	mBuilder.setVibrate(null);
	    	// Reposted every polling round: only the first post alerts, not each update.
	    	mBuilder.setOnlyAlertOnce(true);
	    	mBuilder.setAutoCancel(true);
	    	mBuilder.setPriority(Notification.PRIORITY_MIN);
	    }
	    // The ID is used to allow you to update the notification or cancel it later
	    if(scanDocumentCount != 0 && theScans != null) {
	    	manager.notify(SCAN_STATUS_NOTIFY, mBuilder.build());
	    } else {
	    	manager.cancel(SCAN_STATUS_NOTIFY);
	    }
	}
	
	/**
	 * Stops at the first match. An empty list gives false.
	 */
	public static boolean anyJobsInState(List<PrintRequest> theData, String theState) {
		for(PrintRequest currRequest : theData) {
			if(StringUtils.equals(currRequest.getStatus(), theState)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts only "scanning" and "error_recoverable", so other statuses, failures included, add
	 * nothing. For example, scanning, failed and error_recoverable give 2.
	 */
	private static int countActiveScanJobs(List<ScanRequest> theData) {
		int count = 0;
		for(ScanRequest currRequest : theData) {
			if(StringUtils.equals(currRequest.getStatus(), "scanning")
				|| StringUtils.equals(currRequest.getStatus(), "error_recoverable")) {
					count++;
			}	
		}
		return count;
	}
	
	/**
	 * Returns true on the first scan that needs attention. An empty list gives false.
	 */
	private static boolean scanJobsRequireAttention(List<ScanRequest> theScans) {
		for(ScanRequest eachScan: theScans) {
		  if(StringUtils.equals(eachScan.getStatus(), "error_recoverable") || 
				  StringUtils.equals(eachScan.getStatus(), "failed") ||
				  StringUtils.equals(eachScan.getStatus(), "failed_to_create")
				 
				) {
			  return true;
			}
		}
		return false; 	
	}
	
	/**
	 * Each line is the display name abbreviated to 20 characters, then " - ", then the status
	 * label. A status missing from the label map prints as "null" through string concatenation.
	 */
	private static String[] getRequestLines(Context context, List<PrintRequest> theData) {
        ArrayList<String> lines = new ArrayList<String>();
		Map<String, String> labelMap = com.fenrovex.cusa.meapmobile.android.util.StringUtils.createPrintStatusLabelMap(context);
		for(PrintRequest aRequest : theData) {
			String line = StringUtils.abbreviate(aRequest.getDisplayName(), 20) + 
            				" - " + labelMap.get(aRequest.getStatus());
			lines.add(line);
		}
        
        return lines.toArray(new String[lines.size()]);
	}
	
	/**
	 * Joins the printing, holding and error counts with commas, skipping any that are zero, and
	 * ends with a period. For example, 2 printing, 0 holding and 1 error give the printing part,
	 * ", ", the error part, then ".". Statuses outside these groups are not counted, and if none
	 * match the result is just ".".
	 */
	private static String getMultiStatusString(Context context, List<PrintRequest> theData) {
	    StringBuffer buffer = new StringBuffer();
	    int printCount = 0;
	    int holdCount = 0;
	    int errorCount = 0;
	    
	    for(PrintRequest aRequest : theData) {
	    	if(StringUtils.equals(aRequest.getStatus(), "printing")
        			|| StringUtils.equals(aRequest.getStatus(), "created")
        			|| StringUtils.equals(aRequest.getStatus(), "waiting")) {
	    		printCount++;
	    	}
        	else if(StringUtils.equals(aRequest.getStatus(), "holding")) {
        		holdCount++;
        	}
        	else if(StringUtils.equals(aRequest.getStatus(), "error_recoverable")) {
        		errorCount++;
        	}
	    }
	    
	    if(printCount > 0) {
    		buffer.append(String.format(context.getResources().getString(R.string.notification_overall_printing), printCount));
    		// The comma is added only when a later part will follow, so the text never ends in ",
    		// .".
    		if(holdCount + errorCount > 0) { //Add a comma if we are going to add another entry
    			buffer.append(", ");
    		}
    	}
    	if(holdCount > 0) {
    		buffer.append(String.format(context.getResources().getString(R.string.notification_overall_holding), holdCount));
    		if(errorCount > 0) { //Add a comma if we are going to add another entry
    			buffer.append(", ");
    		}
    	}
    	if(errorCount > 0) {
    		buffer.append(String.format(context.getResources().getString(R.string.notification_overall_error_recoverable), errorCount));
    	}
    	
    	buffer.append(".");
        
        return buffer.toString();
	}
}
