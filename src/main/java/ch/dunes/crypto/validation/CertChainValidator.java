package ch.dunes.crypto.validation;

import ch.dunes.net.SSLCertificateGetter;

import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Checks the certificate chain of a server against its URL: the host against the common name and the subject
 * alternative names of the first certificate, the validity dates of each certificate, and a PKIX path to the
 * certificates of the trusted key stores.
 */
public class CertChainValidator {

	private final CertChainValidatorResult result = new CertChainValidatorResult();

	public CertChainValidator(X509Certificate[] chain, KeyStore trusted, KeyStore otherTrusted, String url)
			throws GeneralSecurityException, MalformedURLException {
		String host = SSLCertificateGetter.toUrl(url).getHost().toLowerCase(Locale.ENGLISH);
		List<String> names = names(chain[0]);
		result.certificateHostName = names.isEmpty() ? null : names.get(0);
		result.wrongDomain = true;
		for (String name : names) {
			if (matches(name.toLowerCase(Locale.ENGLISH), host)) {
				result.wrongDomain = false;
			}
		}
		for (X509Certificate cert : chain) {
			try {
				cert.checkValidity();
			} catch (CertificateException e) {
				result.certificateExpired = true;
			}
		}
		result.noChainOfTrust = !trusted(chain, trusted, otherTrusted);
	}

	public CertChainValidatorResult getResult() {
		return result;
	}

	/** @return the common name, then the DNS names and IP addresses of the subject alternative names */
	private static List<String> names(X509Certificate cert) throws GeneralSecurityException {
		List<String> names = commonNames(cert);
		Collection<List<?>> alternatives = cert.getSubjectAlternativeNames();
		if (alternatives != null) {
			for (List<?> alternative : alternatives) {
				int type = (Integer) alternative.get(0);
				if (type == 2 || type == 7) {
					names.add(alternative.get(1).toString());
				}
			}
		}
		return names;
	}

	public static List<String> commonNames(X509Certificate cert) {
		List<String> names = new ArrayList<String>();
		try {
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					names.add(rdn.getValue().toString());
				}
			}
		} catch (InvalidNameException e) {
			// no common name
		}
		return names;
	}

	/** A name matches the host itself, or as a wildcard (*.example.com) one label of it. */
	private static boolean matches(String name, String host) {
		if (name.startsWith("*.")) {
			int dot = host.indexOf('.');
			return dot > 0 && host.substring(dot).equals(name.substring(1));
		}
		return name.equals(host);
	}

	/** @return true when a certificate of the chain is trusted, or the chain has a PKIX path to a trusted one */
	private static boolean trusted(X509Certificate[] chain, KeyStore... stores) throws GeneralSecurityException {
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		Set<Certificate> certs = new HashSet<Certificate>();
		for (KeyStore store : stores) {
			if (store != null) {
				for (String alias : Collections.list(store.aliases())) {
					Certificate cert = store.getCertificate(alias);
					if (cert instanceof X509Certificate) {
						certs.add(cert);
						anchors.add(new TrustAnchor((X509Certificate) cert, null));
					}
				}
			}
		}
		int length = 0;
		while (length < chain.length && !certs.contains(chain[length])) {
			length++;
		}
		if (length == 0) {
			return true;
		}
		if (anchors.isEmpty()) {
			return false;
		}
		PKIXParameters params = new PKIXParameters(anchors);
		params.setRevocationEnabled(false);
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			CertPathValidator.getInstance("PKIX").validate(
					factory.generateCertPath(Arrays.asList(chain).subList(0, length)), params);
			return true;
		} catch (CertPathValidatorException e) {
			return false;
		}
	}
}
