/*
 * Wraps the device's scan REST resource, rooted at the API root plus "/Scan". It mirrors the print
 * client: jobs are addressed per user as "/{userId}/{scanJobId}", and a user's list as
 * "/{userId}". The "My" methods use the session's auth token as the user segment.
 */
package com.fenrovex.cusa.meapmobile.android.client.scan;

import com.google.gson.reflect.TypeToken;

import com.fenrovex.cusa.meapmobile.android.client.MIMETypes;
import com.fenrovex.cusa.meapmobile.android.client.RestfulClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.util.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * This class provides native access to the MEAP REST API for scanning.
 */
public class ScanClient extends RestfulClient {

	public ScanClient(String apiRootUrl, SessionCredentials credentials) {
		super(apiRootUrl + "/Scan", credentials);
	}
	
	public List<ScanJob> getScanJobs(String userId) {
		// A TypeToken is used so Gson keeps the ScanJob element type that erasure would otherwise
		// lose.
		Type listType = new TypeToken<ArrayList<ScanJob>>(){}.getType();
		return doGetJSON("/" + userId, listType);
	}
	
	public  String createMyScanJob(ScanJob scanJob) throws ClientProtocolException {
		// The job comes before the user ID here, the reverse of the delete and get methods.
		return createScanJob(scanJob, getAuthToken());
	}
	
	public String createScanJob(ScanJob scanJob, String userID) {
		// The job is posted as JSON with the scan-job MIME type, and the returned string is
		// reduced to a job ID by convertURLToID.
		return StringUtils.convertURLToID(doPostJSON("/" + userID, scanJob, MIMETypes.MIME_SCAN_JOB));
	}
	
	public void deleteMyScanJob(String scanJobId) {
		doDelete("/" + getAuthToken() + "/" + scanJobId);
	}
	
	public void deleteScanJob(String userId, String scanJobId) {
		doDelete("/" + userId + "/" + scanJobId);
	}

	public ScanJob getMyScanJob(String scanJobId) {
		return getScanJob(getAuthToken(), scanJobId);
	}

	public List<ScanJob> getMyScanJobs() {
		return getScanJobs(getAuthToken());
	}
	
	public ScanJob getScanJob(String userId, String scanJobId) {
		return doGetJSON("/" + userId + "/" + scanJobId, ScanJob.class);
	}
}
