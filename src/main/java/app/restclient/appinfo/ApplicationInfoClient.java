/*
 * A REST client whose base URL StringUtils.concatTwo forms from the host URL and /ApplicationInfo,
 * using a newly built SessionCredentials.
 */
package app.restclient.appinfo;

import app.net.upload.RestfulClient;

import app.util.StringUtils;

import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;

public class ApplicationInfoClient extends RestfulClient
{
  public ApplicationInfoClient(String hostUrl)
  {
    super(StringUtils.concatTwo(hostUrl, "/ApplicationInfo"), new SessionCredentials());
  }
}
