package ch.dunes.vso.configuration.web.commons.authentication;

import ch.dunes.net.SSLCertificateGetter;
import ch.dunes.util.StringUtil;

import com.vmware.o11n.configuration.authentication.VcoServiceComponentRegistryProperties;

import java.net.URL;

/**
 * The registration with the SSO server of the component registry (conf/cafe.properties): the SSO host is the
 * registry's host once the registry's URL answers over TLS; the token service and admin URLs are on that host and port
 * for the system tenant. Kept in conf/cafe-sso.properties.
 */
public class Config_ComponentRegistry extends Config_SSO {

	private static final long serialVersionUID = 1L;

	private static final String SYSTEM_TENANT = "vsphere.local";

	private String componentRegistryUrl = "";
	private String ssoBasicHost;
	private String ssoHostError;

	public Config_ComponentRegistry() {
		setAuthenticationMode("cafe");
		try {
			componentRegistryUrl = new VcoServiceComponentRegistryProperties().resolveComponentRegistryUrl();
			if (StringUtil.isBlank(componentRegistryUrl)) {
				return;
			}
			URL url = new URL(componentRegistryUrl);
			setTokenServiceUrl("https://" + url.getAuthority() + "/sts/STSService/" + SYSTEM_TENANT);
			setAdminUrl("https://" + url.getAuthority() + "/sso-adminserver/sdk/" + SYSTEM_TENANT);
			new SSLCertificateGetter(componentRegistryUrl).getPeerCertificates();
			ssoBasicHost = url.getHost();
		} catch (Exception e) {
			ssoHostError = componentRegistryUrl + ": " + e;
		}
	}

	@Override
	protected String getFileName() {
		return "cafe-sso.properties";
	}

	public String getComponentRegistryUrl() {
		return componentRegistryUrl;
	}

	public String getSsoBasicHost() {
		return ssoBasicHost;
	}

	public String getSsoHostError() {
		return ssoHostError;
	}
}
