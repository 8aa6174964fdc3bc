/*
 * Sends HTTP requests with a Basic Authorization header to paths under a base URL, and maps JSON
 * bodies to and from objects with Gson. Each request method builds its URI from baseUrl plus a
 * path, adds the auth header, creates a fresh HttpClient, executes, checks for the expected status
 * codes and shuts that client down. The request, response, entity and client live in shared
 * fields, so the request methods lock the instance. postStream depends on postRaw having set
 * this.request first. Checked exceptions leave as unchecked ones through sneakyThrow.
 */
package app.net.upload;

import android.util.Base64;
import android.util.Log;

import com.fenrovex.cusa.meapmobile.android.client.DataPipe;
import com.fenrovex.cusa.meapmobile.android.client.HttpException;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class RestfulClient
{
  public String baseUrl;
  /**
   * Reused copy buffer for DataPipe.flow; downloadTo touches it only inside its synchronized
   * block, so concurrent downloads on one instance do not share it at the same time.
   */
  public byte[] buffer = new byte[1024];
  public SessionCredentials credentials;
  public HttpClient client;
  public HttpRequestBase request;
  public HttpResponse response;
  public HttpEntity entity;
  public Gson gson;
  /**
   * Milliseconds, so 20000 is 20 seconds; both values are read when each client is built, so a
   * change takes effect on the next request.
   */
  public int connectionTimeout = 20000;
  public int socketTimeout = 20000;
  /**
   * Port and protocol come from the base URL in the constructor and stay 0 and null if that URL is
   * malformed.
   */
  public int port;
  public String protocol;

  public RestfulClient(String url, SessionCredentials creds)
  {
    this.credentials = creds;
    
    this.baseUrl = url;
    // Parses Date.toString-style text in US locale; text that fails to parse yields a null Date
    // rather than an error. A new SimpleDateFormat per call avoids sharing that non-thread-safe
    // class across threads.
    JsonDeserializer<Date> dateDeserializer = new JsonDeserializer<Date>()
    {
      public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      {
        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
        try
        {
          date = format.parse(json.getAsString());
        }
        catch (ParseException ignored)
        {
        }
        return date;
      }
    };
    // builds the JSON mapper with the date deserializer registered for Date
    gson = new GsonBuilder().registerTypeAdapter(Date.class, dateDeserializer).create();
    try
    {
      URL urlObj = new URL(url);
      this.port = urlObj.getPort() == -1 ? urlObj.getDefaultPort() : urlObj.getPort();
      this.protocol = urlObj.getProtocol();
    }
    catch (MalformedURLException e)
    {
      Log.e("RestfulClient", "Malformed URL: ", e);
    }
  }

  public synchronized void delete(String method)
  {
    try
    {
      this.request = new HttpDelete(buildUri(method));
      addAuthHeader(this.request);
      this.client = createHttpClient();
      try
      {
        this.response = this.client.execute(this.request);
        // Only 204 counts as success; any other code, even 200, throws HttpException carrying that
        // code, and the finally block still shuts the client down.
        if (this.response.getStatusLine().getStatusCode() != 204) {
          throw new HttpException(this.response.getStatusLine().getStatusCode());
        }
      }
      catch (IOException e)
      {
        throw e;
      }
      finally
      {
        this.client.getConnectionManager().shutdown();
      }
    }
    catch (Throwable e)
    {
      // Rethrows the original exception, checked or not, without wrapping it.
      throw sneakyThrow(e);
    }
  }

  public String downloadTo(String method, OutputStream out)
  {
    try
    {
      // The lock is held through the whole download and until the closer thread has been started.
      synchronized (this)
      {
        this.request = new HttpGet(buildUri(method));
        addAuthHeader(this.request);
        this.client = createHttpClient();

        InputStream in = null;
        try
        {
          this.response = this.client.execute(this.request);
          if (this.response.getStatusLine().getStatusCode() != 200) {
            throw new HttpException(this.response.getStatusLine().getStatusCode());
          }
          this.entity = this.response.getEntity();
          if (this.entity != null)
          {
            in = this.entity.getContent();

            // Copies the whole body into the caller's stream before the content type is read.
            DataPipe.flow(in, out, this.buffer);
          }
          return this.entity.getContentType().getValue();
        }
        catch (IOException e)
        {
          throw e;
        }
        finally
        {
          // Runs after success and failure alike, and it also closes the caller's out stream. If
          // the status check throws, in is still null; closing it inside ConnectionCloser throws a
          // NullPointerException that its catch swallows, and the connection manager is still shut
          // down.
          new Thread(new ConnectionCloser(this, in, out)).start();
        }
      }
    }
    catch (Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  public String getAuthToken()
  {
    SessionCredentials creds = this.credentials;
    return creds.getAuthToken();
  }

  /**
   * The body is buffered in memory and decoded with the platform default charset before Gson maps
   * it; the nested lock on the same object is reentrant. Closing a ByteArrayOutputStream has no
   * effect, so the later close by ConnectionCloser does not affect the text already read.
   */
  public <T> T getObject(String method, Class<T> clazz)
  {
    synchronized (this)
    {
      Gson gson = this.gson;
      String json;
      synchronized (this)
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        downloadTo(method, out);
        json = out.toString();
      }
      return gson.fromJson(json, clazz);
    }
  }

  public String postObject(String url, Object obj, String contentType)
  {
    String location;
    synchronized (this)
    {
      String json = this.gson.toJson(obj);
      // The byte count, not the character count, is passed as the content length, so multibyte
      // characters are measured correctly.
      byte[] postData = json.getBytes();
      synchronized (this)
      {
        location = postRaw(url, new ByteArrayInputStream(postData), contentType, postData.length);
      }
    }
    return location;
  }

  public synchronized String postRaw(String url, InputStream in, String contentType, int contentLength)
  {
    // Sets this.request before postStream runs, since postStream sends whatever request is stored
    // in that field.
    this.request = new HttpPost(buildUri(url));
    InputStreamEntity entity = new InputStreamEntity(in, contentLength);
    ((HttpPost)this.request).setEntity(entity);

    return postStream(in, contentType);
  }

  public final synchronized String postStream(InputStream in, String contentType)
  {
    try
    {
      addAuthHeader(this.request);
      this.client = createHttpClient();


      // Returned when the response has no Location header.
      String locationStr = "";
      try
      {
        this.request.setHeader("Content-Type", contentType);
        this.response = this.client.execute(this.request);
        // Both 201 and 204 count as success; a 200, for example, throws HttpException(200).
        if ((this.response.getStatusLine().getStatusCode() != 201) && (this.response.getStatusLine().getStatusCode() != 204)) {
          throw new HttpException(this.response.getStatusLine().getStatusCode());
        }
        if (this.response.getFirstHeader("Location") != null) {
          return this.response.getFirstHeader("Location").getValue();
        }

        return locationStr;
      }
      catch (IOException e)
      {
        throw e;
      }
      finally
      {
        try
        {
          // The request body stream is closed whatever the outcome.
          in.close();
        }
        catch (Exception e) {}
        this.client.getConnectionManager().shutdown();
      }
    }
    catch (Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  /**
   * Registers a single scheme for this.protocol on this.port: plain sockets for "http" and
   * SSLSocketFactory for any other protocol.
   */
  public HttpClient createHttpClient()
  {
    DefaultHttpClient client = null;
    try
    {
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

      trustStore.load(null, null);
      SocketFactory sf=null;
      if (this.protocol.equalsIgnoreCase("http"))
      {
        sf = PlainSocketFactory.getSocketFactory();
      }
      else
      {
        sf = new TrustAllSocketFactory(trustStore);
        ((SSLSocketFactory)sf).setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
      }
      BasicHttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, "UTF-8");

      HttpConnectionParams.setConnectionTimeout(params, this.connectionTimeout);

      HttpConnectionParams.setSoTimeout(params, this.socketTimeout);

      SchemeRegistry registry = new SchemeRegistry();
      Log.d("RestfulClient", "Protocol: " + this.protocol);
      registry.register(new Scheme(this.protocol, sf, this.port));

      ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
      client = new DefaultHttpClient(ccm, params);
    }
    catch (Exception e)
    {
      // Any failure in the setup above falls back to a default client without the timeouts or
      // scheme; for example, a malformed base URL leaves protocol null, and equalsIgnoreCase then
      // throws a NullPointerException that lands here.
      client = new DefaultHttpClient();
    }
    return client;
  }

  public final URI buildUri(String method)
  {
    // Plain concatenation with no separator added, so a base ending in /ApplicationInfo plus
    // "/abc" gives /ApplicationInfo/abc.
    String uri = this.baseUrl + method;
    return URI.create(uri);
  }

  public void setConnectionTimeout(int timeout)
  {
    this.connectionTimeout = timeout;
  }
  
  public final void addAuthHeader(HttpRequestBase httpRequestBase) {
	  String sessionId = this.credentials.getAuthToken();
	  String password = this.credentials.getSessionPassword();
	  
	  // With token abc and password xyz, this gives "abc:xyz", and the header becomes "Basic
	  // YWJjOnh5eg==". NO_WRAP keeps line breaks out of the header value.
	  String loginStr = sessionId + ':' + password;
	  httpRequestBase.setHeader("Authorization", "Basic " + Base64.encodeToString(loginStr.getBytes(), Base64.NO_WRAP));
  }

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased at run time, so the exception propagates unchanged. The
    // RuntimeException return type only lets callers write throw sneakyThrow(e), which the
    // compiler treats as ending the path.
    throw (T) thrown;
  }
}
