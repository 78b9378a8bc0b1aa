/*
 * Builds the "ldap" configuration entry whose element class is chosen once, when the entry is
 * constructed, from the authentication provider saved in the server configuration. getAction then
 * maps that class back to the action of its page.
 */
package ch.dunes.vso.configuration.web.commons.authentication;

import ch.dunes.util.VSOPathConstants;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;

import com.vmware.o11n.configuration.VcoConfiguration;

import java.io.IOException;

/**
 * The "ldap" entry: its element follows the server's authentication provider (ldap, sso, cafe) and its tab opens the
 * page of that element.
 */
public class AuthenticationEntry extends ConfigurationEntry {

	private static final long serialVersionUID = 1L;

	private static final String COMPONENT_REGISTRY = Config_ComponentRegistry.class.getName();

	public AuthenticationEntry() {
		super("ldap", "authentication", elementClassName(provider()));
	}

	/**
	 * Falls back to "ldap" when the configuration cannot be read, so the entry then uses
	 * Config_Authentication.
	 */
	private static String provider() {
		try {
			return VcoConfiguration.getVcoConfiguration(VSOPathConstants.getInstallPath()).getAuthenticationProvider();
		} catch (IOException e) {
			return "ldap";
		}
	}

	private static String elementClassName(String provider) {
		if ("sso".equals(provider)) {
			return Config_SSO.class.getName();
		}
		// Any provider other than "sso" or "cafe" selects Config_Authentication, and so does null,
		// since both equals checks are made on the literals.
		return "cafe".equals(provider) ? COMPONENT_REGISTRY : Config_Authentication.class.getName();
	}

	@Override
	public String getAction() {
		if (getElementClassName().equals(Config_SSO.class.getName())) {
			return "sso";
		}
		// Compares class names by equality, so the action follows exactly the choice made in the
		// constructor.
		return getElementClassName().equals(COMPONENT_REGISTRY) ? "componentRegistryAuthentication" : "authentication";
	}
}
