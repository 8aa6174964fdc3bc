/*
 * Transfers files under the "/File" path of a device's root URL, with every path prefixed by the
 * session auth token, as in "/<token>/<filePath>". Both uploads build an HttpPut into the
 * inherited request field and send it inside synchronized(this), so two uploads on one instance
 * cannot swap requests. The chunked variant wraps the stream in an UploadEntity that reports
 * progress to the given listeners.
 */
package app.files;

import app.net.upload.ProgressOutputStream;
import app.net.upload.RestfulClient;
import app.net.upload.UploadEntity;
import app.util.StringUtils;

import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;

public class FileService extends RestfulClient
{
    public void download(String filePath, OutputStream streamWriter)
    {
        String uri = "/" + getAuthToken() + "/" + filePath;
        downloadTo(uri, streamWriter);
    }

    public void upload(String filePath, String streamName, InputStream streamReader, int fileSize)
    {
        String uri = "/" + getAuthToken() + "/" + filePath;
        synchronized (this)
        {
            request = new HttpPut(buildUri(uri));
            HttpPut httpPut = (HttpPut) request;
            // fileSize is passed as the entity's content length, so it must match the bytes the
            // stream yields.
            httpPut.setEntity(new InputStreamEntity(streamReader, fileSize));
            postStream(streamReader, streamName);
        }
    }

    public void uploadChunked(String filePath, String streamName, InputStream streamReader, int fileSize, ProgressOutputStream.ProgressListener... listeners)
    {
        String uri = "/" + getAuthToken() + "/" + filePath;
        synchronized (this)
        {
            request = new HttpPut(buildUri(uri));
            HttpPut httpPut = (HttpPut) request;
            httpPut.setEntity(new UploadEntity(streamReader, fileSize, listeners));
            postStream(streamReader, streamName);
        }
    }

    public FileService(String rootUrl, SessionCredentials credentials)
    {
        super(StringUtils.concatTwo(rootUrl, "/File"), credentials);
    }
}
