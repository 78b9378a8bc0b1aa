/*
 * Holds the server configuration as an ordered map of named entries, plus a loader for plug-in
 * configuration elements. Each entry creates and loads its element from that element's own file
 * the first time it is asked for, except the plug-ins entry, which is created at once to receive
 * the plug-in elements. Export writes each element's properties under "entries/<name>" in a zip
 * archive, together with the files of conf/plugins and the general file. It then encrypts the
 * archive with AES-GCM under a PBKDF2 key from the password and puts the random salt in front.
 * Both imports decrypt and unzip the archive the same way; the general import rebuilds the
 * entries, so elements created before it are replaced.
 */
package ch.dunes.vso.configuration.web.commons;

import ch.dunes.vso.configuration.web.commons.authentication.AuthenticationEntry;
import ch.dunes.vso.configuration.web.commons.availability.Config_Availability;
import ch.dunes.vso.configuration.web.commons.database.Config_Database;
import ch.dunes.vso.configuration.web.commons.general.Config_General;
import ch.dunes.vso.configuration.web.commons.keystore.Config_KeyStore;
import ch.dunes.vso.configuration.web.commons.log.Config_Log;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;
import ch.dunes.vso.configuration.web.commons.plugin.Config_Plugin;
import ch.dunes.vso.configuration.web.commons.plugin.SdkLoader;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;

import com.vmware.o11n.configuration.util.ImportConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * The whole configuration of the Orchestrator server: one entry a tab.
 */
