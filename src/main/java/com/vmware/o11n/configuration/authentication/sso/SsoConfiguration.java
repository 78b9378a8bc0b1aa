package com.vmware.o11n.configuration.authentication.sso;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

/**
 * The SSO URLs by tenant. The configured URLs end with the system tenant (e.g. .../sts/STSService/vsphere.local);
 * the default tenant's URLs end with the default tenant instead.
 */
public class SsoConfiguration {

	private final String tokenServiceUrl;
	private final String adminUrl;
	private final String defaultTenant;

	public SsoConfiguration(String tokenServiceUrl, String adminUrl, String defaultTenant) {
		this.tokenServiceUrl = StringUtils.stripEnd(StringUtils.trimToEmpty(tokenServiceUrl), "/");
		this.adminUrl = StringUtils.stripEnd(StringUtils.trimToEmpty(adminUrl), "/");
		this.defaultTenant = defaultTenant;
	}

	/** @return the last path segment of the token service URL, null when it has no path */
	public String getSystemTenant() {
		try {
			String path = URI.create(tokenServiceUrl).getPath();
			return StringUtils.isEmpty(path) ? null : path.substring(path.lastIndexOf('/') + 1);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String getSystemTenantTokenServiceUrl() {
		return tokenServiceUrl;
	}

	public String getSystemTenantAdminUrl() {
		return adminUrl;
	}

	public String getSsoTokenServiceUrl() {
		return forDefaultTenant(tokenServiceUrl);
	}

	public String getSsoAdminUrl() {
		return forDefaultTenant(adminUrl);
	}

	private String forDefaultTenant(String url) {
		String system = getSystemTenant();
		if (StringUtils.isBlank(defaultTenant) || system == null || !url.endsWith("/" + system)) {
			return url;
		}
		return url.substring(0, url.length() - system.length()) + defaultTenant;
	}
}
