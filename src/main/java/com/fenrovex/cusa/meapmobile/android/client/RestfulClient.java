/*
 * Sends HTTP requests with Basic authorization to paths under one root URL and moves bodies as
 * streams, text or Gson-converted JSON. Each request method stores its request in the shared req
 * field and adds the Authorization header from the session credentials. It then puts a fresh
 * HttpClient from getNewHttpClient into the client field, checks the status code and shuts that
 * client's connection manager down. The request methods are synchronized because req, resp,
 * client, entity and buffer are shared fields. cancelRequest is not synchronized, so it can shut
 * down the client of a request in progress. The constructor parses the root URL once for the
 * protocol and port that getNewHttpClient registers.
 */
package com.fenrovex.cusa.meapmobile.android.client;

import android.util.Base64;
import android.util.Log;

import app.net.upload.TrustAllSocketFactory;

import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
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
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Client, REST style
 *
 */
public class RestfulClient {

    private Gson gson;
    /**
     * 1024-byte staging buffer reused by every doGet through DataPipe.flow.
     */
    private byte[] buffer;
    private HttpEntity entity;
 
    private HttpResponse resp;
    private HttpClient client;
    private HttpRequestBase req;

    private String rootURL;
    private int port;
    /**
     * Milliseconds. They are read only when getNewHttpClient builds a client, so the setters
     * affect later requests only.
     */
    private int connectionTimeout;
    private int soTimeout;
    private String protocol;
    private SessionCredentials credentials;

