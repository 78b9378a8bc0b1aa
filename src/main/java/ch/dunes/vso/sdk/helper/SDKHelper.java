package ch.dunes.vso.sdk.helper;

import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class SDKHelper {

	/** A plug-in name: letters, digits, '.', '_' and '-'. */
	public static final String PLUGIN_NAME = "[\\w.-]+";

	private SDKHelper() {
	}

	/** @return conf/plugins/&lt;name&gt;.xml under the install path (its folder is created) */
	public static String getConfigurationPathForPluginName(String name) {
		if (name == null || !name.matches(PLUGIN_NAME)) {
			throw new IllegalArgumentException("Not a plug-in name: " + name);
		}
		File dir = new File(VSOPathConstants.getInstallPath(), "conf/plugins");
		dir.mkdirs();
		return new File(dir, name + ".xml").getPath();
	}

	/** @return the plug-in's XML properties, empty when its file does not exist */
	public static Properties loadConfiguration(String name) throws IOException {
		Properties props = new Properties();
		File file = new File(getConfigurationPathForPluginName(name));
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.loadFromXML(in);
			}
		}
		return props;
	}
}
