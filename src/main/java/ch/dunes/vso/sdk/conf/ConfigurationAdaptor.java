package ch.dunes.vso.sdk.conf;

import java.io.IOException;
import java.io.InputStream;

/**
 * The configuration of one plug-in; this base is the adaptor of a plug-in that has nothing to configure.
 */
public class ConfigurationAdaptor {

	private String pluginName;

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	/** Loads the configuration from the plug-in's own file. */
	public void loadConfiguration(InputStream in) throws IOException {
	}

	public ConfigurationError[] validateConfiguration() {
		return new ConfigurationError[0];
	}
}
