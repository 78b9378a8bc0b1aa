/*
 * Combines two stores. The address and DNS name are read from and written to network.properties
 * through ConfigElement's hooks. The trusted certificates are changed straight through
 * JSSECACertsCache's key store, not through that properties save. validateConfiguration checks the
 * chosen address against the machine's own addresses from IPHelper, and newRemoteUrl, held only in
 * memory, must be set before getRemoteCertificate reads a chain from it.
 */
package ch.dunes.vso.configuration.web.commons.network;

import ch.dunes.net.SSLCertificateGetter;
import ch.dunes.util.network.IPHelper;
import ch.dunes.vso.configuration.web.commons.ConfigElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ValidationElement;

import com.vmware.o11n.security.JSSECACertsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's IP address and DNS name (conf/network.properties) and the trusted certificates (JSSECACertsCache).
 */
public class Config_Network extends ConfigElement {

	private static final long serialVersionUID = 1L;

	private static Logger log = LoggerFactory.getLogger(Config_Network.class);

	private static final String IP_ADDRESS = "network.ip.address";
	private static final String DNS_NAME = "network.dns.name";

	/**
	 * Either may be null; writeProperties then leaves that key out of the file.
	 */
	private String ipAddress;
	private String dnsName;
	/**
	 * Not among the saved properties; it lives only as long as this object.
	 */
	private String newRemoteUrl;

	public Config_Network() {
		loadState();
	}

	@Override
	protected String getFileName() {
		return "network.properties";
	}

	@Override
	protected void readProperties(Properties props) {
		ipAddress = props.getProperty(IP_ADDRESS);
		dnsName = props.getProperty(DNS_NAME);
	}

	@Override
	protected void writeProperties(Properties props) {
		// Removing first makes a null field drop an old key instead of keeping the value the file
		// had.
		props.remove(IP_ADDRESS);
		props.remove(DNS_NAME);
		if (ipAddress != null) {
			props.setProperty(IP_ADDRESS, ipAddress);
		}
		if (dnsName != null) {
			props.setProperty(DNS_NAME, dnsName);
		}
	}

	@Override
	public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
		List<ValidationElement> errors = new ArrayList<ValidationElement>();
		// An empty address is reported before the membership test, so at most one error comes
		// back.
		if (ipAddress == null || ipAddress.isEmpty()) {
			errors.add(new ValidationElement(ValidationElement.ERROR, "No IP address is chosen.", null));
		} else if (!Arrays.asList(IPHelper.getIPAddresses()).contains(ipAddress)) {
			errors.add(new ValidationElement(ValidationElement.ERROR, ipAddress + " is not an address of this machine.", null));
		}
		return errors;
	}

	public String getAdresseIp() {
		return ipAddress;
	}

	/** Chooses the address, and its DNS name with it. */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
		// Overwrites any DNS name set by hand; call setDNSName afterwards to keep a custom name.
		this.dnsName = IPHelper.getDNSNameForIP(ipAddress);
	}

	public String getDNSName() {
		return dnsName;
	}

	public void setDNSName(String dnsName) {
		this.dnsName = dnsName;
	}

	/** @return true when the file holds certificates (PEM or DER) and they are trusted now */
	public boolean addCertificate(File file) {
		try (InputStream in = new FileInputStream(file)) {
			// generateCertificates reads every certificate in the stream, so a bundle of several
			// adds them all. An empty result gives false.
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
			for (Certificate cert : certs) {
				JSSECACertsCache.getInstance().addCertificate((X509Certificate) cert);
			}
			return !certs.isEmpty();
		} catch (Exception e) {
			// Any failure, such as an unreadable file or a certificate that is not X.509, is
			// logged at info level and reported as false.
			log.info("Cannot import the certificate file: " + e);
			return false;
		}
	}

	public String getNewRemoteUrl() {
		return newRemoteUrl;
	}

	public void setNewRemoteUrl(String newRemoteUrl) {
		this.newRemoteUrl = newRemoteUrl;
	}

	/**
	 * Reads the certificate chain of the server at the new remote URL.
	 * @return null when a certificate of the chain is trusted already, else the server's certificate, now trusted
	 */
	public Certificate getRemoteCertificate() throws Exception {
		Certificate[] chain = new SSLCertificateGetter(newRemoteUrl).getPeerCertificates();
		KeyStore store = JSSECACertsCache.getInstance().getKeyStore();
		for (Certificate cert : chain) {
			// getCertificateAlias looks for a matching entry; one trusted certificate anywhere in
			// the chain, leaf or issuer, means nothing is added.
			if (store.getCertificateAlias(cert) != null) {
				return null;
			}
		}
		// Only the leaf at chain[0] is added, not its issuers.
		JSSECACertsCache.getInstance().addCertificate((X509Certificate) chain[0]);
		return chain[0];
	}

	/** @return null when removed, else why not */
	public String removeSelectedCertificate(String alias) {
		try {
			KeyStore store = JSSECACertsCache.getInstance().getKeyStore();
			// A null alias is rejected here too, giving the message "no trusted certificate is
			// named null".
			if (alias == null || !store.containsAlias(alias)) {
				return "no trusted certificate is named " + alias;
			}
			store.deleteEntry(alias);
			JSSECACertsCache.getInstance().save(store);
			return null;
		} catch (Exception e) {
			// Errors come back as their message text, so callers test for a non-null result
			// instead of catching.
			return e.getMessage();
		}
	}

	/** @return the trusted certificates, by alias */
	public List<TrustedCertificate> getTrustedCertificates() throws Exception {
		KeyStore store = JSSECACertsCache.getInstance().getKeyStore();
		List<TrustedCertificate> result = new ArrayList<TrustedCertificate>();
		for (String alias : Collections.list(store.aliases())) {
			X509Certificate cert = (X509Certificate) store.getCertificate(alias);
			result.add(new TrustedCertificate(alias, cert.getSubjectX500Principal().getName(), cert.getNotAfter()));
		}
		// Sorted by alias because the key store's alias enumeration has no defined order.
		Collections.sort(result, (a, b) -> a.alias.compareTo(b.alias));
		return result;
	}

	/**
	 * Serializable snapshot of one trusted entry: its alias, its subject distinguished name and
	 * its expiry date.
	 */
	public static class TrustedCertificate implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String alias;
		private final String subject;
		private final Date expiry;

		TrustedCertificate(String alias, String subject, Date expiry) {
			this.alias = alias;
			this.subject = subject;
			this.expiry = expiry;
		}

		public String getAlias() {
			return alias;
		}

		public String getSubject() {
			return subject;
		}

		public Date getExpiry() {
			return expiry;
		}
	}
}
