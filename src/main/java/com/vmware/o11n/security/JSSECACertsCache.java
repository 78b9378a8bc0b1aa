/*
 * Keeps the server's trusted certificates in one JKS file under the install path, read fresh from
 * disk on every getKeyStore call and rewritten whole by save. To add a certificate, addCertificate
 * loads the store, returns early if the certificate is already present, picks a free alias, stores
 * the certificate and saves. addCertificate and save both lock the one shared instance, so two
 * adds run their load, change and save one after the other.
 */
package com.vmware.o11n.security;

import ch.dunes.crypto.validation.CertChainValidator;
import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

/**
 * The trusted certificates of the server: conf/security/jssecacerts of the current install path.
 */
public final class JSSECACertsCache {

	private static final JSSECACertsCache INSTANCE = new JSSECACertsCache();

	private static final char[] PASSWORD = "changeit".toCharArray();

	private JSSECACertsCache() {
	}

	public static JSSECACertsCache getInstance() {
		return INSTANCE;
	}

	public File getFile() {
		return new File(VSOPathConstants.getInstallPath(), "conf/security/jssecacerts");
	}

	/** @return the trusted store, empty when its file does not exist yet */
	public KeyStore getKeyStore() throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("JKS");
		File file = getFile();
		if (!file.isFile()) {
			// With no file yet, load(null) gives an empty in-memory store; nothing is written
			// until save.
			store.load(null, PASSWORD);
			return store;
		}
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	public synchronized void save(KeyStore store) throws IOException, GeneralSecurityException {
		File file = getFile();
		// Creates the conf/security folder so the first save works on a fresh install.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, PASSWORD);
		}
	}

	/** Adds the certificate, unless it is trusted already, under an alias made of its common name. */
	public synchronized void addCertificate(X509Certificate cert) throws IOException, GeneralSecurityException {
		KeyStore store = getKeyStore();
		// A certificate already stored under any alias is skipped, so the file is not rewritten.
		if (store.getCertificateAlias(cert) != null) {
			return;
		}
		List<String> names = CertChainValidator.commonNames(cert);
		// Without a common name the hex serial number is used; lowercasing with a fixed locale
		// keeps aliases stable.
		String base = (names.isEmpty() ? cert.getSerialNumber().toString(16) : names.get(0)).toLowerCase(Locale.ENGLISH);
		String alias = base;
		// If "server" is taken, this tries "server-2", then "server-3", until an alias is free.
		for (int i = 2; store.containsAlias(alias); i++) {
			alias = base + "-" + i;
		}
		store.setCertificateEntry(alias, cert);
		save(store);
	}
}
