/*
 * Closes a download's input and output streams and then shuts down the HTTP client's connection
 * manager. RestfulClient runs it on its own thread. An error while closing either stream is
 * swallowed, so the shutdown still runs.
 */
package app.net.upload;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.HttpClient;

public class ConnectionCloser implements Runnable
{
  public final InputStream input;
  public final OutputStream output;
  public final RestfulClient owner;
  public final HttpClient client;

  public void run()
  {
	RestfulClient owner = this.owner;
    InputStream input = this.input;
    if (owner == null) {
      throw null;
    }
    try
    {
      input.close();
    }
    catch (Exception e)
    {
    }
    owner = this.owner;
    OutputStream output = this.output;
    if (owner == null)
      throw null;
    try
    {
      output.close();
    }
    catch (Exception e)
    {
    }
    this.client.getConnectionManager().shutdown();
  }

  public ConnectionCloser(RestfulClient client, InputStream in, OutputStream out)
  {
    this.owner = client;
    // Captures the owner's client at construction, so a later request that replaces the owner's
    // client field does not change which client is shut down here.
    this.client = client.client;
    this.input = in;
    this.output = out;
  }
}
