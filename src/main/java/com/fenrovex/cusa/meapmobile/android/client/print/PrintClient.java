/*
 * Wraps the device's print REST resource, rooted at the API root plus "/Print". Each job is
 * addressed as "/{userId}/{printJobId}", and a user's job list as "/{userId}". The "My" methods
 * fill the user segment with the session's auth token, so they act on the current session's own
 * jobs. All HTTP, JSON and credential handling comes from RestfulClient.
 */
package com.fenrovex.cusa.meapmobile.android.client.print;

import com.google.gson.reflect.TypeToken;

import com.fenrovex.cusa.meapmobile.android.client.MIMETypes;
import com.fenrovex.cusa.meapmobile.android.client.RestfulClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * This class provides native access to the MEAP REST API for printing.
 */
public class PrintClient extends RestfulClient {

	public PrintClient(String apiRootUrl, SessionCredentials credentials) {
		super(apiRootUrl + "/Print", credentials);
	}
	
	public List<PrintJob> getPrintJobs(String userId) {
		// An anonymous TypeToken subclass keeps the generic element type, which erasure would
		// otherwise drop, so Gson can build a list of PrintJob objects rather than untyped maps.
		Type listType = new TypeToken<ArrayList<PrintJob>>(){}.getType();
		return doGetJSON("/" + userId, listType);		
	}
	
	public String createMyPrintJob(PrintJob printJob) throws ClientProtocolException {
		// createPrintJob takes the job first and the user second, the opposite order from the
		// other two-argument methods here.
		return createPrintJob(printJob, getAuthToken());
	}
	
	public String createPrintJob(PrintJob printJob, String userID) {
		// The job is posted as JSON with the print-job MIME type, and the string doPostJSON
		// returns is passed through convertURLToID to produce the returned ID.
		return StringUtils.convertURLToID(doPostJSON("/" + userID, printJob, MIMETypes.MIME_PRINT_JOB));
	}
	
	public void deleteMyPrintJob(String printJobId) {
		doDelete("/" + getAuthToken() + "/" + printJobId);
	}
	
	public void deletePrintJob(String userId, String printJobId) {
		doDelete("/" + userId + "/" + printJobId);
	}

	public PrintJob getMyPrintJob(String printJobId) {
		return getPrintJob(getAuthToken(), printJobId);
	}
	
	public List<PrintJob> getMyPrintJobs() {
		return getPrintJobs(getAuthToken());
	}

	public PrintJob getPrintJob(String userId, String printJobId) {
		return doGetJSON("/" + userId + "/" + printJobId, PrintJob.class);
	}
	
	public void releaseMyPrintJob(String printJobId) {
		// Release is a POST to the job path with the query "?action=release" and an empty
		// plain-text body of length 0.
		doPost("/" + getAuthToken() + "/" + printJobId + "?action=release", new ByteArrayInputStream(new byte[0]), MIMETypes.MIME_PLAIN_TEXT, 0);
	}

}
