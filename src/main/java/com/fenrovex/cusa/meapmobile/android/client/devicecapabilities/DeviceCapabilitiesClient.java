package com.fenrovex.cusa.meapmobile.android.client.devicecapabilities;

import com.fenrovex.cusa.meapmobile.android.client.RestfulClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;

/**
 * This class provides native access to the MEAP REST API for device capabilities.
 */
public class DeviceCapabilitiesClient extends RestfulClient {

	public DeviceCapabilitiesClient(String apiRootUrl, SessionCredentials credentials) {
		super(apiRootUrl + "/DeviceCapabilities", credentials);
	}
	
	/** Get device capabilities for the specific user */
	public DeviceCapabilities getDeviceCapabilities(String userId) {
		// userId is appended as a path segment exactly as given; nothing here encodes it.
		return doGetJSON("/" + userId, DeviceCapabilities.class);
	}
	
	/**
	 * The auth token from this client's credentials is used as the user ID path segment.
	 */
	public DeviceCapabilities getMyDeviceCapabilities() {
		return getDeviceCapabilities(getAuthToken());
	}
	
}