    public RestfulClient(String rootURL, SessionCredentials credentials){
      connectionTimeout = 20000;
      soTimeout = 20000;
      this.credentials = credentials;
      buffer = new byte[1024];
      this.rootURL = rootURL;
      // Dates arrive as text with weekday, month, day, time, zone and year in US English. Text
      // that cannot be parsed sets the field to null instead of failing the whole conversion.
      gson = new GsonBuilder()
          .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
              public Date deserialize(JsonElement json, Type typeOfT,
                  JsonDeserializationContext context) {
                DateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
                try{
                  return format.parse(json.getAsString());
                }catch(ParseException e){
                  return null;
                }
              }
          }).create();
	    try {
	      URL url = new URL(rootURL);
	      port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
	      protocol = url.getProtocol();

	    } catch (MalformedURLException e) {
	      // Only logged. The port stays 0 and the protocol null, so getNewHttpClient throws inside
	      // its try and falls back to a default client.
	      Log.e("RestfulClient", "Malformed URL: ", e);
	    }
    }
    // Closes an InputStream or OutputStream and ignores any exceptions in doing so.
    private void closeQuietly (Closeable c) {
        try {
            c.close();
        } catch(Exception e) {}
    }
    /**
     * Closes both streams and shuts down the client current at call time on a new thread, so doGet
     * returns without waiting. Capturing the client keeps a later request that replaces the field
     * from being shut down.
     */
    private void closeQuietly (final InputStream in, final OutputStream out){
        final HttpClient client = this.client;
        new Thread(new Runnable(){
            @Override
            public void run() {
              closeQuietly(in);
              closeQuietly(out);
              client.getConnectionManager().shutdown();
            }
        }).start();
    }

    /**
     * Takes a Type for generic targets such as a list of a model class, which a Class token cannot
     * express.
     */
    public synchronized <T> T doGetJSON (String url, Type token) {
        return gson.<T>fromJson(doGetText(url),token);
    }

    public synchronized <T> T doGetJSON (String url, Class<T> token) {
        return gson.<T>fromJson(doGetText(url),token);
    }

    /**
     * Checked exceptions from execute propagate without a throws clause.
     */
    @SneakyThrows
    public synchronized void doDelete (String url) {
        req = new HttpDelete(makeURL(url));
        setAuth(req);

        client = getNewHttpClient();
        try {
            resp = client.execute(req);
            // Only 204 No Content counts as success. A 200 reply is reported as an HttpException
            // carrying its status.
            if (resp.getStatusLine().getStatusCode() != 204) {
                throw new HttpException(resp.getStatusLine().getStatusCode());
            }
        } finally {
            // Runs whether the request succeeded or threw.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Copies the response body into os and returns the Content-Type header value. os is closed
     * afterwards, so the caller cannot keep writing to it.
     */
    @SneakyThrows
    public synchronized String doGet (String url, OutputStream os) {
        req = new HttpGet(makeURL(url));
        setAuth(req);

        client = getNewHttpClient();
        InputStream is = null;
        try{
            resp = client.execute(req);
            // Only 200 is accepted here, unlike the 201 or 204 that writes expect.
            if (resp.getStatusLine().getStatusCode() != 200) {
                throw new HttpException(resp.getStatusLine().getStatusCode());
            }
            entity = resp.getEntity();
            if(entity != null){
              is = entity.getContent();
              DataPipe.flow(is, os, buffer);
            }
            return entity.getContentType().getValue();
        } finally {
            // Runs even when an exception is thrown. When there was no entity, is is null, and the
            // failed close is swallowed by closeQuietly.
            closeQuietly(is,os);
        }
    }

    /**
     * Decodes with the platform default charset. The text is still readable after doGet closes os,
     * because closing a ByteArrayOutputStream has no effect.
     */
    public synchronized String doGetText (String url) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        doGet(url, os);
        return os.toString();
    }

    /**
     * The entity must be set before putPostHelper, which sends whatever request req holds.
     */
    public synchronized String doPost (String url, InputStream is, String contentType, int length) {
        req = new HttpPost(makeURL(url));
        ((HttpPost)req).setEntity(new InputStreamEntity(is, length));
        return putPostHelper(is,contentType,length);
    }

    public synchronized String doPostJSON (String url, Object data, String mime) {
        return doPostText(url, gson.toJson(data), mime);
    }

    public synchronized String doPostText (String url, String data, String mime) {
        // length is the byte count, not the character count: in UTF-8, "é" is one character but 2
        // bytes.
        byte[] byteData = data.getBytes();
        return doPost(url, new ByteArrayInputStream(byteData), mime, byteData.length);
    }

    public synchronized String doPut (String url, InputStream is, String contentType, int length){
      req = new HttpPut(makeURL(url));
      ((HttpPut)req).setEntity(new InputStreamEntity(is,length));
      return putPostHelper(is,contentType,length);
    }

    /**
     * Each write of the upload calls every listener with onDataTransferred(bytesWritten, length)
     * while execute sends the body.
     */
    public synchronized String doPut(String url, InputStream is, String contentType, int length, OutputStreamProgress.UploadProgressListener... listeners) {
        req = new HttpPut(this.makeURL(url));
        ((HttpPut)req).setEntity(new ProgressInputStreamEntity(is,length,listeners));
        return putPostHelper(is,contentType,length);
    }
    /**
     * Closes the current client's connections from any thread, interrupting the request that holds
     * the lock.
     */
    public void cancelRequest () {
        if(client != null)
            client.getConnectionManager().shutdown();
    }

    /**
     * Creates a new HTTP client for the protocol and port of the root URL.
     * @return A custom client, or a default client if the custom one cannot be set up
     */
    public HttpClient getNewHttpClient() {
        // Builds a new client for each request. load(null, null) initializes an empty keystore.
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            SocketFactory socketFactory;
            // Only "http", in any case, gets plain sockets; every other protocol takes the SSL
            // branch.
            if(protocol.equalsIgnoreCase("http")) {
                socketFactory = PlainSocketFactory.getSocketFactory();
            } else {
                SSLSocketFactory sslFactory = new TrustAllSocketFactory(trusted);
                sslFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                socketFactory = sslFactory;
            }
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
            HttpConnectionParams.setSoTimeout(params, soTimeout);
            SchemeRegistry registry = new SchemeRegistry();
            Log.d("RestfulClient", "Protocol: " + protocol);
            // Only the root URL's scheme and port are registered, so request URIs must use that
            // same scheme.
            registry.register(new Scheme(protocol, socketFactory, port));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any failure, including a null protocol left by a malformed root URL, gives a client
            // with library defaults. The configured timeouts do not apply to it.
            return new DefaultHttpClient();
        }
    }

    public String getAuthToken () {
        return credentials.getAuthToken();
    }

    public int getConnectionTimeout () {
        return connectionTimeout;
    }

    public int getSoTimeout () {
        return soTimeout;
    }

    public void setConnectionTimeout (int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSoTimeout (int soTimeout) {
        this.soTimeout = soTimeout;
    }

    private URI makeURL (String url) {
        // URI.create throws IllegalArgumentException for invalid syntax, such as an unescaped
        // space in the path.
        return URI.create(rootURL + url);
    }

    /**
     * @param data Data to upload to the server
     * @param contentType MIME type to use for the upload
     * @param length Length of the given {@code data}
     * @return Location header of the server response, or an empty string if there is none
     * @throws HttpException
     * @throws IOException
     */
    @SneakyThrows
    private synchronized String putPostHelper(final InputStream data, String contentType, int length) {

        // Relies on the caller having already stored the request, with its entity, in req.
        setAuth(req);
        client = getNewHttpClient();

        try {
            // Sent as a request header because the entities built by the callers carry no content
            // type.
            req.setHeader("Content-Type",contentType);
            resp = client.execute(req);
            // 201 Created and 204 No Content are accepted. Any other status, including 200,
            // throws.
            if (resp.getStatusLine().getStatusCode() != 201
                    && resp.getStatusLine().getStatusCode() != 204) {
                throw new HttpException(resp.getStatusLine().getStatusCode());
            }
            // A 204 reply without a Location header returns "".
            if (resp.getFirstHeader("Location") == null) {
                return "";
            }
            return resp.getFirstHeader("Location").getValue();
        } finally {
            // Closes the upload stream and shuts down synchronously, unlike the background close
            // in doGet.
            closeQuietly(data);
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Adds authentication parameters to the given request.
     */
    private void setAuth (HttpRequestBase req) {
        // setHeader replaces any Authorization header already on the request.
        req.setHeader("Authorization", getAuthString(credentials));
    }

    /**
     * Token "ab" and password "cd" join to "ab:cd" and encode to "Basic YWI6Y2Q=". NO_WRAP keeps
     * Base64 from inserting line breaks into the header value.
     */
    public static String getAuthString (SessionCredentials credentials) {
        String plainAuth = credentials.getAuthToken() + ":" + credentials.getSessionPassword();
        // Uses the platform default charset, so non-ASCII credentials encode according to the
        // device.
        byte[] bytesAuth = plainAuth.getBytes();

        String encoded = Base64.encodeToString(bytesAuth, Base64.NO_WRAP);
        return "Basic " + encoded;
    }
}
