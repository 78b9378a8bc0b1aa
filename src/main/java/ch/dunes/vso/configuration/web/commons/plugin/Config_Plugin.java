/*
 * Tracks enabled state by keeping only the names of disabled plug-ins. readProperties collects
 * each "<name>.enabled=false" key from plugins.properties, and writeProperties writes true or
 * false for every plug-in handed in by setupPlugins. Until setupPlugins is called the list is
 * empty, so nothing is written and setEnabledPlugins changes nothing.
 */
package ch.dunes.vso.configuration.web.commons.plugin;

import ch.dunes.vso.configuration.web.commons.ConfigElement;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The installed plug-ins and which of them are enabled, kept in conf/plugins.properties (&lt;plug-in&gt;.enabled).
 */
public class Config_Plugin extends ConfigElement {

	private static final long serialVersionUID = 1L;

	private static final String ENABLED = ".enabled";

	private List<PluginConfigurationElement> plugins = new ArrayList<PluginConfigurationElement>();
	/**
	 * Because only disabled names are stored, a plug-in with no key in the file counts as enabled.
	 * Names of plug-ins no longer installed stay in the set.
	 */
	private final TreeSet<String> disabled = new TreeSet<String>();

	public Config_Plugin() {
		loadState();
	}

	@Override
	protected String getFileName() {
		return "plugins.properties";
	}

	@Override
	protected void readProperties(Properties props) {
		disabled.clear();
		for (String key : props.stringPropertyNames()) {
			// Only the exact lower-case "false" disables; any other value, such as "FALSE", leaves
			// the plug-in enabled.
			if (key.endsWith(ENABLED) && "false".equals(props.getProperty(key))) {
				disabled.add(key.substring(0, key.length() - ENABLED.length()));
			}
		}
	}

	@Override
	protected void writeProperties(Properties props) {
		for (PluginConfigurationElement plugin : plugins) {
			props.setProperty(plugin.getConfigurationName() + ENABLED, String.valueOf(!disabled.contains(plugin.getConfigurationName())));
		}
	}

	public void setupPlugins(List<PluginConfigurationElement> plugins) {
		this.plugins = plugins;
	}

	public List<PluginConfigurationElement> getPlugins() {
		return plugins;
	}

	public List<String> getEnabledPlugins() {
		List<String> names = new ArrayList<String>();
		for (PluginConfigurationElement plugin : plugins) {
			if (!disabled.contains(plugin.getConfigurationName())) {
				names.add(plugin.getConfigurationName());
			}
		}
		return names;
	}

	/** The plug-ins not named are disabled. */
	public void setEnabledPlugins(String[] names) {
		for (PluginConfigurationElement plugin : plugins) {
			// names must be non-null once any plug-in is listed, and names that match no plug-in
			// are ignored.
			if (Arrays.asList(names).contains(plugin.getConfigurationName())) {
				disabled.remove(plugin.getConfigurationName());
			} else {
				disabled.add(plugin.getConfigurationName());
			}
		}
	}
}
