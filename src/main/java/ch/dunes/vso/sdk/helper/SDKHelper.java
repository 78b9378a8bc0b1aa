package ch.dunes.vso.sdk.helper;

import ch.dunes.util.VSOPathConstants;

import java.io.File;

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
}
