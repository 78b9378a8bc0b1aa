package ch.dunes.vso.configuration.web.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dunes.vso.configuration.web.ActionTestCase;
import ch.dunes.vso.configuration.web.actions.network.NetworkChangeIPAction;
import ch.dunes.vso.configuration.web.actions.network.NetworkImportFileCertificateAction;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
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
import org.junit.Test;

import com.opensymphony.xwork2.ActionProxy;

@SuppressWarnings("deprecation")
public class NetworkTabTest extends ActionTestCase {

	private KeyPair keys;

	private Certificate certificate(String cn) throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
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

	private static String run(ActionProxy proxy) throws Exception {
		proxy.execute();
		return String.join("|", texts(proxy));
	}

	private String importFile(File file) throws Exception {
		ActionProxy proxy = post("networkImportFileCertificate");
		((NetworkImportFileCertificateAction) proxy.getAction()).setCertificateFile(file);
		return run(proxy);
	}

	@Test
	public void networkSavesTheChosenAddressAndRefusesNone() throws Exception {
		assertEquals("error", post("network", "selectedIp", "-1").execute());
		assertEquals("notice: The network settings have been saved.", run(post("network", "selectedIp", "127.0.0.1")));
		assertTrue(conf("network.properties").contains("network.ip.address=127.0.0.1"));
		assertEquals("error: The network settings have been saved, but they are not valid.",
				run(post("network", "selectedIp", "240.0.0.1")));
	}

	@Test
	public void changeIPShowsTheNameThenConfigurationSavesIt() throws Exception {
		ActionProxy change = post("networkChangeIP", "selectedIp", "127.0.0.1");
		assertEquals("success", change.execute());
		assertEquals(InetAddress.getLoopbackAddress().getCanonicalHostName(),
				((NetworkChangeIPAction) change.getAction()).getModel().getDNSName());
		assertEquals("success", post("networkConfiguration", "DNSName", "vco.example.org").execute());
		assertTrue(conf("network.properties").contains("network.dns.name=vco.example.org"));
	}

	@Test
	public void fileCertificateImportsThenRemoves() throws Exception {
		assertEquals("error: Select a certificate file.", importFile(null));
		File file = installPath.newFile("cert.der");
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(6 * 1024 * 1024);
		}
		assertEquals("error: The certificate file is too big.", importFile(file));
		Files.write(file.toPath(), "no certificate".getBytes());
		assertEquals("error: The file does not hold a certificate.", importFile(file));
		Files.write(file.toPath(), certificate("Trusted Host").getEncoded());
		assertEquals("notice: The certificate has been imported.", importFile(file));
		assertEquals("CN=Trusted Host", new Config_Network().getTrustedCertificates().get(0).getSubject());

		String remove = "networkCertificateRemove";
		assertEquals("notice: The certificate has been removed.", run(post(remove, "certificate", "trusted host")));
		assertTrue(new Config_Network().getTrustedCertificates().isEmpty());
		assertTrue(run(post(remove)).startsWith("error: The certificate could not be removed: no trusted"));
	}

	@Test
	public void remoteCertificateIsReadOverTls() throws Exception {
		Certificate[] chain = { certificate("localhost") };
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null);
		store.setKeyEntry("key", keys.getPrivate(), "pw".toCharArray(), chain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "pw".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5,
				InetAddress.getLoopbackAddress())) {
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
			assertEquals("", remote("https://127.0.0.1:" + server.getLocalPort()));
			assertEquals("localhost", new Config_Network().getTrustedCertificates().get(0).getAlias());
			assertEquals("notice: The certificate of this server is already trusted.", remote("127.0.0.1:" + server.getLocalPort()));
		}
		assertEquals("error: Give the URL of the server.", remote(" "));
		assertEquals("error: Give an https:// URL.", remote("http://127.0.0.1"));
		assertEquals("error: The URL is not valid.", remote("https://127.0.0.1:port"));
		assertEquals("error: The certificate of 127.0.0.1:1 could not be imported.", remote("127.0.0.1:1"));
	}

	private String remote(String url) throws Exception {
		return run(post("networkImportRemoteCertificate", "remoteServerUrl", url));
	}
}
