package ch.dunes.vso.configuration.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/** A TLS server on 127.0.0.1 with a self-signed certificate it generates; it only does handshakes. */
@SuppressWarnings("deprecation")
public class TlsServer implements AutoCloseable {

	private final SSLServerSocket server;

	public final Certificate certificate;

	public static Certificate certificate(KeyPair keys, String cn) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.ONE);
		X500Principal name = new X500Principal("CN=" + cn);
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		gen.setNotBefore(new Date());
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSA");
		byte[] der = gen.generate(keys.getPrivate()).getEncoded();
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	public TlsServer(String cn) throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		certificate = certificate(keys, cn);
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null);
		store.setKeyEntry("key", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "pw".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					socket.startHandshake();
				} catch (IOException e) {
					// next client
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public int getLocalPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}
}
