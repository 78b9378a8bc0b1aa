/*
 * Checks the key store tab: creating a self-signed certificate, exporting and importing it with a
 * password, and importing a PEM certificate chain. Each helper clears the request, posts one
 * action and, for the uploads, sets the file on the action before running it. The tab stays
 * disabled until database.properties names a server database, so every test calls
 * selectServerDatabase() first. The chain test builds its certificates with TlsServer, signing
 * either the server's own exported key or a foreign key with a test CA key pair.
 */
package ch.dunes.vso.configuration.web.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dunes.vso.configuration.web.ActionTestCase;
import ch.dunes.vso.configuration.web.TlsServer;
import ch.dunes.vso.configuration.web.actions.keystore.KeyStoreExportAction;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.actions.keystore.KeyStoreImportAction;
import ch.dunes.vso.configuration.web.actions.keystore.KeyStoreImportCertificateChainAction;
import ch.dunes.vso.configuration.web.commons.keystore.Config_KeyStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

import com.opensymphony.xwork2.ActionProxy;

public class KeyStoreTabTest extends ActionTestCase {

	/**
	 * The organization, unit and country are fixed; callers read the outcome from the invocation's
	 * result code.
	 */
	private ActionProxy create(String commonName) throws Exception {
		request.removeAllParameters();
		ActionProxy proxy = post("keystoreCreate", "commonName", commonName, "organization", "Acme", "organizationalUnit", "IT",
				"selectedCountry", "CH");
		proxy.execute();
		return proxy;
	}

	private Config_KeyStore keyStore(ActionProxy proxy) {
		return (Config_KeyStore) ((BaseAction) proxy.getAction()).getConfigurationEntry("certificate").getConfigElement();
	}

	private File export(String password) throws Exception {
		request.removeAllParameters();
		ActionProxy proxy = post("keystoreExport", "password", password);
		// Skips rendering the result, so the export stream is still unread when it is copied
		// below.
		proxy.setExecuteResult(false);
		assertEquals("export", proxy.execute());
		File file = installPath.newFile();
		// newFile() has already created the file, so REPLACE_EXISTING is needed for the copy to
		// overwrite it.
		Files.copy(((KeyStoreExportAction) proxy.getAction()).getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	private void selectServerDatabase() throws Exception {
		// Without database.properties creating returns disabled; writing a file that holds only a
		// server database name enables the tab.
		assertEquals("disabled", create("vco.example.org").getInvocation().getResultCode());
		File file = new File(installPath.getRoot(), "conf/database.properties");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "database.name=PostgreSQL\n".getBytes());
	}

	@Test
	public void createMakesASelfSignedCertificate() throws Exception {
		selectServerDatabase();
		// A single-label name such as "vco" is rejected with input.
		assertEquals("input", create("vco").getInvocation().getResultCode());
		assertEquals(Arrays.asList("error: The names cannot hold a '+'."), texts(create("vco+1.example.org")));
		ActionProxy proxy = create("vco.example.org");
		assertEquals("success", proxy.getInvocation().getResultCode());
		// The issuer is the certificate's own name, so the certificate is self-signed, in the
		// order C, OU, O, CN.
		assertEquals("C=CH,OU=IT,O=Acme,CN=vco.example.org", keyStore(proxy).getIssuer());
		assertTrue(new File(installPath.getRoot(), "conf/security/vmo.keystore").isFile());
	}

	@Test
	public void exportedFileImportsBackWithItsPassword() throws Exception {
		selectServerDatabase();
		create("first.example.org");
		request.removeAllParameters();
		// Posting the export without a password returns success, not the export result.
		assertEquals("success", post("keystoreExport").execute());
		File exported = export("secret");
		// load throws if the file is not PKCS12 or the password does not open it, so this line
		// checks the exported format.
		KeyStore.getInstance("PKCS12").load(Files.newInputStream(exported.toPath()), "secret".toCharArray());
		// The second create replaces the certificate, so a successful import can be told apart by
		// the first name.
		create("second.example.org");

		assertEquals(Arrays.asList("error: The certificate could not be imported."), texts(importKeyStore(exported, "wrong")));
		ActionProxy proxy = importKeyStore(exported, "secret");
		assertEquals("success", proxy.getInvocation().getResultCode());
		assertTrue(keyStore(proxy).getSubject().endsWith("CN=first.example.org"));
	}

	private ActionProxy importKeyStore(File file, String password) throws Exception {
		request.removeAllParameters();
		ActionProxy proxy = post("keystoreImport", "importCertPassword", password);
		((KeyStoreImportAction) proxy.getAction()).setImportFile(file);
		((KeyStoreImportAction) proxy.getAction()).setImportFileFileName("server.vmokeystore");
		proxy.execute();
		return proxy;
	}

	private ActionProxy importChain(String pem) throws Exception {
		File file = installPath.newFile();
		Files.write(file.toPath(), pem.getBytes());
		request.removeAllParameters();
		ActionProxy proxy = post("keystoreImportCertificateChain");
		((KeyStoreImportCertificateChainAction) proxy.getAction()).setImportFile(file);
		proxy.execute();
		return proxy;
	}

	private static String pem(PublicKey subject, KeyPair ca) throws Exception {
		// Makes a certificate for the subject key, signed by the CA's private key and with "Test
		// CA" as its issuer.
		byte[] der = TlsServer.certificate("Test CA", "server", subject, ca.getPrivate()).getEncoded();
		// The MIME encoder breaks the base64 into lines, as PEM files usually are.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";
	}

	@Test
	public void chainImportNeedsACertificateForTheServerKey() throws Exception {
		selectServerDatabase();
		create("vco.example.org");
		KeyStore exported = KeyStore.getInstance("PKCS12");
		// The export is reopened to get the server's public key under the alias "dunes".
		exported.load(Files.newInputStream(export("secret").toPath()), "secret".toCharArray());
		KeyPair ca = TlsServer.keys();

		assertEquals(Arrays.asList("error: The certificate chain could not be imported. The file does not hold a certificate."),
				texts(importChain("not a certificate")));
		// A certificate for the CA's own key is refused because it does not match the server's
		// key.
		assertEquals(Arrays.asList("error: The certificate chain could not be imported. The certificate is not for the server's key."),
				texts(importChain(pem(ca.getPublic(), ca))));
		// A certificate for the server's key is accepted, and the stored issuer becomes the CA.
		ActionProxy proxy = importChain(pem(exported.getCertificate("dunes").getPublicKey(), ca));
		assertEquals("success", proxy.getInvocation().getResultCode());
		assertEquals("CN=Test CA", keyStore(proxy).getIssuer());
	}
}
