/*
 * Connects to a TLS server named by a URL or by host[:port] and returns the certificate chain the
 * server presents. The constructor works out the host and port once. Each call to
 * getPeerCertificates opens a new connection, using a trust manager that checks nothing so the
 * handshake finishes whatever the chain is. CertChainValidator reads the host through toUrl in the
 * same way and then judges the chain itself.
 */
package ch.dunes.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Reads the certificate chain of a TLS server (<code>https://host[:port]</code> or <code>host[:port]</code>), whatever
 * the chain is.
 */
public class SSLCertificateGetter {

	/**
	 * Milliseconds, used both as the connect timeout and as the read timeout during the handshake.
	 */
	private static final int TIMEOUT = 10000;

	private final String host;
	private final int port;

	public SSLCertificateGetter(String url) throws IOException {
		URL parsed = toUrl(url);
		host = parsed.getHost();
		port = parsed.getPort() < 0 ? 443 : parsed.getPort();
	}

	/** @return the URL, https:// when it names no scheme */
	public static URL toUrl(String url) throws MalformedURLException {
		return new URL(url.contains("://") ? url : "https://" + url);
	}

	public Certificate[] getPeerCertificates() throws IOException, NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new AcceptAll() }, null);
		// The plain socket is connected first so that the connect timeout applies. The TLS socket
		// is layered on top of it with autoClose false, so each try block closes its own socket.
		try (Socket plain = new Socket()) {
			plain.connect(new InetSocketAddress(host, port), TIMEOUT);
			plain.setSoTimeout(TIMEOUT);
			try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, false)) {
				socket.startHandshake();
				// The session's chain starts with the server's own certificate, followed by any
				// issuers the server sent.
				return socket.getSession().getPeerCertificates();
			}
		}
	}

	/** Accepts any chain: the chain is read, not trusted. */
	private static class AcceptAll extends X509ExtendedTrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
