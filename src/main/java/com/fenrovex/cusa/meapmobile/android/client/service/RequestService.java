/*
 * Bound service whose callers get the service object through LocalBinder and call its methods
 * directly. onCreate opens a writable DAO session that both methods share, so calls are only valid
 * between onCreate and onDestroy. resetTimeouts gives a new updated time to print requests in
 * active states and to recoverable scan requests that match the timed-out condition.
 * releasePrintJob tells the device to release a request's job and marks the row "printing".
 */
package com.fenrovex.cusa.meapmobile.android.client.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fenrovex.cusa.meapmobile.android.client.print.PrintClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.Condition;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequestDao;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequestDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * Service to support scan/print requests.
 */
public class RequestService extends Service {

	public DaoMaster.DevOpenHelper dbHelper;
	public DaoSession daoSession;
	public DaoMaster daoMaster;
	public PrintRequestDao printRequestDao;
	public ScanRequestDao scanRequestDao;
	public SQLiteDatabase database;

	/**
	 * Returns the outer instance itself, so callers must be in the same process.
	 */
	public class LocalBinder extends Binder {
		public RequestService getService() {
			return RequestService.this;
		}
	}

	public Binder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Each row is saved one at a time with its own new Date; the counts of rows touched are only
	 * logged.
	 */
	public void resetTimeouts(Context context) {
		QueryBuilder<PrintRequest> printQueryBuilder = printRequestDao
				.queryBuilder();
		QueryBuilder<ScanRequest> scanQueryBuilder = scanRequestDao
				.queryBuilder();

		printQueryBuilder
				.where(printQueryBuilder
						.or(
								Condition.PRINT_RECOVERABLE,
								Condition.PRINT_HOLDING,
								Condition.PRINT_CREATED,
								Condition.PRINT_WAITING,
								Condition.PRINT_PRINTING),
						Condition.jobIsTimedOut(context,
								PrintRequest.class));
		List<PrintRequest> printRequestList = printQueryBuilder.list();

		// For scans, only the recoverable state is reset.
		scanQueryBuilder.where(Condition.SCAN_RECOVERABLE,
				Condition.jobIsTimedOut(context, ScanRequest.class));
		List<ScanRequest> scanRequestList = scanQueryBuilder.list();

		for (PrintRequest request : printRequestList) {
			request.setUpdated(new Date());
			printRequestDao.update(request);
		}
		Log.i("RequestService",
				"Reset timeout on " + printRequestList.size() + " print jobs.");

		for (ScanRequest request : scanRequestList) {
			request.setUpdated(new Date());
			scanRequestDao.update(request);
		}
		Log.i("RequestService",
				"Reset timeout on " + scanRequestList.size() + " scan jobs.");
	}

	/**
	 * Releases the print job of a request on its device and sets the status
	 * of the request to "printing" in DB.
	 * 
	 * @param requestId
	 *            ID of print request in DB
	 * @throws IllegalArgumentException
	 *             if no request with this ID exists
	 */
	public void releasePrintJob(long requestId) {
		PrintRequest request = printRequestDao.load(requestId);

		if (request == null) {
			throw new IllegalArgumentException("Request ID: " + requestId
					+ " not found!");
		}

		// The client uses the device URL and credentials stored on the row.
		PrintClient client = new PrintClient(request.getCanonDevice().getRootUrl(),
				new SessionCredentials(request.getAuthToken(), request.getSessionPassword()));

		// The stored job ID is passed on without checking it.
		String jobId = request.getJobId();
		// Posts an empty text/plain body of length 0 to "/" + auth token + "/" + job id
		// + "?action=release".
		client.releaseMyPrintJob(jobId);

		// Reached only if the release call returns; if it throws, the row is left untouched.
		request.setStatus("printing");
		request.setUpdated(new Date());
		// Locks the shared session around this save; resetTimeouts saves without taking the lock.
		synchronized (daoSession) {
			printRequestDao.update(request);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (dbHelper == null) {
			dbHelper = new DaoMaster.DevOpenHelper(this, "meap-mobile-db",
					null);
			database = dbHelper.getWritableDatabase();
			daoMaster = new DaoMaster(database);
			daoSession = daoMaster.newSession();
			printRequestDao = daoSession.getPrintRequestDao();
			scanRequestDao = daoSession.getScanRequestDao();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			// Cleared so that a later null check sees the helper as closed.
			dbHelper = null;
		}
	}

}
