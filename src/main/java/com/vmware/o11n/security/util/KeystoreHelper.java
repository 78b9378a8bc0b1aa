/*
 * Decodes base64 DER certificates and hands each one to the shared trust store. It also computes a
 * certificate's SHA-1 thumbprint.
 */
package com.vmware.o11n.security.util;

import com.vmware.o11n.security.JSSECACertsCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public final class KeystoreHelper {

	private KeystoreHelper() {
	}

	/** Adds the certificates (base64 DER) to the trusted store. */
	public static void importCertificates(Set<String> certificates) throws IOException, GeneralSecurityException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (String c : certificates) {
			X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(c)));
			// Each certificate is loaded and saved on its own, so if a later one fails to decode,
			// the earlier ones stay saved.
			JSSECACertsCache.getInstance().addCertificate(cert);
		}
	}

	/** @return the SHA-1 hash of the certificate, in hex */
	public static String getThumbprint(X509Certificate cert) throws CertificateEncodingException {
		// Hashes the DER encoding, which gives 40 lowercase hex characters.
		return DigestUtils.sha1Hex(cert.getEncoded());
	}
}
