/*
 * Wraps the device's "/Scan" endpoint: submitJob posts a scan job under the auth token and turns
 * the returned URL into a job id, and deleteJob removes a job by that id.
 */
package app.scan;

import app.net.upload.RestfulClient;
import app.util.StringUtils;

import com.fenrovex.cusa.meapmobile.android.client.scan.ScanJob;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;

public class ScanService2 extends RestfulClient
{
    public String submitJob(ScanJob scanJob)
    {
        String uri = "/" + getAuthToken();
        return com.fenrovex.cusa.meapmobile.android.util.StringUtils.convertURLToID(postObject(uri, scanJob, "meapmobile/scanjob+json"));
    }

    public void deleteJob(String jobId)
    {
        String uri = "/" + getAuthToken() + "/" + jobId;
        delete(uri);
    }

    public ScanService2(String rootUrl, SessionCredentials credentials)
    {
        super(StringUtils.concatTwo(rootUrl, "/Scan"), credentials);
    }
}
