/*
 * Checks the plug-in pages: installing an uploaded .dar or .vmoapp, the licence step of a .vmoapp,
 * saving which plug-ins are enabled, and the database settings of a plug-in whose vso.xml names a
 * configuration adaptor. Archives are built on the fly by zip and dar, and upload feeds them to an
 * action. Results are read back from the plugins folder and through conf.
 */
package ch.dunes.vso.configuration.web.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dunes.vso.configuration.web.ActionTestCase;
import ch.dunes.vso.configuration.web.actions.plugin.PluginInstallAction;
import ch.dunes.vso.configuration.web.actions.plugin.PluginSaveAction;
import ch.dunes.vso.configuration.web.actions.plugins.DbPluginConfigAction;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.database.DBFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.opensymphony.xwork2.ActionProxy;

public class PluginsTest extends ActionTestCase {

	private static final String DB_ADAPTOR = " configuration-adaptor=\"ch.dunes.vso.configuration.sdkdb.DatabaseConfigurationAdaptor\"";

	/**
	 * entries alternates entry name and content, so an odd count fails at entries[i + 1], and no
	 * entries gives an empty archive. ISO-8859-1 maps each char below 256 to one byte, so a .dar
	 * read with the same charset is nested unchanged.
	 */
	private File zip(File file, String... entries) throws Exception {
		file.getParentFile().mkdirs();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new java.util.zip.ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return file;
	}

	private File dar(File dir, String module, String adaptor) throws Exception {
		// The module name is used both as the file name and as the name attribute. adaptor is
		// either a ready attribute with a leading space or empty.
		return zip(new File(dir, module + ".dar"), "VSO-INF/vso.xml", "<module name=\"" + module + "\" version=\"1.0\"" + adaptor + "/>");
	}

	private ActionProxy upload(String action, File file) throws Exception {
		// The !accept suffix picks the method to run. The setters are called by reflection so that
		// one helper serves both install actions.
		ActionProxy proxy = post(action + "!accept");
		Object a = proxy.getAction();
		a.getClass().getMethod("setFileToInstall", File.class).invoke(a, file);
		a.getClass().getMethod("setFileToInstallFileName", String.class).invoke(a, file.getName());
		return proxy;
	}

	private File plugins() {
		return new File(installPath.getRoot(), "plugins");
	}

	@Test
	public void installChecksTheFileAndAsksForTheEula() throws Exception {
		File up = installPath.newFolder("up");
		ActionProxy txt = upload("install", zip(new File(up, "notes.txt")));
		assertEquals("error", txt.execute());
		assertEquals(Arrays.asList("error: Only .dar plug-ins and .vmoapp packages can be installed."), texts(txt));
		ActionProxy bad = upload("install", zip(new File(up, "bad.dar"), "x", "y"));
		assertEquals("error", bad.execute());
		assertEquals(Arrays.asList("error: bad.dar cannot be installed: the plug-in has no VSO-INF/vso.xml"), texts(bad));
		assertEquals("success", upload("install", dar(up, "mail", "")).execute());
		assertTrue(new File(plugins(), "mail.dar").isFile());

		// The .vmoapp holds eula.txt plus the bytes of a db.dar built beside it.
		File app = zip(new File(up, "pack.vmoapp"), "eula.txt", "Agree.", "db.dar", new String(java.nio.file.Files.readAllBytes(dar(up, "db", "").toPath()), StandardCharsets.ISO_8859_1));
		ActionProxy accept = upload("pluginInstall", app);
		// A .vmoapp is not installed on upload. The accept result shows the licence and keeps the
		// upload in a temp file, whose name the later posts send back.
		assertEquals("accept", accept.execute());
		PluginInstallAction action = (PluginInstallAction) accept.getAction();
		String tempFile = action.getTempFile();
		assertEquals("Agree.", action.getEulaText());
		ActionProxy refuse = post("pluginInstall", "tempFile", tempFile, "tempFileName", "pack.vmoapp", "cancel", "true");
		refuse.execute();
		assertEquals(Arrays.asList("warning: The license was refused: nothing has been installed."), texts(refuse));
		assertFalse(new File(plugins(), "db.dar").exists());
		ActionProxy again = upload("pluginInstall", app);
		again.execute();
		tempFile = ((PluginInstallAction) again.getAction()).getTempFile();
		ActionProxy install = post("pluginInstall", "tempFile", tempFile, "tempFileName", "pack.vmoapp", "cancel", "false");
		assertEquals("success", install.execute());
		// There are two elements: mail from the plain .dar install and db from the accepted
		// package.
		assertEquals(2, ((BaseAction) install.getAction()).getConfig().getAllConfigurationElement().size());
	}

	@Test
	public void pluginsSaveKeepsTheDisabledPlugins() throws Exception {
		dar(plugins(), "mail", "");
		// In Struts, an empty __multiselect_ parameter reports a checkbox list sent with nothing
		// ticked, so mail is disabled.
		assertEquals("success", post("plugins", "__multiselect_enabledPlugins", "").execute());
		assertTrue(conf("plugins.properties").contains("mail.enabled=false"));
		ActionProxy reload = post("plugins!input");
		reload.execute();
		assertEquals(Collections.emptyList(), ((PluginSaveAction) reload.getAction()).getModel().getEnabledPlugins());
	}

	private ActionProxy saveDb(String url) throws Exception {
		// The request is shared between posts, so the parameters of an earlier post are cleared
		// first to keep them from mixing in.
		request.removeAllParameters();
		ActionProxy proxy = post("dbPluginConfigSave", "pluginName", "db", "theConnection", "2", "fieldChanged", "save",
				"connectionUrl", url, "username", "sa", "password", "");
		// The session value is set after post and before execute, so the action finds a database
		// type when it runs.
		proxy.getInvocation().getInvocationContext().getSession().put("CURRENTDB", new DBFactory(false).getForName("PostgreSQL"));
		proxy.execute();
		return proxy;
	}

	@Test
	public void databasePluginIsCheckedByConnecting() throws Exception {
		dar(plugins(), "mail", "");
		dar(plugins(), "db", DB_ADAPTOR);
		// A plug-in without an adaptor gets the plain result, while one with DB_ADAPTOR gets the
		// database page.
		assertEquals("success", post("pluginConfig", "pluginName", "mail").execute());
		request.removeAllParameters();
		assertEquals("dbplugin", post("pluginConfig", "pluginName", "db").execute());

		assertEquals(Arrays.asList("notice: The database settings of the plug-in have been saved."), texts(saveDb("jdbc:h2:mem:plug")));
		assertTrue(conf("plugins/db.xml").contains("<entry key=\"ch.dunes.hibernate.overwrite\">custom</entry>"));
		// IFEXISTS=TRUE makes H2 refuse to create the file database, so connecting fails. The
		// settings are still saved, and an error is reported.
		String missing = "jdbc:h2:" + new File(installPath.getRoot(), "none").getAbsolutePath() + ";IFEXISTS=TRUE";
		assertEquals(Arrays.asList("error: The database settings of the plug-in have been saved, but the database cannot be used."),
				texts(saveDb(missing)));

		request.removeAllParameters();
		ActionProxy reopen = post("dbPluginConfig", "pluginName", "db");
		reopen.execute();
		DbPluginConfigAction action = (DbPluginConfigAction) reopen.getAction();
		// Reopening shows the connection type and URL stored by the failed save, along with its
		// one validation error.
		assertEquals(2, action.getTheConnection());
		assertEquals(missing, action.getCurrentDB().getConnectionUrl());
		assertEquals(1, action.getValidationErrorsSize());
	}
}
