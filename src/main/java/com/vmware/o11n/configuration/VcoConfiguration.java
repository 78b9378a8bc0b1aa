package com.vmware.o11n.configuration;

import ch.dunes.vso.configuration.web.commons.ConfigElement;
import ch.dunes.vso.configuration.web.commons.general.Config_General;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The server's settings in conf/vmo.properties that are not the general tab's: the authentication provider
 * (ldap, sso or cafe). Storing re-reads the file, so the other keys (Config_General's) are kept.
 */
public class VcoConfiguration {

	private static final String PROVIDER = "authentication.provider";

	private final File file;
	private String authenticationProvider;

	private VcoConfiguration(File file) throws IOException {
		this.file = file;
		authenticationProvider = ConfigElement.loadProperties(file).getProperty(PROVIDER, "ldap");
	}

	public static VcoConfiguration getVcoConfiguration(String installPath) throws IOException {
		return new VcoConfiguration(new File(installPath, "conf/" + Config_General.FILE_NAME));
	}

	public String getAuthenticationProvider() {
		return authenticationProvider;
	}

	public void setAuthenticationProvider(String authenticationProvider) {
		this.authenticationProvider = authenticationProvider;
	}

	public void store() throws IOException {
		Properties props = ConfigElement.loadProperties(file);
		props.setProperty(PROVIDER, authenticationProvider);
		ConfigElement.storeProperties(file, props);
	}
}
