package com.fenrovex.cusa.meapmobile.android.client.applicationinfo;

import com.fenrovex.cusa.meapmobile.android.client.RestfulClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;

/**
 * This class provides native access to the MEAP REST API for application info.
 */
public class ApplicationInfoClient extends RestfulClient {

	/**
	 * Uses fresh, empty SessionCredentials, so application info is read without a user session;
	 * addDevice depends on this to query a device before pairing it.
	 */
	public ApplicationInfoClient(String apiRootUrl) {
		super(apiRootUrl + "/ApplicationInfo", new SessionCredentials());
	}
	
	/**
	 * Gets application info from device.
	 */
	public ApplicationInfo getApplicationInfo() {
		// An empty path requests the client's root URL itself, with no user segment.
		return this.doGetJSON("", ApplicationInfo.class);
	}

}
