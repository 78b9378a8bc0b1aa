package com.vmware.o11n.configuration.authentication;

import ch.dunes.net.SSLCertificateGetter;
import ch.dunes.util.StringUtil;
import ch.dunes.util.VSOPathConstants;
import ch.dunes.vso.configuration.web.commons.ConfigElement;

import com.vmware.o11n.security.JSSECACertsCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.util.Properties;

/**
 * The component registry the server registers through (conf/cafe.properties): its host, its URL and the server's
 * service id. Storing keeps the file's other keys.
 */
public class VcoServiceComponentRegistryProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String HOST = "cafe.componentregistry.host";
	private static final String URL = "cafe.componentregistry.url";
	private static final String SERVICE_ID = "cafe.service.id";

	private final Properties props = new Properties();

	public VcoServiceComponentRegistryProperties() throws IOException {
		load();
	}

	public void load() throws IOException {
		props.clear();
		props.putAll(ConfigElement.loadProperties(new File(VSOPathConstants.getCafePropertiesPath())));
	}

	public void store(OutputStream out) throws IOException {
		props.store(out, null);
	}

	public String getComponentRegistryHost() {
		return props.getProperty(HOST, "");
	}

	public void setComponentRegistryHost(String host) {
		props.setProperty(HOST, host.trim());
	}

	public String getComponentRegistryUrl() {
		return props.getProperty(URL, "");
	}

	public void setComponentRegistryUrl(String url) {
		props.setProperty(URL, url.trim());
	}

	public String getServiceId() {
		return props.getProperty(SERVICE_ID, "");
	}

	public void setServiceId(String serviceId) {
		props.setProperty(SERVICE_ID, serviceId.trim());
	}

	public String getDefaultComponentRegistryUrlFromHost(String host) {
		return "https://" + host + "/component-registry";
	}

	/** @return the URL, else the default URL of the host, else an empty string */
	public String resolveComponentRegistryUrl() {
		if (StringUtil.hasText(getComponentRegistryUrl()) || !StringUtil.hasText(getComponentRegistryHost())) {
			return getComponentRegistryUrl();
		}
		return getDefaultComponentRegistryUrlFromHost(getComponentRegistryHost());
	}

	/** @return the alias of the registry's certificate in the trusted store */
	public String retrieveCurrentSslCertificateAlias() {
		return "component-registry";
	}

	/** Puts the certificate the registry presents now into the trusted store under the alias (replacing one there). */
	public void importOrUpdateSslCertificateAlias(String alias) throws Exception {
		JSSECACertsCache cache = JSSECACertsCache.getInstance();
		KeyStore store = cache.getKeyStore();
		store.setCertificateEntry(alias, new SSLCertificateGetter(resolveComponentRegistryUrl()).getPeerCertificates()[0]);
		cache.save(store);
	}
}
