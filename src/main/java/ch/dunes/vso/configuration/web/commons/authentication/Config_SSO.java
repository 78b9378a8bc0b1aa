/*
 * Holds the server's SSO registration as fields that are read from and written to sso.properties
 * through the ConfigElement load and save cycle, and the constructor loads the saved state.
 * ssoMode goes from "new" to a registered value and then to "approved", and validateConfiguration
 * reports an error or a warning from it. Group lookup and token polling use services obtained from
 * SharedBootstrap. The group list is cached until clearAdminGroups resets it together with the
 * admin group and saves. readProperties and writeProperties never touch ssoPassword, so it lives
 * only in memory.
 */
package ch.dunes.vso.configuration.web.commons.authentication;

import ch.dunes.util.VSOPathConstants;
import ch.dunes.vso.configuration.web.commons.ConfigElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ValidationElement;

import com.vmware.o11n.configuration.VcoConfiguration;
import com.vmware.o11n.configuration.authentication.sso.SsoConfiguration;
import com.vmware.o11n.security.services.ISsoAdminService;
import com.vmware.o11n.security.services.ISsoConfigurationService;
import com.vmware.o11n.security.util.SharedBootstrap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * The registration of the server with an SSO server, kept in conf/sso.properties (the password is not kept). Modes:
 * new, registered, approved (an admin group chosen).
 */
