/*
 * Gives tests a TLS endpoint. It makes an RSA key pair and a one-day self-signed certificate,
 * keeps them in an in-memory PKCS12 store, and listens on a free loopback port. A daemon thread
 * accepts each client, completes the handshake and closes the socket, so a client sees the
 * certificate but no data. Tests trust or leave untrusted the public certificate to drive trust
 * checks.
 */
package ch.dunes.vso.configuration.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * A TLS server on the loopback address with a self-signed certificate for the given common name.
 */
@SuppressWarnings("deprecation")
public class TlsServer implements AutoCloseable {

	/**
	 * Public so tests can add it to the trust store and compare it with the certificate that was
	 * imported.
	 */
	public final X509Certificate certificate;
	private final SSLServerSocket server;
	private final Thread thread;

	public static X509Certificate certificate(String issuer, String cn, PublicKey key, PrivateKey signer) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(new X500Principal("CN=" + issuer));
		gen.setSubjectDN(new X500Principal("CN=" + cn));
		gen.setNotBefore(new Date());
		// Valid from now for 86400000 ms, which is one day.
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA256WithRSA");
		byte[] der = gen.generate(signer).getEncoded();
		// Re-parsed from its DER encoding through the standard X.509 CertificateFactory.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	public static KeyPair keys() throws Exception {
		return KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public TlsServer(String cn) throws Exception {
		KeyPair keys = keys();
		// Issuer and subject are the same name and the certificate is signed with its own private
		// key, so it is self-signed.
		certificate = certificate(cn, cn, keys.getPublic(), keys.getPrivate());
		KeyStore store = KeyStore.getInstance("PKCS12");
		// load(null) creates an empty store; setKeyEntry fails on a store that was never loaded.
		store.load(null);
		store.setKeyEntry("key", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The same password must unlock the key that protected it in the store.
		kmf.init(store, "pw".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and randomness select the defaults; no client certificate is
		// requested.
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 takes a free port, read back through getPort.
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					// No data is ever read, so the handshake is started explicitly to send the
					// certificate.
					socket.startHandshake();
				} catch (IOException e) {
					// next client
				}
			}
		});
		// A daemon thread never keeps the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Closes the server socket and waits for the thread that may still take one last client. */
	public void close() throws Exception {
		// Closing the socket makes accept throw, so the loop sees isClosed and ends, letting join
		// return.
		server.close();
		thread.join();
	}
}
