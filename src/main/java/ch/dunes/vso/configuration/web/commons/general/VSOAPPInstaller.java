package ch.dunes.vso.configuration.web.commons.general;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public final class VSOAPPInstaller {

	private VSOAPPInstaller() {
	}

	/** @return the text of the package's eula.txt (in any folder), null when there is none; closes the stream */
	public static String getEula(InputStream in) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (new File(entry.getName()).getName().equalsIgnoreCase("eula.txt")) {
					return IOUtils.toString(zip, StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}
}
