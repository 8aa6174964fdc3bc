/*
 * Polls devices for the status of active print jobs and keeps a status notification and the
 * database in step until nothing is left to poll. Each pass of the loop in onHandleIntent runs two
 * queries: active requests that have a job ID and have not timed out, which are polled, and all
 * active requests, which are shown. The pass posts or cancels notification 10 from the second list
 * and returns if the first is empty. Otherwise it fetches each job through PrintClient, saves
 * changed statuses, broadcasts each saved row's ID and sleeps five seconds. Finished jobs build up
 * in a list that lasts for the whole intent and is passed to NotificationUtils.notifyCompleted.
 */
package com.fenrovex.cusa.meapmobile.android.client.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import app.pairing.util.PrintScanUtils;

import org.apache.commons.lang3.StringUtils;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.PrintJobListActivity;
import com.fenrovex.cusa.meapmobile.android.client.HttpException;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintClient;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintJob;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.Condition;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequestDao;
import com.fenrovex.cusa.meapmobile.android.util.NotificationUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This is an {@link IntentService} for tracking the status of print jobs
 * asynchronously.
 */
public class PrintStatusService extends IntentService {
	private static final String TAG = "PrintStatusService";

	public SharedPreferences preferences;

	public DaoMaster.DevOpenHelper dbHelper;
	public DaoMaster daoMaster;
	public DaoSession daoSession;
	public PrintRequestDao printRequestDao;
	public SQLiteDatabase database;

