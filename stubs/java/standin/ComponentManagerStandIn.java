package standin;

import ch.dunes.net.SSLCertificateGetter;
import ch.dunes.vso.configuration.web.commons.ConfigElement;

import com.vmware.o11n.configuration.cm.ICisService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * Stands in for vCenter's component manager (the service registry of a vCenter Server Appliance, not to be had here).
 * It signs in against the SSO stand-in's directory (sso-directory.properties), which also gives the SSO domains and
 * their groups; the certificates are the real TLS chain of the given URL; the SSO and vCenter URLs are made from the
 * URL's host and port. The stored URL is kept in conf/cm.properties.
 */
public class ComponentManagerStandIn implements ICisService {

	private static final String KEY = "cm.uri";

	private static File file() {
		return ConfigElement.getConfFile("cm.properties");
	}

	public URI getCmUri() throws IOException {
		String uri = ConfigElement.loadProperties(file()).getProperty(KEY);
		return uri == null ? null : URI.create(uri);
	}

	public void setCmUri(URI uri) throws IOException {
		Properties props = ConfigElement.loadProperties(file());
		props.setProperty(KEY, uri.toString());
		ConfigElement.storeProperties(file(), props);
	}

	private static Properties signIn(String username, String password) {
		Properties dir = SsoServerStandIn.directory();
		String known = dir.getProperty("account." + username.toLowerCase(Locale.ENGLISH));
		if (known == null || !known.equals(password)) {
			throw new IllegalArgumentException("Wrong user name or password for the component manager");
		}
		return dir;
	}

	/** @return the URL's https://host[:port] and the path */
	private static URI at(String cmUrl, String username, String password, String path) {
		signIn(username, password);
		URI cm = URI.create(cmUrl);
		if (cm.getHost() == null) {
			throw new IllegalArgumentException("Not a URL: " + cmUrl);
		}
		return URI.create("https://" + cm.getHost() + (cm.getPort() < 0 ? "" : ":" + cm.getPort()) + path);
	}

	private static String tenant(String username) {
		return username.substring(username.indexOf('@') + 1);
	}

	public Set<String> getCISCertificates(String cmUrl, String username, String password) throws Exception {
		Set<String> certificates = new LinkedHashSet<String>();
		for (Certificate cert : new SSLCertificateGetter(at(cmUrl, username, password, "").toString()).getPeerCertificates()) {
			certificates.add(Base64.encodeBase64String(cert.getEncoded()));
		}
		return certificates;
	}

	public URI getSsoAdminUri(String cmUrl, String username, String password) {
		return at(cmUrl, username, password, "/sso-adminserver/sdk/" + tenant(username));
	}

	public URI getSsoStsUri(String cmUrl, String username, String password) {
		return at(cmUrl, username, password, "/sts/STSService/" + tenant(username));
	}

	public List<URI> getVcSdkUris(String cmUrl, String username, String password) {
		return Collections.singletonList(at(cmUrl, username, password, "/sdk"));
	}

	public List<String> getSsoDomains(String cmUrl, String username, String password) {
		List<String> domains = new ArrayList<String>();
		for (String key : signIn(username, password).stringPropertyNames()) {
			if (key.startsWith("groups.")) {
				domains.add(key.substring(7));
			}
		}
		Collections.sort(domains);
		return domains;
	}

	public Map<String, List<String>> searchSsoRoles(String cmUrl, String username, String password, String filter, String domain) {
		List<String> groups = new ArrayList<String>();
		for (String group : signIn(username, password).getProperty("groups." + domain, "").split(",")) {
			group = group.trim();
			if (!group.isEmpty() && group.toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH))) {
				groups.add(group);
			}
		}
		Map<String, List<String>> roles = new HashMap<String, List<String>>();
		roles.put(domain, groups);
		return roles;
	}
}
