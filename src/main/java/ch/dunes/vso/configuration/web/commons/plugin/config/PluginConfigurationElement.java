/*
 * Describes one plug-in by its name, version and adaptor class name, and creates its
 * ConfigurationAdaptor the first time the synchronized getter is called. The adaptor is built
 * through Class.forName from the class name, given the plug-in's name, and told to load its
 * configuration. After deserialization it is built again, because the field is transient.
 */
package ch.dunes.vso.configuration.web.commons.plugin.config;

import ch.dunes.vso.sdk.conf.ConfigurationAdaptor;

import java.io.IOException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One installed plug-in: the module name and version of its VSO-INF/vso.xml and its configuration adaptor.
 */
public class PluginConfigurationElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Logger log = LoggerFactory.getLogger(PluginConfigurationElement.class);

	private final String configurationName;
	private final String version;
	private final String adaptorClassName;
	private transient ConfigurationAdaptor adaptor;

	public PluginConfigurationElement(String configurationName, String version, String adaptorClassName) {
		this.configurationName = configurationName;
		this.version = version;
		this.adaptorClassName = adaptorClassName;
	}

	public String getConfigurationName() {
		return configurationName;
	}

	public String getVersion() {
		return version;
	}

	/** @return the adaptor, created from the program's class path and loaded from the plug-in's file */
	public synchronized ConfigurationAdaptor getConfigurationAdaptor() {
		if (adaptor == null) {
			try {
				// A null class name, or a class that cannot be loaded, instantiated or cast, falls
				// back to the base adaptor, so the method always returns an adaptor.
				adaptor = adaptorClassName == null ? new ConfigurationAdaptor()
						: (ConfigurationAdaptor) Class.forName(adaptorClassName).newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				log.error("No configuration adaptor " + adaptorClassName + " for " + configurationName, e);
				adaptor = new ConfigurationAdaptor();
			}
			adaptor.setPluginName(configurationName);
			try {
				// A null stream is passed, which the base adaptor ignores. A failure is logged and
				// the adaptor is still kept, so loading is not tried again.
				adaptor.loadConfiguration(null);
			} catch (IOException e) {
				log.warn("Cannot load the configuration of " + configurationName, e);
			}
		}
		return adaptor;
	}
}
