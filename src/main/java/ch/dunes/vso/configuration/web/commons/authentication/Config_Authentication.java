/*
 * Keeps the LDAP connection settings in ldap.properties under ldap.* keys and loads them when
 * constructed. The password is held in clear in memory but stored encrypted with EncryptHelper,
 * and is written only when one is known. Validation rebuilds the URL, binds through
 * LdapElementChooser with the user name and password, then checks that three DNs exist, collecting
 * one error per failure. Saving to its own file also makes LDAP the default authentication mode
 * through Config_SSO.
 */
package ch.dunes.vso.configuration.web.commons.authentication;

import ch.dunes.util.EncryptHelper;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.configuration.web.commons.ConfigElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.ldap.LdapElementChooser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * The LDAP directory the server authenticates against, kept in conf/ldap.properties.
 */
public class Config_Authentication extends ConfigElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept when the file lacks the key: this is the only field whose read falls back to its
	 * current value rather than a literal.
	 */
	private String ldapSoftware = "OpenLDAP";
	private String primaryLdapHost = "";
	private String secondaryLdapHost = "";
	/**
	 * 389 is the plain LDAP port; it is also the fallback when ldap.port is missing or not a
	 * number.
	 */
	private int ldapPort = 389;
	private boolean sslBox;
	private boolean gcBox;
	private String ldapRoot = "";
	private String ldapUsername = "";
	/**
	 * Stays null until a password is read or set; while null, no password key is written.
	 */
	private String ldapPassword;
	private String ldapUserLookupBase = "";
	private String ldapGroupLookupBase = "";
	private String vSOAdmin = "";
	private boolean derefBox;
	private boolean filterBox;
	/**
	 * Kept as typed; getLdapTimeoutInt turns it into a number.
	 */
	private String ldapTimeout = "20";
	/**
	 * Derived by updateURL from host, port and SSL; it is never written to the file.
	 */
	private String ldapUrl;

	public Config_Authentication() {
		// loadState logs an IOException and keeps the defaults above.
		loadState();
	}

	@Override
	protected String getFileName() {
		return "ldap.properties";
	}

	@Override
	protected void readProperties(Properties p) {
		ldapSoftware = p.getProperty("ldap.software", ldapSoftware);
		primaryLdapHost = p.getProperty("ldap.host.primary", "");
		secondaryLdapHost = p.getProperty("ldap.host.secondary", "");
		ldapPort = getInt(p, "ldap.port", 389);
		// parseBoolean gives false for a missing key and for any value other than "true" in any
		// case.
		sslBox = Boolean.parseBoolean(p.getProperty("ldap.ssl"));
		gcBox = Boolean.parseBoolean(p.getProperty("ldap.gc"));
		ldapRoot = p.getProperty("ldap.root", "");
		ldapUsername = p.getProperty("ldap.username", "");
		String password = p.getProperty("ldap.password");
		// A stored value that cannot be decrypted makes decrypt throw an IllegalArgumentException,
		// which loadState does not catch.
		ldapPassword = password == null ? null : EncryptHelper.decrypt(password);
		ldapUserLookupBase = p.getProperty("ldap.user.base", "");
		ldapGroupLookupBase = p.getProperty("ldap.group.base", "");
		vSOAdmin = p.getProperty("ldap.admin.group", "");
		derefBox = Boolean.parseBoolean(p.getProperty("ldap.deref"));
		filterBox = Boolean.parseBoolean(p.getProperty("ldap.filter"));
		ldapTimeout = p.getProperty("ldap.timeout", "20");
		// The URL is recomputed from the host, port and SSL flag just read.
		updateURL();
	}

	@Override
	protected void writeProperties(Properties p) {
		p.setProperty("ldap.software", ldapSoftware);
		p.setProperty("ldap.host.primary", primaryLdapHost);
		p.setProperty("ldap.host.secondary", secondaryLdapHost);
		p.setProperty("ldap.port", String.valueOf(ldapPort));
		p.setProperty("ldap.ssl", String.valueOf(sslBox));
		p.setProperty("ldap.gc", String.valueOf(gcBox));
		p.setProperty("ldap.root", ldapRoot);
		p.setProperty("ldap.username", ldapUsername);
		// With no known password, saving to the element's own file keeps whatever ldap.password
		// that file already had, because the save starts from the file's properties; an export
		// leaves the key out.
		if (ldapPassword != null) {
			p.setProperty("ldap.password", EncryptHelper.encrypt(ldapPassword));
		}
		p.setProperty("ldap.user.base", ldapUserLookupBase);
		p.setProperty("ldap.group.base", ldapGroupLookupBase);
		p.setProperty("ldap.admin.group", vSOAdmin);
		p.setProperty("ldap.deref", String.valueOf(derefBox));
		p.setProperty("ldap.filter", String.valueOf(filterBox));
		p.setProperty("ldap.timeout", ldapTimeout);
	}

	/** Saves the settings and makes LDAP the server's authentication provider. */
	@Override
	public boolean saveState() {
		// The authentication mode is recorded only after ldap.properties is written.
		if (!super.saveState()) {
			return false;
		}
		try {
			Config_SSO.saveDefaultAuthenticationMode("ldap");
		} catch (IOException e) {
			// A failure here returns false even though ldap.properties is already saved.
			return false;
		}
		return true;
	}

	/**
	 * Binds with the user name and password, then checks that the lookup bases and the admin group exist.
	 */
	@Override
	public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
		List<ValidationElement> errors = new ArrayList<ValidationElement>();
		// Rebuilt so validation uses the current host, port and SSL flag, since the setters do not
		// refresh the URL.
		updateURL();
		// Any blank value stops validation before connecting, with a single error.
		if (!StringUtil.hasText(primaryLdapHost) || !StringUtil.hasText(ldapUsername) || !StringUtil.hasText(ldapPassword)) {
			errors.add(new ValidationElement(ValidationElement.ERROR, "LDAP", "The host, the user name and the password are required."));
			return errors;
		}
		DirContext ctx;
		try {
			// The timeout passed is the parsed value, 20 when ldapTimeout is not a number.
			ctx = LdapElementChooser.connect(ldapUrl, ldapUsername, ldapPassword, derefBox, getLdapTimeoutInt());
		} catch (NamingException e) {
			errors.add(new ValidationElement(ValidationElement.ERROR, "Cannot sign in to " + ldapUrl, message(e)));
			// Returns at once: the DN checks need the bound context.
			return errors;
		}
		try {
			// Each check adds its own error, so all three DNs are reported in one pass.
			checkEntry(ctx, "user lookup base", ldapUserLookupBase, errors);
			checkEntry(ctx, "group lookup base", ldapGroupLookupBase, errors);
			checkEntry(ctx, "Orchestrator admin group", vSOAdmin, errors);
		} finally {
			// The context is closed even when a check throws an unchecked exception.
			try {
				ctx.close();
			} catch (NamingException e) {
				// closed anyway
			}
		}
		return errors;
	}

	private static void checkEntry(DirContext ctx, String what, String dn, List<ValidationElement> errors) {
		String title = "The " + what;
		try {
			if (!StringUtil.hasText(dn)) {
				errors.add(new ValidationElement(ValidationElement.ERROR, title, "is not set."));
				return;
			}
			// Only objectClass is asked for: reading any attribute proves the DN exists and can be
			// read.
			ctx.getAttributes(dn, new String[] { "objectClass" });
		} catch (NameNotFoundException e) {
			errors.add(new ValidationElement(ValidationElement.ERROR, title, dn + " does not exist in the directory."));
		} catch (NamingException e) {
			errors.add(new ValidationElement(ValidationElement.ERROR, title, message(e)));
		}
	}

	private static String message(NamingException e) {
		// The root cause, when there is one, is appended in parentheses after the message.
		return e.getMessage() + (e.getRootCause() != null ? " (" + e.getRootCause() + ")" : "");
	}

	/** Sets the default port for the SSL and global catalog choice. */
	public void changeSSL() {
		// Examples: GC and SSL give 3269, GC alone 3268, SSL alone 636, neither 389; any port
		// typed before is replaced.
		ldapPort = gcBox ? (sslBox ? 3269 : 3268) : (sslBox ? 636 : 389);
	}

	public void changeGC() {
		// Both check boxes feed the same port rule, so the GC change reuses it.
		changeSSL();
	}

	/** Builds the URL of the primary host, followed by the one of the secondary host when there is one. */
	public void updateURL() {
		String scheme = sslBox ? "ldaps://" : "ldap://";
		ldapUrl = scheme + primaryLdapHost + ":" + ldapPort;
		if (StringUtil.hasText(secondaryLdapHost)) {
			ldapUrl += " " + scheme + secondaryLdapHost + ":" + ldapPort;
		}
	}

	public String getLdapUrl() {
		return ldapUrl;
	}

	/** @return the timeout in seconds */
	public int getLdapTimeoutInt() {
		try {
			// Example: "30 " gives 30 after trimming; "abc" gives 20, the same as the default.
			return Integer.parseInt(ldapTimeout.trim());
		} catch (NumberFormatException e) {
			return 20;
		}
	}

	/** @return the password encrypted, for a page to carry */
	public String getEncPassword() {
		// A null password encrypts to null.
		return EncryptHelper.encrypt(ldapPassword);
	}

	public void setEncPassword(String encPassword) {
		// An empty value keeps the current password; a value that cannot be decrypted makes
		// decrypt throw an IllegalArgumentException.
		if (StringUtil.hasText(encPassword)) {
			ldapPassword = EncryptHelper.decrypt(encPassword);
		}
	}

	public String getLdapPassword() {
		return ldapPassword;
	}

	/** An empty password (a password field left empty) keeps the current one. */
	public void setLdapPassword(String ldapPassword) {
		if (StringUtil.hasText(ldapPassword)) {
			this.ldapPassword = ldapPassword;
		}
	}

	public String getLdapSoftware() {
		return ldapSoftware;
	}

	public void setLdapSoftware(String ldapSoftware) {
		this.ldapSoftware = ldapSoftware;
	}

	public String getPrimaryLdapHost() {
		return primaryLdapHost;
	}

	public void setPrimaryLdapHost(String primaryLdapHost) {
		// Trimmed, so the host must not be null.
		this.primaryLdapHost = primaryLdapHost.trim();
	}

	public String getSecondaryLdapHost() {
		return secondaryLdapHost;
	}

	public void setSecondaryLdapHost(String secondaryLdapHost) {
		this.secondaryLdapHost = secondaryLdapHost.trim();
	}

	public int getLdapPort() {
		return ldapPort;
	}

	public void setLdapPort(int ldapPort) {
		// None of the setters refresh ldapUrl; getLdapUrl reflects them only after updateURL runs.
		this.ldapPort = ldapPort;
	}

	public boolean isSslBox() {
		return sslBox;
	}

	public void setSslBox(boolean sslBox) {
		// Changing SSL here leaves the port as it is; changeSSL sets the matching default.
		this.sslBox = sslBox;
	}

	public boolean isGcBox() {
		return gcBox;
	}

	public void setGcBox(boolean gcBox) {
		this.gcBox = gcBox;
	}

	public String getLdapRoot() {
		return ldapRoot;
	}

	public void setLdapRoot(String ldapRoot) {
		this.ldapRoot = ldapRoot;
	}

	public String getLdapUsername() {
		return ldapUsername;
	}

	public void setLdapUsername(String ldapUsername) {
		this.ldapUsername = ldapUsername;
	}

	public String getLdapUserLookupBase() {
		return ldapUserLookupBase;
	}

	public void setLdapUserLookupBase(String ldapUserLookupBase) {
		this.ldapUserLookupBase = ldapUserLookupBase;
	}

	public String getLdapGroupLookupBase() {
		return ldapGroupLookupBase;
	}

	public void setLdapGroupLookupBase(String ldapGroupLookupBase) {
		this.ldapGroupLookupBase = ldapGroupLookupBase;
	}

	public String getVSOAdmin() {
		return vSOAdmin;
	}

	public void setVSOAdmin(String vSOAdmin) {
		this.vSOAdmin = vSOAdmin;
	}

	public boolean isDerefBox() {
		return derefBox;
	}

	public void setDerefBox(boolean derefBox) {
		this.derefBox = derefBox;
	}

	public boolean isFilterBox() {
		return filterBox;
	}

	public void setFilterBox(boolean filterBox) {
		this.filterBox = filterBox;
	}

	public String getLdapTimeout() {
		return ldapTimeout;
	}

	public void setLdapTimeout(String ldapTimeout) {
		// Not checked here; a value that is not a number falls back to 20 in getLdapTimeoutInt.
		this.ldapTimeout = ldapTimeout;
	}
}
