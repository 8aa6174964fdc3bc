package app.print;

import app.net.upload.RestfulClient;
import app.util.StringUtils;

import com.fenrovex.cusa.meapmobile.android.client.print.PrintJob;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;

public class PrintService2 extends RestfulClient
{
    /**
     * Posts the job under the auth token with the print job media type and returns the job id, the
     * last segment of the Location header.
     */
    public String submitJob(PrintJob printJob)
    {
        String uri = "/" + getAuthToken();
        return com.fenrovex.cusa.meapmobile.android.util.StringUtils.convertURLToID(postObject(uri, printJob, "meapmobile/printjob+json"));
    }

    public void deleteJob(String jobId)
    {
        String uri = "/" + getAuthToken() + "/" + jobId;
        delete(uri);
    }

    public PrintJob getJob(String jobId)
    {
        String uri = "/" + getAuthToken() + "/" + jobId;
        return getObject(uri, PrintJob.class);
    }

    /**
     * Paths here are relative to rootUrl + "/Print"; jobId is appended without encoding.
     */
    public PrintService2(String rootUrl, SessionCredentials credentials)
    {
        super(StringUtils.concatTwo(rootUrl, "/Print"), credentials);
    }
}
