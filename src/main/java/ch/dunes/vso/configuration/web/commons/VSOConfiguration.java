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

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The whole configuration of the Orchestrator server: one entry a tab.
 */
public class VSOConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, ConfigurationEntry> entries = new LinkedHashMap<String, ConfigurationEntry>();

	private final SdkLoader sdkLoader = new SdkLoader();

	public VSOConfiguration() {
		addEntry("general", "miscellaneous", Config_General.class);
		addEntry("network", "network", Config_Network.class);
		entries.put("ldap", new AuthenticationEntry());
		addEntry("certificate", "keystoreCreate", Config_KeyStore.class);
		ConfigurationEntry database = addEntry("database", "database", Config_Database.class);
		addEntry("log", "log", Config_Log.class);
		addEntry("plugins", "plugins", Config_Plugin.class);
		addEntry("availability", "availability", Config_Availability.class).addDependency(database);
		sdkLoader.loadConfigurationElements();
		initPluginsConfiguration();
	}

	private ConfigurationEntry addEntry(String name, String action, Class<? extends ConfigElement> elementClass) {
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
