/*
 * Checks the configuration export and import, including the restore of a zip backup.
 * withSettings() first saves a log level and a webviews port, then posts the given action with a
 * password. The export writes a .vmoconfig file into the install root, and importFile() hands that
 * file or a zip straight to ImportConfigAction. The cases check that a wrong password or an entry
 * outside conf leaves the files untouched, while a good import restores both the values held in
 * memory and the files.
 */
package ch.dunes.vso.configuration.web.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dunes.vso.configuration.web.ActionTestCase;
import ch.dunes.vso.configuration.web.actions.general.ImportConfigAction;
import ch.dunes.vso.configuration.web.commons.log.Config_Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.opensymphony.xwork2.ActionProxy;

public class ConfigExportImportTest extends ActionTestCase {

	/**
	 * Each post clears the request first, so the log and miscellaneous forms and the final action
	 * see only their own fields.
	 */
	private ActionProxy withSettings(String action, String level, String port) throws Exception {
		request.removeAllParameters();
		post("log", "level", level).execute();
		request.removeAllParameters();
		post("miscellaneous", "webviewsPort", port).execute();
		request.removeAllParameters();
		return post(action, "password", "secret1");
	}

	private ActionProxy importFile(File file, String password) {
		request.removeAllParameters();
		// The upload is set directly on the action after the proxy is built and before execute,
		// which takes the place of the multipart request.
		ActionProxy proxy = post("importConfig", "password", password);
		((ImportConfigAction) proxy.getAction()).setFileToImport(file);
		((ImportConfigAction) proxy.getAction()).setFileToImportFileName(file.getName());
		return proxy;
	}

	private String level(ActionProxy proxy) {
		// Reads the level from the action's "log" entry, meaning the value the import left in
		// memory.
		return ((Config_Log) ((ImportConfigAction) proxy.getAction()).getConfigurationEntry("log").getConfigElement()).getLevel();
	}

	@Test
	public void exportThenImportRestoresTheExportedValues() throws Exception {
		ActionProxy export = withSettings("exportConfig", "DEBUG", "9001");
		assertEquals("input", export.execute());
		// The export creates exactly one .vmoconfig file, and its first message names that file.
		File[] files = installPath.getRoot().listFiles((dir, name) -> name.endsWith(".vmoconfig"));
		assertEquals(1, files.length);
		assertTrue(texts(export).get(0).contains(files[0].getName()));

		withSettings("log", "ERROR", "9002");
		// A wrong password returns input with an error prefix and leaves log.properties at ERROR.
		ActionProxy wrong = importFile(files[0], "wrong");
		assertEquals("input", wrong.execute());
		assertTrue(texts(wrong).get(0).startsWith("error: The configuration could not be imported: "));
		assertTrue(conf("log.properties").contains("log.level=ERROR"));

		// The right password brings back DEBUG and port 9001, both in memory and in the files.
		ActionProxy imported = importFile(files[0], "secret1");
		assertEquals("success", imported.execute());
		assertEquals("DEBUG", level(imported));
		assertTrue(conf("log.properties").contains("log.level=DEBUG"));
		assertTrue(conf("vmo.properties").contains("webviews.port=9001"));
	}

	@Test
	public void upgradeBackupRestoresConfAndRefusesEntriesOutsideIt() throws Exception {
		withSettings("log", "ERROR", "9002");
		// A backup holding only conf/log.properties is accepted with an empty password.
		File zip = installPath.newFile("backup.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("conf/log.properties"));
			out.write("log.level=WARN\n".getBytes());
		}
		ActionProxy restored = importFile(zip, "");
		assertEquals("success", restored.execute());
		assertEquals("WARN", level(restored));

		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// An entry that climbs out of conf through ".." is refused, and no file is written
			// outside it.
			out.putNextEntry(new ZipEntry("conf/../evil.properties"));
		}
		ActionProxy refused = importFile(zip, "");
		assertEquals("input", refused.execute());
		assertTrue(texts(refused).get(0).contains("outside the conf folder"));
		assertTrue(!new File(installPath.getRoot(), "evil.properties").exists());
	}
}