public class Config_SSO extends ConfigElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Upper bound in milliseconds for waitSolutionToken; with its 200 ms sleep this allows about
	 * 50 polls.
	 */
	private static final long TOKEN_WAIT_MS = 10000;

	private String authenticationMode = "sso";
	private String ssoMode = "new";
	private boolean advancedSSO;
	private String tokenServiceUrl = "";
	private String adminUrl = "";
	private String ssoUsername = "";
	private String ssoPassword;
	private String ssoClockTolerance = "300";
	private String adminGroup = "";
	private String defaultTenant = "";
	private String groupFilter = "";
	private List<String> groupList;

	public Config_SSO() {
		loadState();
	}

	@Override
	protected String getFileName() {
		return "sso.properties";
	}

	@Override
	protected void readProperties(Properties p) {
		// Mode and clock tolerance fall back to the current field values, so a missing key keeps
		// "sso", "new" or "300". The URLs, user, group and tenant fall back to "" instead, and
		// advanced becomes false because parseBoolean(null) is false.
		authenticationMode = p.getProperty("sso.authentication.mode", authenticationMode);
		ssoMode = p.getProperty("sso.mode", ssoMode);
		advancedSSO = Boolean.parseBoolean(p.getProperty("sso.advanced"));
		tokenServiceUrl = p.getProperty("sso.sts.url", "");
		adminUrl = p.getProperty("sso.admin.url", "");
		ssoUsername = p.getProperty("sso.username", "");
		ssoClockTolerance = p.getProperty("sso.clock.tolerance", ssoClockTolerance);
		adminGroup = p.getProperty("sso.admin.group", "");
		defaultTenant = p.getProperty("sso.default.tenant", "");
	}

	@Override
	protected void writeProperties(Properties p) {
		// Properties.setProperty rejects null values, so every field written here must be
		// non-null. setDefaultTenant maps null to "", and the URL setters trim their argument.
		p.setProperty("sso.authentication.mode", authenticationMode);
		p.setProperty("sso.mode", ssoMode);
		p.setProperty("sso.advanced", String.valueOf(advancedSSO));
		p.setProperty("sso.sts.url", tokenServiceUrl);
		p.setProperty("sso.admin.url", adminUrl);
		p.setProperty("sso.username", ssoUsername);
		p.setProperty("sso.clock.tolerance", ssoClockTolerance);
		p.setProperty("sso.admin.group", adminGroup);
		p.setProperty("sso.default.tenant", defaultTenant);
	}

	/** An error while not registered, a warning while no admin group is approved. */
	@Override
	public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
		List<ValidationElement> errors = new ArrayList<ValidationElement>();
		// Any mode other than "new" and "approved", for example "registered", gives only the
		// warning; "approved" gives an empty list.
		if ("new".equals(ssoMode)) {
			errors.add(new ValidationElement(ValidationElement.ERROR, "SSO", "The server is not registered with an SSO server."));
		} else if (!"approved".equals(ssoMode)) {
			errors.add(new ValidationElement(ValidationElement.WARNING, "SSO", "Choose the admin group."));
		}
		return errors;
	}

	public SsoConfiguration getSsoConfiguration() {
		return new SsoConfiguration(tokenServiceUrl, adminUrl, defaultTenant);
	}

	/** Saves the provider of the server (ldap or sso) in vmo.properties. */
	public static void saveDefaultAuthenticationMode(String mode) throws IOException {
		// Loads the whole vmo.properties of the install path, changes only the provider and stores
		// the file back.
		VcoConfiguration vco = VcoConfiguration.getVcoConfiguration(VSOPathConstants.getInstallPath());
		vco.setAuthenticationProvider(mode);
		vco.store();
	}

	/** Waits (at most 10 seconds) until the SSO server gives the solution a token. */
	public void waitSolutionToken() throws InterruptedException {
		ISsoConfigurationService service = SharedBootstrap.getBean(ISsoConfigurationService.class);
		// Polls every 200 ms and checks the deadline after each failed poll, so the exception
		// comes at most about one sleep after the 10 seconds have passed.
		long end = System.currentTimeMillis() + TOKEN_WAIT_MS;
		while (!service.canCreateSolutionAuthenticationToken()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("The SSO server gives no token to the registered server.");
			}
			Thread.sleep(200);
		}
	}

	/** Fills the group list with the SSO server's groups whose name contains the filter. */
	public void initGroupList() {
		// Replaces the cache with the service's answer for the current groupFilter; a
		// RuntimeException from the service passes through to the caller.
		groupList = SharedBootstrap.getBean(ISsoAdminService.class).findGroups(groupFilter);
	}

	public List<String> getGroupList() {
		// Loads the list lazily and only after registration: in mode "new" with nothing cached it
		// returns null. When the service fails, the empty list returned is not cached, so the next
		// call asks the server again.
		if (groupList == null && !"new".equals(ssoMode)) {
			try {
				initGroupList();
			} catch (RuntimeException e) {
				return new ArrayList<String>();
			}
		}
		return groupList;
	}

	public void clearAdminGroups() {
		// Setting groupList to null makes getGroupList query the SSO server again; saveState
		// stores the emptied admin group.
		adminGroup = "";
		groupList = null;
		saveState();
	}

	/** @return the group part of domain\group */
	public String getAdminGroupName() {
		// Example: "DOMAIN\admins" gives "admins"; a value without a backslash gives "".
		return StringUtils.substringAfter(adminGroup, "\\");
	}

	public String getAuthenticationMode() {
		return authenticationMode;
	}

	public void setAuthenticationMode(String authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	public String getSsoMode() {
		return ssoMode;
	}

	public void setSsoMode(String ssoMode) {
		this.ssoMode = ssoMode;
	}

	public boolean isAdvancedSSO() {
		return advancedSSO;
	}

	public void setAdvancedSSOMode(boolean advancedSSO) {
		this.advancedSSO = advancedSSO;
	}

	public String getTokenServiceUrl() {
		return tokenServiceUrl;
	}

	public void setTokenServiceUrl(String tokenServiceUrl) {
		// The argument must be non-null; surrounding blanks are removed before the value is kept
		// and saved.
		this.tokenServiceUrl = tokenServiceUrl.trim();
	}

	public String getAdminUrl() {
		return adminUrl;
	}

	public void setAdminUrl(String adminUrl) {
		this.adminUrl = adminUrl.trim();
	}

	public String getSsoUsername() {
		return ssoUsername;
	}

	public void setSsoUsername(String ssoUsername) {
		this.ssoUsername = ssoUsername;
	}

	public String getSsoPassword() {
		return ssoPassword;
	}

	public void setSsoPassword(String ssoPassword) {
		this.ssoPassword = ssoPassword;
	}

	public String getSsoClockTolerance() {
		return ssoClockTolerance;
	}

	public void setSsoClockTolerance(String ssoClockTolerance) {
		this.ssoClockTolerance = ssoClockTolerance;
	}

	public String getAdminGroup() {
		return adminGroup;
	}

	public void setAdminGroup(String adminGroup) {
		this.adminGroup = adminGroup;
	}

	public String getDefaultTenant() {
		return defaultTenant;
	}

	public void setDefaultTenant(String defaultTenant) {
		// null becomes "", so writeProperties never stores a null tenant.
		this.defaultTenant = StringUtils.defaultString(defaultTenant);
	}

	public String getGroupFilter() {
		return groupFilter;
	}

	public void setGroupFilter(String groupFilter) {
		this.groupFilter = groupFilter;
	}
}
