/*
 * Drives the network tab's actions through action proxies and checks each result code and the
 * messages a user would see, then reads back what was stored. The tests cover the server address,
 * the DNS name, and a trusted certificate imported from a file or from a live TLS server, then
 * removed. Message checks go through run, so a single equality compares the whole output of an
 * action.
 */
package ch.dunes.vso.configuration.web.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dunes.vso.configuration.web.ActionTestCase;
import ch.dunes.vso.configuration.web.TlsServer;
import ch.dunes.vso.configuration.web.actions.network.NetworkChangeIPAction;
import ch.dunes.vso.configuration.web.actions.network.NetworkImportFileCertificateAction;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyPair;

import org.junit.Test;

import com.opensymphony.xwork2.ActionProxy;

public class NetworkTabTest extends ActionTestCase {

	/**
	 * Joining with | keeps several messages comparable as one string. A run with no message gives
	 * the empty string, which the first remote import expects.
	 */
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
		// The -1 selection stands for no address, and only the result code is checked.
		assertEquals("error", post("network", "selectedIp", "-1").execute());
		assertEquals("notice: The network settings have been saved.", run(post("network", "selectedIp", "127.0.0.1")));
		assertTrue(conf("network.properties").contains("network.ip.address=127.0.0.1"));
		// The address is still written, yet reported as not valid, unlike the loopback address
		// above.
		assertEquals("error: The network settings have been saved, but they are not valid.",
				run(post("network", "selectedIp", "240.0.0.1")));
	}

	@Test
	public void changeIPShowsTheNameThenConfigurationSavesIt() throws Exception {
		ActionProxy change = post("networkChangeIP", "selectedIp", "127.0.0.1");
		assertEquals("success", change.execute());
		// The expected name comes from resolving the loopback address on this host, so the test
		// does not depend on it being localhost.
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
			// 6 * 1024 * 1024 = 6,291,456 bytes. The too-big message shows that the size is
			// checked before the content is parsed.
			raf.setLength(6 * 1024 * 1024);
		}
		assertEquals("error: The certificate file is too big.", importFile(file));
		// Files.write truncates the existing file, so it now holds just these 14 bytes.
		Files.write(file.toPath(), "no certificate".getBytes());
		assertEquals("error: The file does not hold a certificate.", importFile(file));
		KeyPair keys = TlsServer.keys();
		Files.write(file.toPath(), TlsServer.certificate("Trusted Host", "Trusted Host", keys.getPublic(), keys.getPrivate()).getEncoded());
		assertEquals("notice: The certificate has been imported.", importFile(file));
		assertEquals("CN=Trusted Host", new Config_Network().getTrustedCertificates().get(0).getSubject());

		String remove = "networkCertificateRemove";
		// The name is given in lower case, and removal still finds the certificate.
		assertEquals("notice: The certificate has been removed.", run(post(remove, "certificate", "trusted host")));
		assertTrue(new Config_Network().getTrustedCertificates().isEmpty());
		// With no certificate parameter and nothing left trusted, only the start of the error
		// message is fixed.
		assertTrue(run(post(remove)).startsWith("error: The certificate could not be removed: no trusted"));
	}

	@Test
	public void remoteCertificateIsReadOverTls() throws Exception {
		try (TlsServer server = new TlsServer("localhost")) {
			assertEquals("", remote("https://127.0.0.1:" + server.getPort()));
			assertEquals("localhost", new Config_Network().getTrustedCertificates().get(0).getAlias());
			// A bare host:port is accepted too, so the scheme may be left out but must be https
			// when it is given.
			assertEquals("notice: The certificate of this server is already trusted.", remote("127.0.0.1:" + server.getPort()));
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
