package ch.dunes.util;

import java.io.File;

/**
 * Paths of the Orchestrator install that the configurator writes to.
 */
public final class VSOPathConstants {

	private VSOPathConstants() {
	}

	/**
	 * The install path: the system property <code>vso.install.path</code>, read on each call, else <code>vco</code>
	 * under the working folder.
	 */
	public static String getInstallPath() {
		String path = System.getProperty("vso.install.path");
		return path != null && path.length() > 0 ? path : new File("vco").getAbsolutePath();
	}

	public static String getCafePropertiesPath() {
		return new File(getInstallPath(), "conf/cafe.properties").getPath();
	}
}
