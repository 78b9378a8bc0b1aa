/*
 * Installs plug-ins. A name without the package suffix is treated as one plug-in file. Otherwise
 * each zip entry whose name ends with the plug-in suffix is copied to a temporary file and
 * installed. Installing reads the plug-in's configuration name and copies the file into the
 * plugins directory under that name. Failures are collected as error entries and are not thrown.
 */
package ch.dunes.vso.configuration.web.commons.general;

import ch.dunes.io.FileHelper;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.plugin.SdkLoader;
import ch.dunes.vso.sdk.conf.ConfigurationError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Installs a .dar plug-in, or each .dar of a .vmoapp package, into plugins/ of the install path.
 */
public final class InstallApp {

	private InstallApp() {
	}

	/** @return the errors, empty when all is installed */
	public static List<ConfigurationError> installAppFile(File file, String name) {
		List<ConfigurationError> lines = new ArrayList<ConfigurationError>();
		// The suffix of name, not of the file, decides which path is taken.
		if (!name.endsWith(ConfigurationUtils.APP_SUFFIX)) {
			installDar(file, name, lines);
			return lines;
		}
		int dars = 0;
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				if (entry.getName().endsWith(ConfigurationUtils.PLUGIN_SUFFIX)) {
					dars++;
					// Each entry gets its own temporary file, which finally deletes whether
					// installing succeeded or failed.
					File dar = File.createTempFile("dar", ConfigurationUtils.PLUGIN_SUFFIX);
					try (InputStream in = zip.getInputStream(entry)) {
						FileUtils.copyInputStreamToFile(in, dar);
						installDar(dar, entry.getName(), lines);
					} finally {
						dar.delete();
					}
				}
			}
		} catch (IOException e) {
			// An error while opening or reading the zip stops the loop; plug-ins installed before
			// it stay installed.
			lines.add(error(name, e.getMessage()));
		}
		// Example: a package with no plug-in entry and no read error gets the "holds no plug-in"
		// error; after an IOException only that error is reported.
		if (dars == 0 && lines.isEmpty()) {
			lines.add(error(name, "the package holds no plug-in"));
		}
		return lines;
	}

	private static void installDar(File dar, String name, List<ConfigurationError> lines) {
		try {
			String module = SdkLoader.readDar(dar).getConfigurationName();
			// The target name comes from the plug-in's configuration name, not from the uploaded
			// name: a file x.dar whose configuration name is m is saved as m plus the plug-in
			// suffix.
			FileHelper.copyFile(dar, new File(SdkLoader.getPluginsDir(), module + ConfigurationUtils.PLUGIN_SUFFIX));
		} catch (IOException e) {
			lines.add(error(name, e.getMessage()));
		}
	}

	private static ConfigurationError error(String name, String text) {
		return new ConfigurationError(ConfigurationError.Severity.Error, name, name + " cannot be installed: " + text);
	}
}
