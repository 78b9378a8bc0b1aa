/*
 * Keeps the server key store as raw bytes in the keystore field instead of as properties.
 * loadFromStream and saveToStream read and write those bytes directly, so readProperties and
 * writeProperties stay empty. Each change builds a new PKCS12 KeyStore in memory, then save
 * serialises it with the fixed store password into the bytes and writes the file. load parses the
 * bytes back, and the certificate getters go through it and return null on any failure. Creation,
 * PKCS12 import, signed-chain import and export all work on the single entry under ALIAS.
 */
package ch.dunes.vso.configuration.web.commons.keystore;

import ch.dunes.crypto.KeyStoreManagerException;
import ch.dunes.vso.configuration.web.commons.ConfigElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * The server certificate: a key and its certificate chain in conf/security/vmo.keystore (PKCS12, with a password
 * built into the class). Its streams carry the key store file's bytes.
 */
@SuppressWarnings("deprecation")
public class Config_KeyStore extends ConfigElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The single entry name; imports store the source key under this name whatever its alias was.
	 */
	private static final String ALIAS = "dunes";
	private static final char[] STORE_PASSWORD = "vmo-server-keystore".toCharArray();
	/**
	 * Ten years of 365 days in milliseconds: 10*365*24*3600*1000 = 315,360,000,000, which needs
	 * the long literal to avoid int overflow.
	 */
	private static final long VALIDITY = 10L * 365 * 24 * 3600 * 1000;

	/** the key store file's bytes, null when there is none */
	private byte[] keystore;

	public Config_KeyStore() {
		loadState();
	}

	@Override
	protected String getFileName() {
		return "security/vmo.keystore";
	}

	@Override
	protected void readProperties(Properties props) {
	}

	@Override
	protected void writeProperties(Properties props) {
	}

	@Override
	public void loadFromStream(InputStream in) throws IOException {
		File file = getConfFile(getFileName());
		// A given stream comes first. With null, the file is read when it exists. An empty or
		// absent result means there is no key store.
		byte[] bytes = in != null ? IOUtils.toByteArray(in) : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		keystore = bytes == null || bytes.length == 0 ? null : bytes;
	}

	@Override
	public void saveToStream(OutputStream out) throws IOException {
		// With a stream, writes the bytes (nothing when there are none) and leaves the file alone.
		// With null, it syncs the file: it deletes the file when there is no key store, otherwise
		// it creates the directory if needed and overwrites the file.
		if (out != null) {
			if (keystore != null) {
				out.write(keystore);
			}
			return;
		}
		File file = getConfFile(getFileName());
		if (keystore == null) {
			Files.deleteIfExists(file.toPath());
			return;
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), keystore);
	}

	/**
	 * Makes an RSA key pair and a self-signed certificate for the name and saves them.
	 * 
	 * @return "" on success, else the error text
	 */
	public String createKeyStore(X509Name name) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
			long now = System.currentTimeMillis();
			// The current time in milliseconds serves as serial number, so two certificates made
			// in the same millisecond share it.
			cg.setSerialNumber(BigInteger.valueOf(now));
			cg.setIssuerDN(name);
			cg.setSubjectDN(name);
			// Validity starts one day (86,400,000 ms, within int range) before now and ends
			// VALIDITY after now.
			cg.setNotBefore(new Date(now - 24 * 3600 * 1000));
			cg.setNotAfter(new Date(now + VALIDITY));
			cg.setPublicKey(pair.getPublic());
			cg.setSignatureAlgorithm("SHA256withRSA");
			// Re-parses the generated certificate through the JDK CertificateFactory, so the
			// stored chain holds a standard X.509 certificate object.
			Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(cg.generate(pair.getPrivate()).getEncoded()));
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// load(null, null) initialises an empty key store, which setKeyEntry needs.
			ks.load(null, null);
			ks.setKeyEntry(ALIAS, pair.getPrivate(), STORE_PASSWORD, new Certificate[] { cert });
			save(ks);
			return "";
		} catch (Exception e) {
			// Any failure, including one while saving, is returned as text instead of thrown.
			return e.toString();
		}
	}

	/**
	 * @return the key and its chain as a PKCS12 file protected by the password
	 */
	public ByteArrayOutputStream exportKeyStore(String password) throws GeneralSecurityException, IOException,
			KeyStoreManagerException {
		KeyStore ks = load();
		KeyStore export = KeyStore.getInstance("PKCS12");
		export.load(null, null);
		// Reads the key with the internal password and protects it again with the caller's; the
		// exported file holds only this entry and its chain.
		export.setKeyEntry(ALIAS, ks.getKey(ALIAS, STORE_PASSWORD), password.toCharArray(), ks.getCertificateChain(ALIAS));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		export.store(out, password.toCharArray());
		return out;
	}

	/**
	 * Replaces the server certificate with the first key of a PKCS12 file.
	 */
	public void importKeyStore(File file, String password) throws GeneralSecurityException, IOException,
			KeyStoreManagerException {
		KeyStore in = KeyStore.getInstance("PKCS12");
		try (InputStream fin = new FileInputStream(file)) {
			in.load(fin, password.toCharArray());
		}
		// Takes only the first key entry in alias order and skips certificate-only entries; a file
		// without any key ends in the exception below.
		for (Enumeration<String> aliases = in.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (in.isKeyEntry(alias)) {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(null, null);
				// The key is read with the file's password, so the key password in the file must
				// equal the store password.
				ks.setKeyEntry(ALIAS, in.getKey(alias, password.toCharArray()), STORE_PASSWORD, in.getCertificateChain(alias));
				save(ks);
				return;
			}
		}
		throw new KeyStoreManagerException("The file holds no key.");
	}

	/**
	 * Replaces the key's certificate chain with the one of a PEM or PKCS#7 file whose first certificate is for that
	 * key.
	 */
	public void importCertificateSigningReply(File file) throws GeneralSecurityException, IOException,
			KeyStoreManagerException {
		Collection<? extends Certificate> certs;
		try (InputStream in = new FileInputStream(file)) {
			certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
		}
		if (certs.isEmpty()) {
			throw new CertificateException("The file holds no certificate.");
		}
		KeyStore ks = load();
		Certificate[] chain = certs.toArray(new Certificate[0]);
		// Compares encoded public keys, so a reply for another key is refused before anything
		// changes. The whole chain from the file, in file order, then replaces the old one.
		if (!Arrays.equals(chain[0].getPublicKey().getEncoded(), ks.getCertificate(ALIAS).getPublicKey().getEncoded())) {
			throw new KeyStoreManagerException("The certificate is not for the server's key.");
		}
		Key key = ks.getKey(ALIAS, STORE_PASSWORD);
		ks.setKeyEntry(ALIAS, key, STORE_PASSWORD, chain);
		save(ks);
	}

	/** @return the server certificate, null when there is none */
	private X509Certificate getCertificate() {
		try {
			// No bytes short-circuits to null; a parse or cast failure also gives null, so the
			// getters below never throw.
			return keystore == null ? null : (X509Certificate) load().getCertificate(ALIAS);
		} catch (Exception e) {
			return null;
		}
	}

	public String getSubject() {
		X509Certificate cert = getCertificate();
		// getName returns the distinguished name in RFC 2253 form.
		return cert == null ? null : cert.getSubjectX500Principal().getName();
	}

	public String getIssuer() {
		X509Certificate cert = getCertificate();
		return cert == null ? null : cert.getIssuerX500Principal().getName();
	}

	public Date getExpiry() {
		X509Certificate cert = getCertificate();
		return cert == null ? null : cert.getNotAfter();
	}

	private KeyStore load() throws GeneralSecurityException, IOException, KeyStoreManagerException {
		if (keystore == null) {
			throw new KeyStoreManagerException("There is no server certificate.");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// A store written with another password makes this load throw.
		ks.load(new ByteArrayInputStream(keystore), STORE_PASSWORD);
		return ks;
	}

	private void save(KeyStore ks) throws GeneralSecurityException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, STORE_PASSWORD);
		// The in-memory bytes are replaced before the file is written, so the getters see the new
		// store even if writing fails.
		keystore = out.toByteArray();
		saveToStream(null);
	}
}
