/*
 * Reads and rewrites the VC plug-in's XML properties through SDKHelper, which also checks the name
 * and builds the file's path. Entries are numbered from 0 without gaps: getConfiguredVcUris stops
 * at the first missing index, and patchVcConfig removes every "vc." key before writing the new
 * list from 0.
 */
package com.vmware.o11n.configuration.util;

import ch.dunes.util.EncryptHelper;
import ch.dunes.vso.sdk.helper.SDKHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The vCenters of the vCenter plug-in, kept in its XML properties file conf/plugins/VC.xml: vc.&lt;i&gt;.url,
 * .username, .password (encrypted), and vc.port.
 */
public final class VcPluginHelper {

	private static Logger log = LoggerFactory.getLogger(VcPluginHelper.class);

	private VcPluginHelper() {
	}

	private static File file() {
		return new File(SDKHelper.getConfigurationPathForPluginName("VC"));
	}

	public static List<String> getConfiguredVcUris() throws IOException {
		Properties props = SDKHelper.loadConfiguration("VC");
		List<String> uris = new ArrayList<String>();
		// The scan stops at the first gap, so vc.0 and vc.2 without vc.1 give only vc.0's URL.
		for (int i = 0; props.containsKey("vc." + i + ".url"); i++) {
			uris.add(props.getProperty("vc." + i + ".url"));
		}
		return uris;
	}

	/** Replaces the plug-in's vCenters with the given ones, all with the same account; false when it fails. */
	public static boolean patchVcConfig(String username, String password, List<String> uris, int port) {
		try {
			Properties props = SDKHelper.loadConfiguration("VC");
			// stringPropertyNames returns a separate set, so removing keys from props while
			// looping over it is allowed; vc.port goes too and is written again below.
			for (String key : props.stringPropertyNames()) {
				if (key.startsWith("vc.")) {
					props.remove(key);
				}
			}
			for (int i = 0; i < uris.size(); i++) {
				props.setProperty("vc." + i + ".url", uris.get(i));
				props.setProperty("vc." + i + ".username", username);
				props.setProperty("vc." + i + ".password", EncryptHelper.encrypt(password));
			}
			props.setProperty("vc.port", String.valueOf(port));
			file().getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file())) {
				props.storeToXML(out, "vCenter plug-in");
			}
			return true;
		} catch (IOException e) {
			log.error("Cannot write " + file(), e);
			return false;
		}
	}
}
