package com.vmware.o11n.configuration.util;

import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Restores an upgrade backup: a zip of an earlier install's conf/ folder, unpacked over this install's conf/.
 */
public final class ImportConfigUtil {

	private ImportConfigUtil() {
	}

	public static void processUpgradeBackup(InputStream in) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// Stripping a leading "conf/" lets backups with or without that folder land in the
				// same place.
				String name = entry.getName().startsWith("conf/") ? entry.getName().substring(5) : entry.getName();
				File target = confTarget(name, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					// Existing files are replaced so the backup wins over the current
					// configuration.
					Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * @return the file of this install's conf/ that an entry of an imported archive restores
	 * @throws IOException when the entry leads outside conf/
	 */
	public static File confTarget(String name, String entry) throws IOException {
		File conf = new File(VSOPathConstants.getInstallPath(), "conf").getCanonicalFile();
		// Canonical paths resolve ".." and links before the comparison, so "../x" is rejected.
		// Path.startsWith compares whole name elements, so "conf2" is not inside "conf".
		File target = new File(conf, name).getCanonicalFile();
		if (!target.toPath().startsWith(conf.toPath())) {
			throw new IOException("The entry " + entry + " lies outside the conf folder.");
		}
		return target;
	}
}
