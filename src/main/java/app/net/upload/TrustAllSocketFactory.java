/*
 * Apache HTTP SSL socket factory whose sockets come from its own TLS context instead of the key
 * store handed to the parent constructor. The context is initialized with one X509TrustManager
 * whose client and server checks return without throwing, so no certificate chain is rejected
 * during the handshake.
 */
package app.net.upload;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Socket factory that passes any SSL certificate
 *
 */

public class TrustAllSocketFactory extends SSLSocketFactory {
	/**
	 * getInstance throws NoSuchAlgorithmException if TLS is unavailable, which is why the
	 * constructor declares it.
	 */
	public SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSocketFactory(KeyStore keyStore)
		throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		super(keyStore);

		X509TrustManager trustManager =
			new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
				} // checkClientTrusted()

				@Override
				public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
				} // checkServerTrusted()

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				} // getAcceptedIssuers()
			};

		// Null key managers and a null random source let SSLContext use its defaults; init must
		// finish before any createSocket call.
		sslContext.init(null, new TrustManager[] { trustManager }, null);
	} // TrustAllSocketFactory()

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	} // createSocket()

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	} // createSocket()
} // class TrustAllSocketFactory