public class VSOConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Archive names with this prefix hold entry properties; every other name is a conf file, which
	 * is how the two imports tell them apart.
	 */
	private static final String ENTRY_PREFIX = "entries/";

	/**
	 * Export writes this many salt bytes before the ciphertext and readArchive reads the same
	 * count back, so both sides depend on this one value.
	 */
	private static final int SALT_LENGTH = 16;

	/**
	 * The LinkedHashMap keeps insertion order, so entries are listed, exported and imported in the
	 * order createEntries adds them; the keys are also the archive names after ENTRY_PREFIX.
	 */
	private final Map<String, ConfigurationEntry> entries = new LinkedHashMap<String, ConfigurationEntry>();

	private final SdkLoader sdkLoader = new SdkLoader();

	public VSOConfiguration() {
		createEntries();
	}

	/** Creates the entries: each element is loaded from its file when first asked for. */
	private void createEntries() {
		// Clearing first lets an import rebuild the map, dropping any elements already loaded from
		// the old files.
		entries.clear();
		addEntry("general", "miscellaneous", Config_General.class);
		addEntry("network", "network", Config_Network.class);
		// The ldap entry is built as its own ConfigurationEntry subtype rather than through
		// addEntry.
		entries.put("ldap", new AuthenticationEntry());
		addEntry("certificate", "keystoreCreate", Config_KeyStore.class);
		ConfigurationEntry database = addEntry("database", "database", Config_Database.class);
		addEntry("log", "log", Config_Log.class);
		addEntry("plugins", "plugins", Config_Plugin.class);
		// The dependency on the database entry is only recorded here; nothing in this class reads
		// it.
		addEntry("availability", "availability", Config_Availability.class).addDependency(database);
		// The plug-in elements must be loaded before initPluginsConfiguration reads them; that
		// call creates and loads the Config_Plugin element right away.
		sdkLoader.loadConfigurationElements();
		initPluginsConfiguration();
	}

	private ConfigurationEntry addEntry(String name, String action, Class<? extends ConfigElement> elementClass) {
		// Only the class name is stored, so the element is created on the first getConfigElement
		// call.
		ConfigurationEntry entry = new ConfigurationEntry(name, action, elementClass.getName());
		entries.put(name, entry);
		return entry;
	}

	public ConfigurationEntry getConfigurationEntry(String name) {
		return entries.get(name);
	}

	public Collection<ConfigurationEntry> getConfigurationEntries() {
		return entries.values();
	}

	/**
	 * @return the whole configuration (each entry, vmo.properties, the plug-ins' files) as one archive, encrypted with a
	 *         key derived from the password
	 */
	public OutputStream exportConfiguration(String password) throws IOException, GeneralSecurityException {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		// The whole archive is built in memory, because the cipher encrypts it in a single
		// doFinal.
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			for (ConfigurationEntry entry : entries.values()) {
				zip.putNextEntry(new ZipEntry(ENTRY_PREFIX + entry.getName()));
				// A non-null stream makes saveToStream write only the element's own properties,
				// with no keys kept from its file.
				entry.getConfigElement().saveToStream(zip);
			}
			// listFiles gives null when the folder is missing, which is treated as no files;
			// subfolders are skipped by addFile.
			File[] plugins = ConfigElement.getConfFile("plugins").listFiles();
			for (File file : plugins == null ? new File[0] : plugins) {
				addFile(zip, "plugins/" + file.getName(), file);
			}
			addFile(zip, Config_General.FILE_NAME, ConfigElement.getConfFile(Config_General.FILE_NAME));
		}
		byte[] salt = new byte[SALT_LENGTH];
		// A fresh salt on each export gives a different key and ciphertext each time, even with
		// the same password.
		new SecureRandom().nextBytes(salt);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Layout: 16 salt bytes, then the GCM ciphertext, whose 128-bit tag sits at its end.
		out.write(salt);
		out.write(cipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(zipped.toByteArray()));
		return out;
	}

	/**
	 * Restores the general settings (vmo.properties and the plug-ins' files) of an exported configuration, then
	 * creates the entries anew after them (the authentication provider among them).
	 */
	public void importGeneralConfiguration(InputStream in, String password, Boolean importIdentity) throws IOException,
			GeneralSecurityException {
		for (Map.Entry<String, byte[]> file : readArchive(in, password).entrySet()) {
			if (!file.getKey().startsWith(ENTRY_PREFIX)) {
				// The parent folders of the target are created, and Files.write replaces any file
				// already there.
				File target = ImportConfigUtil.confTarget(file.getKey(), file.getKey());
				target.getParentFile().mkdirs();
				Files.write(target.toPath(), file.getValue());
			}
		}
		// Rebuilding makes each entry reload its element from the files just written.
		createEntries();
	}

	/**
	 * Restores the entries of an exported configuration, each loaded and saved; the server certificate only when
	 * importIdentity is true.
	 */
	public void importConfiguration(InputStream in, String password, Boolean importIdentity) throws IOException,
			GeneralSecurityException {
		Map<String, byte[]> archive = readArchive(in, password);
		for (ConfigurationEntry entry : entries.values()) {
			byte[] data = archive.get(ENTRY_PREFIX + entry.getName());
			// importIdentity is unboxed here whenever the archive holds the entry, so it must not
			// be null.
			if (data != null && (importIdentity || !"certificate".equals(entry.getName()))) {
				ConfigElement element = entry.getConfigElement();
				element.loadFromStream(new ByteArrayInputStream(data));
				// Loading then saving writes the imported values to the element's own file,
				// keeping that file's keys that the element does not own.
				element.saveState();
			}
		}
	}

	private static Map<String, byte[]> readArchive(InputStream in, String password) throws IOException,
			GeneralSecurityException {
		byte[] data;
		try {
			data = IOUtils.toByteArray(in);
		} finally {
			// The stream is closed even when reading it fails.
			in.close();
		}
		// Input shorter than the salt gives a negative length below, and the decrypt call throws.
		byte[] salt = Arrays.copyOf(data, SALT_LENGTH);
		byte[] zipped;
		try {
			// GCM checks the tag over the whole ciphertext before returning anything; a wrong
			// password derives another key, so the tag check fails.
			zipped = cipher(Cipher.DECRYPT_MODE, password, salt).doFinal(data, SALT_LENGTH, data.length - SALT_LENGTH);
		} catch (AEADBadTagException e) {
			throw new GeneralSecurityException("The password is wrong, or the file is damaged.", e);
		}
		Map<String, byte[]> archive = new HashMap<String, byte[]>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped))) {
			// Entries are keyed by name; when a name repeats, the last copy wins.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				archive.put(entry.getName(), IOUtils.toByteArray(zip));
			}
		}
		return archive;
	}

	/** AES-GCM with a key derived from the password; the salt is also the nonce. */
	private static Cipher cipher(int mode, String password, byte[] salt) throws GeneralSecurityException {
		// Checked before key derivation, so both export and import refuse an empty or null
		// password.
		if (password == null || password.length() == 0) {
			throw new GeneralSecurityException("A password is required.");
		}
		// 65536 PBKDF2 iterations give a 256-bit key, so the cipher is AES-256.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, salt));
		return cipher;
	}

	private static void addFile(ZipOutputStream zip, String name, File file) throws IOException {
		// Missing files and folders are skipped, so no empty zip entry is written for them.
		if (file.isFile()) {
			zip.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), zip);
		}
	}

	// plug-ins
	public SdkLoader getSdkLoader() {
		return sdkLoader;
	}

	public List<PluginConfigurationElement> getAllConfigurationElement() {
		return sdkLoader.getAllConfigurationElements();
	}

	/** Gives the plug-ins entry the installed plug-ins. */
	public void initPluginsConfiguration() {
		((Config_Plugin) getConfigurationEntry("plugins").getConfigElement()).setupPlugins(getAllConfigurationElement());
	}
}
