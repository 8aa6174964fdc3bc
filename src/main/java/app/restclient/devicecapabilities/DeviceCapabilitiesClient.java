/*
 * A REST client whose base URL StringUtils.concatTwo forms from the device URL and
 * /DeviceCapabilities, with credentials supplied by the caller; getDeviceCapabilities maps that
 * endpoint's JSON to DeviceCapabilities.
 */
package app.restclient.devicecapabilities;

import app.net.upload.RestfulClient;

import app.util.StringUtils;

import com.fenrovex.cusa.meapmobile.android.client.devicecapabilities.DeviceCapabilities;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;

public class DeviceCapabilitiesClient extends RestfulClient
{
  public DeviceCapabilitiesClient(String deviceUrl, SessionCredentials credentials)
  {
    super(StringUtils.concatTwo(deviceUrl, "/DeviceCapabilities"), credentials);
  }

  public DeviceCapabilities getDeviceCapabilities()
  {
    String authToken = super.getAuthToken();
    // The path is "/" plus the session's auth token, so token abc requests the base URL followed
    // by /abc.
    DeviceCapabilities caps = super.getObject("/" + authToken, DeviceCapabilities.class);
    return caps;
  }
}
