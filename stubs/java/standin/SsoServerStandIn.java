/*
 * Admin calls lower-case the account name and then also require it in the admins list, so a known
 * account outside that list gets NoPermissionException. The keystore written on registering is
 * empty and is stored with an empty password. Unregistering deletes only the registration file, so
 * solution.p12 stays until deleteAndFlushKeystoreCache runs.
 */
package standin;

import ch.dunes.util.VSOPathConstants;
import ch.dunes.vso.configuration.web.commons.ConfigElement;

import com.vmware.o11n.security.services.ISsoAdminService;
import com.vmware.o11n.security.services.ISsoConfigurationService;
import com.vmware.o11n.security.services.ISsoKeystoreService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Stands in for the SSO server (a sign-in service that cannot be had here). Its directory is sso-directory.properties
 * (accounts, their passwords, the accounts allowed to register, groups a domain). A registration is recorded in
 * conf/sso/registration.properties with the solution's keystore conf/sso/solution.p12.
 */
public class SsoServerStandIn implements ISsoAdminService, ISsoConfigurationService, ISsoKeystoreService {

	/** Refuses an account without the right to register. */
	public static class NoPermissionException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		NoPermissionException(String message) {
			super(message);
		}
	}

	private static File file(String name) {
		return new File(VSOPathConstants.getInstallPath(), "conf/sso/" + name);
	}

	static Properties directory() {
		Properties props = new Properties();
		try (InputStream in = SsoServerStandIn.class.getResourceAsStream("/sso-directory.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the SSO directory", e);
		}
		return props;
	}

	private static void signIn(String username, String password) {
		username = username.toLowerCase(Locale.ENGLISH);
		Properties dir = directory();
		String known = dir.getProperty("account." + username);
		if (known == null) {
			throw new IllegalArgumentException("Unknown account: " + username);
		}
		if (!known.equals(password)) {
			throw new IllegalArgumentException("Wrong password for " + username);
		}
		if (!(", " + dir.getProperty("admins") + ",").replace(" ", "").contains("," + username + ",")) {
			throw new NoPermissionException(username + " may not register solutions");
		}
	}

	public void createSSOAdminClient(String tokenServiceUrl, String adminUrl, String username, String password) throws Exception {
		signIn(username, password);
		Properties record = new Properties();
		record.setProperty("sts.url", tokenServiceUrl);
		record.setProperty("admin.url", adminUrl);
		record.setProperty("registered.by", username);
		ConfigElement.storeProperties(file("registration.properties"), record);
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		keystore.load(null, null);
		try (OutputStream out = new FileOutputStream(file("solution.p12"))) {
			keystore.store(out, new char[0]);
		}
	}

	public void unregisterSSOAdminClient(String tokenServiceUrl, String adminUrl, String username, String password) throws Exception {
		signIn(username, password);
		if (!file("registration.properties").delete()) {
			throw new IllegalStateException("The server is not registered");
		}
	}

	public List<String> findGroups(String filter) {
		if (!file("registration.properties").isFile()) {
			throw new IllegalStateException("The server is not registered");
		}
		List<String> groups = new ArrayList<String>();
		Properties dir = directory();
		for (String key : dir.stringPropertyNames()) {
			if (key.startsWith("groups.")) {
				for (String group : dir.getProperty(key).split(",")) {
					String name = key.substring(7) + "\\" + group.trim();
					if (filter == null || name.toLowerCase().contains(filter.toLowerCase())) {
						groups.add(name);
					}
				}
			}
		}
		Collections.sort(groups);
		return groups;
	}

	public boolean canCreateSolutionAuthenticationToken() {
		return file("registration.properties").isFile() && file("solution.p12").isFile();
	}

	public void deleteAndFlushKeystoreCache() {
		file("solution.p12").delete();
	}
}
