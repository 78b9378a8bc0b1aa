/*
 * Registers the server with the SSO server in two saved stages. The state is first saved as
 * registered once the solution is created on the SSO server. It is then saved again as approved,
 * with SSO as the authentication mode and the given group as admin group.
 */
package com.vmware.o11n.security.sso.util;

import ch.dunes.vso.configuration.web.commons.authentication.Config_SSO;

import com.vmware.o11n.security.services.ISsoAdminService;
import com.vmware.o11n.security.util.SharedBootstrap;

public final class SsoConfigHelper {

	private SsoConfigHelper() {
	}

	/**
	 * Registers the server with the SSO server, makes SSO the authentication provider and approves the admin group
	 * (domain\group).
	 */
	public static void configSso(String stsUrl, String adminUrl, String username, String password, String group, String domain)
			throws Exception {
		Config_SSO sso = new Config_SSO();
		sso.setTokenServiceUrl(stsUrl);
		sso.setAdminUrl(adminUrl);
		sso.setSsoUsername(username);
		// The default tenant is the last path segment of the token service URL, e.g. vsphere.local
		// for .../STSService/vsphere.local.
		sso.setDefaultTenant(sso.getSsoConfiguration().getSystemTenant());
		SharedBootstrap.getBean(ISsoAdminService.class).createSSOAdminClient(stsUrl, adminUrl, username, password);
		sso.setSsoMode("registered");
		// A failed save stops here, before SSO becomes the authentication mode.
		if (!sso.saveState()) {
			throw new IllegalStateException("The SSO configuration could not be saved.");
		}
		sso.waitSolutionToken();
		sso.setAuthenticationMode("sso");
		sso.saveDefaultAuthenticationMode("sso");
		// Built as domain\group, e.g. vsphere.local\Admins.
		sso.setAdminGroup(domain + "\\" + group);
		sso.setSsoMode("approved");
		if (!sso.saveState()) {
			throw new IllegalStateException("The SSO configuration could not be saved.");
		}
	}
}
