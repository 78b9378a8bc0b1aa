/*
 * Copies one file onto another by handing the work to Commons IO; the class keeps no state.
 */
package ch.dunes.io;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class FileHelper {

	private FileHelper() {
	}

	public static void copyFile(File from, File to) throws IOException {
		FileUtils.copyFile(from, to);
	}
}