	public PrintStatusService() {
		super("PrintJobStatusService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}

		// Built once per instance and reused by later intents until onDestroy closes the helper.
		if (dbHelper == null) {
			dbHelper = new DaoMaster.DevOpenHelper(this, "meap-mobile-db",
					null);
			database = dbHelper.getReadableDatabase();
			daoMaster = new DaoMaster(database);
			daoSession = daoMaster.newSession();
			printRequestDao = daoSession.getPrintRequestDao();
		}

		// Requests that reached "sent_to_port" or "completed" while polling
		List<PrintRequest> finishedRequests = new ArrayList<>();
		// Leaves only through the return when a pass finds no request to poll.
		while (true) {
			// Requests without a job ID, or timed out, drop out of this list but still appear in
			// the notification list below.
			QueryBuilder<PrintRequest> activeQuery = printRequestDao.queryBuilder();
			activeQuery.where(
					activeQuery.or(
							Condition.PRINT_WAITING,
							Condition.PRINT_PRINTING,
							Condition.PRINT_CREATED,
							Condition.PRINT_RECOVERABLE,
							Condition.PRINT_HOLDING),
					Condition.PRINT_HAS_JOB_ID,
					Condition.jobIsNotTimedOut(this,
							PrintRequest.class));
			List<PrintRequest> printRequestList = activeQuery.list();
			// Same state filter as above, without the job ID and timeout conditions.
			QueryBuilder<PrintRequest> notificationQuery = printRequestDao.queryBuilder();
			notificationQuery.where(notificationQuery.or(Condition.PRINT_WAITING, Condition.PRINT_PRINTING,
					Condition.PRINT_CREATED,
					Condition.PRINT_RECOVERABLE,
					Condition.PRINT_HOLDING));
			List<PrintRequest> notificationRequests = notificationQuery.list();

			Log.d(TAG,
					"Size of notification requests: "
							+ notificationRequests.size());

			NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			// Channel "999" at minimum priority with no vibration; setDefaults(-1) turns on every
			// default (sound, lights, vibration).
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					this, "999");
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
			notificationBuilder.setVibrate(null);
			notificationBuilder.setDefaults(-1);
			// Reposted every pass: only the first post alerts, not each update.
			notificationBuilder.setOnlyAlertOnce(true);
			Intent onClickIntent = new Intent(this, PrintJobListActivity.class);
			// Request code 0 and the same intent on every pass yield the same PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					onClickIntent, PendingIntent.FLAG_IMMUTABLE);
			notificationBuilder.setContentIntent(contentIntent);

			Log.d("NotificationUtils", "Size of list: " + notificationRequests.size());
			int requestCount = notificationRequests.size();
			if (requestCount != 0) {
				// More than one request gets a summary with one line per job, and exactly one gets
				// a detail notification.
				if (requestCount != 1) {
					// Summarize all active requests in a single notification
					int icon = NotificationUtils.anyJobsInState(notificationRequests, "error_recoverable")
							? android.R.drawable.stat_notify_error
							: NotificationUtils.anyJobsInState(notificationRequests, "holding") ? 2131230915
									: R.drawable.notification_printing;
					notificationBuilder.setSmallIcon(icon);
					notificationBuilder.setNumber(notificationRequests.size());
					notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
					StringBuffer summary = new StringBuffer();
					int printingCount = 0;
					int holdingCount = 0;
					int errorCount = 0;
					// "printing", "created" and "waiting" count as printing. "holding" and
					// "error_recoverable" have their own counts, and any other status is counted
					// nowhere. For example, 2 printing and 1 holding give the printing text, ", ",
					// the holding text and the final ".".
					for (PrintRequest request : notificationRequests) {
						if (!StringUtils.equals(request.getStatus(), "printing")
								&& !StringUtils.equals(request.getStatus(), "created")
								&& !StringUtils.equals(request.getStatus(), "waiting")) {
							if (StringUtils.equals(request.getStatus(), "holding")) {
								holdingCount++;
							} else if (StringUtils.equals(request.getStatus(), "error_recoverable")) {
								errorCount++;
							}
						} else {
							printingCount++;
						}
					}
					if (printingCount > 0) {
						summary.append(String.format(getResources().getString(R.string.notification_overall_printing),
								Integer.valueOf(printingCount)));
						if (holdingCount + errorCount > 0) {
							summary.append(", ");
						}
					}
					if (holdingCount > 0) {
						summary.append(String.format(getResources().getString(R.string.notification_overall_holding),
								Integer.valueOf(holdingCount)));
						if (errorCount > 0) {
							summary.append(", ");
						}
					}
					if (errorCount > 0) {
						summary.append(String.format(getResources()
								.getString(R.string.notification_overall_error_recoverable), Integer.valueOf(errorCount)));
					}
					notificationBuilder.setContentText(summary.append(".").toString());
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.setBigContentTitle(getResources().getString(R.string.app_name));
					List<String> lines = new ArrayList<>();
					Map<String, String> statusLabels = com.fenrovex.cusa.meapmobile.android.util.StringUtils.createPrintStatusLabelMap(this);
					for (PrintRequest request : notificationRequests) {
						// Cuts names longer than 20 characters to 17 plus "...", so "A quarterly
						// report.pdf" (22) becomes "A quarterly repor...".
						String name = StringUtils.abbreviate(request.getDisplayName(), 20);
						String requestStatus = request.getStatus();
						// A status missing from the label map shows as "null".
						lines.add(name + " - " + statusLabels.get(requestStatus));
					}
					String[] lineArray = lines.toArray(new String[0]);
					for (String line : lineArray) {
						inboxStyle.addLine(line);
					}
					notificationBuilder.setStyle(inboxStyle);
				} else {
					// Printing, waiting and created share one text, and holding and
					// error_recoverable get their own. Any other status except sent_to_port and
					// completed gets the canceled icon and error text, while those two set no icon
					// or text at all.
					PrintRequest request = notificationRequests.get(0);
					if (!StringUtils.equals("printing", request.getStatus())
							&& !StringUtils.equals("waiting", request.getStatus())
							&& !StringUtils.equals("created", request.getStatus())) {
						if (StringUtils.equals("holding", request.getStatus())) {
							notificationBuilder.setSmallIcon(2131230915);
							notificationBuilder.setContentTitle(request.getDisplayName());
							notificationBuilder.setContentText(
									getResources().getString(R.string.notification_holding_detail));
						} else if (StringUtils.equals("error_recoverable", request.getStatus())) {
							notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
							notificationBuilder.setContentTitle(request.getDisplayName());
							notificationBuilder.setContentText(
									getResources().getString(R.string.notification_error_recoverable_detail));
						} else if (!StringUtils.equals("sent_to_port", request.getStatus())
								&& !StringUtils.equals("completed", request.getStatus())) {
							notificationBuilder.setSmallIcon(R.drawable.notification_canceled);
							notificationBuilder.setContentTitle(request.getDisplayName());
							notificationBuilder.setContentText(
									getResources().getString(R.string.notification_error_detail));
						}
					} else {
						notificationBuilder.setSmallIcon(R.drawable.notification_printing);
						notificationBuilder.setContentTitle(request.getDisplayName());
						notificationBuilder.setContentText(
								getResources().getString(R.string.notification_printing_document));
					}
				}
				notificationManager.notify(10, notificationBuilder.build());
			} else {
				notificationManager.cancel(10);
			}

			Intent updateUIIntent;
			// Returning ends this intent; the notification above may still be showing requests
			// that can no longer be polled.
			if (printRequestList.size() == 0) {
				Log.e(TAG, "Found no active jobs to monitor...");
				return;
			}
			for (PrintRequest request : printRequestList) {
				String status = null;
				SessionCredentials creds = new SessionCredentials();
				try {
					// A request that is not ready is marked canceled and skipped; it gets no
					// broadcast.
					if (!PrintScanUtils.isPrintRequestReady(request)) {
						request.setStatus("canceled");
						request.setUpdated(new Date());
						printRequestDao.update(request);
						continue;
					}
					creds.setAuthToken(request.getAuthToken());
					creds.setSessionPassword(request.getSessionPassword());

					String rootUrl = request.getCanonDevice().getRootUrl();
					PrintClient printClient = new PrintClient(rootUrl, creds);

					Intent notifyIntent = new Intent(this,
							PrintJobListActivity.class);
					notifyIntent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);

					// One device call per request on each pass.
					PrintJob printJob = printClient.getMyPrintJob(request.getJobId());

					Log.e(TAG, "Polled for status of request " + request.getId());

					status = printJob.getPrintStatus();
					Log.d(TAG, "Status = " + status);
					// A null status from the device throws here and lands in the generic catch,
					// which still stamps and broadcasts the row.
					if (status.equals(request.getStatus())) {
						// Nothing below needs to run if the status
						// hasn't changed
						continue;
					}
					request.setStatus(printJob.getPrintStatus());

					// finishedRequests keeps growing across passes, so each call gets every
					// finished job so far: A finishing on pass 1 and B on pass 3 makes the second
					// call receive [A, B].
					if (status.equals("sent_to_port")
							|| status.equals("completed")) {
						finishedRequests.add(request);
						printRequestDao.update(request);

						NotificationUtils.notifyCompleted(this, finishedRequests);

					} else if (status.equalsIgnoreCase("canceled")) {
						Log.e(TAG, "Job " + request.getId()
								+ " was canceled...");
					}
				} catch (HttpException e) {
					// The job could not be read from the device
					request.setStatus("canceled");
				} catch (Exception e) {
					// Any other failure leaves the status as it was, but the row is still stamped
					// and broadcast.
					Log.e(TAG, "Error checking print status! ", e);
				}

				// Runs for every changed, failed or canceled request. Requests left by a continue
				// above (not ready, or status unchanged) do not reach here.
				request.setUpdated(new Date());
				printRequestDao.update(request);

				updateUIIntent = new Intent();
				updateUIIntent
						.setAction("com.fenrovex.cusa.meapmobile.android.PRINT_JOB_STATUS_UPDATED");
				updateUIIntent.putExtra("PRINT_JOB_STATUS_UPDATED_ID_EXTRA", request.getId());
				sendBroadcast(updateUIIntent);
			}

			// Five seconds between passes; an interrupt just ends the wait early.
			try {
				// Wait before polling again
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (dbHelper != null) {
			dbHelper.close();
		}
	}

}
