/*
 * Checks the database tab and the availability page against an H2 file database kept under the
 * temporary install root. sql() connects with the same URL the actions are given; with no
 * statements it loads the schema shipped next to Config_Database, otherwise it runs the statements
 * passed. save() posts a connection form, so one test can step through an empty database, a wrong
 * password, current tables, old tables and a refused URL. The availability test writes
 * database.properties by hand, then reads cluster nodes from tables filled here.
 */
package ch.dunes.vso.configuration.web.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dunes.vso.configuration.web.ActionTestCase;
import ch.dunes.vso.configuration.web.actions.availability.AvailabilityAction;
import ch.dunes.vso.configuration.web.actions.database.DatabaseChangeAction;
import ch.dunes.vso.configuration.web.commons.database.Config_Database;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.h2.tools.RunScript;
import org.junit.Test;

import com.opensymphony.xwork2.ActionProxy;

public class DatabaseTabTest extends ActionTestCase {

	/**
	 * The test and the action share this URL, so tables created by sql() are the ones the action
	 * checks.
	 */
	private String url() {
		return "jdbc:h2:" + new File(installPath.getRoot(), "db/test").getAbsolutePath();
	}

	private void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(url(), "sa", "secret")) {
			// A call with no statements loads the schema shipped beside Config_Database.
			if (statements.length == 0) {
				RunScript.execute(c, new InputStreamReader(
						Config_Database.class.getResourceAsStream("vco-schema.sql")));
			}
			for (String statement : statements) {
				// The statements are not closed one by one; closing the connection at the end of
				// the try releases them.
				c.createStatement().execute(statement);
			}
		}
	}

	private ActionProxy save(String url, String password) {
		// Cleared so each save carries only the three connection fields.
		request.removeAllParameters();
		return post("database", "connectionUrl", url, "username", "sa", "password", password);
	}

	@Test
	public void databaseChangeMakesTheChosenDatabaseCurrent() throws Exception {
		// Choosing a database type fills in its default URL; three types are offered.
		ActionProxy proxy = post("databaseChange", "currentDB", "PostgreSQL");
		assertEquals("success", proxy.execute());
		DatabaseChangeAction action = (DatabaseChangeAction) proxy.getAction();
		Config_Database cd = (Config_Database) action.getDatabaseConfig().getConfigElement();
		assertEquals("jdbc:postgresql://localhost:5432/vmware", cd.getCurrentDB().getConnectionUrl());
		assertEquals(3, action.getDbTypes().length);
	}

	@Test
	public void databaseSaveConnectsAndChecksTheTables() throws Exception {
		ActionProxy fresh = save(url(), "secret");
		// The empty database accepts the connection but has no tables, so the result is error with
		// a warning; the username is saved and the password is not stored in clear text.
		assertEquals("error", fresh.execute());
		assertEquals(Arrays.asList("warning: The database settings have been saved: the database tables must be installed."), texts(fresh));
		assertTrue(conf("database.properties").contains("database.username=sa"));
		assertFalse(conf("database.properties").contains("secret"));

		// A login with a password the database file does not accept makes the saved settings
		// unusable.
		ActionProxy wrong = save(url(), "wrong");
		assertEquals("error", wrong.execute());
		assertEquals(Arrays.asList("error: The database settings have been saved, but the database cannot be used."), texts(wrong));

		sql();
		assertEquals("success", save(url(), "secret").execute());
		// Setting the stored version to 0 makes the tables count as out of date.
		sql("UPDATE vmo_version SET version = 0");
		ActionProxy old = save(url(), "secret");
		old.execute();
		assertEquals(Arrays.asList("warning: The database settings have been saved: the database tables must be updated."), texts(old));

		// An '&' in the URL is refused with its own message.
		ActionProxy refused = save(url() + "&x", "secret");
		assertEquals("error", refused.execute());
		assertEquals(Arrays.asList("error: The settings cannot hold '&' or '<'."), texts(refused));
	}

	/**
	 * Writes the server-database settings the way the actions store them, with the password
	 * encrypted by EncryptHelper rather than in plain text.
	 */
	private void saveDatabase(String url) throws Exception {
		File file = new File(installPath.getRoot(), "conf/database.properties");
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			out.write("database.name=PostgreSQL\ndatabase.url=" + url + "\ndatabase.username=sa\n"
					+ "database.password=" + ch.dunes.util.EncryptHelper.encrypt("secret") + "\n");
		}
	}

	@Test
	public void availabilityReadsTheNodesAndResetsOutOfRangeValues() throws Exception {
		// With no database.properties the page returns disabled, and with an unreachable server
		// database (port 1) it returns depends.
		assertEquals("disabled", post("availability!input").execute());

		saveDatabase("jdbc:postgresql://127.0.0.1:1/none");
		assertEquals("depends", post("availability!input").execute());

		// a server database stands in as an H2 file with the shipped tables
		saveDatabase(url());
		sql();
		// One started node and one stopped node; the page is expected to list only node-a.
		sql("INSERT INTO vmo_clusternode VALUES ('node-a', '127.0.0.1', 'started', CURRENT_TIMESTAMP)",
				"INSERT INTO vmo_clusternode VALUES ('node-b', '127.0.0.2', 'stopped', CURRENT_TIMESTAMP)");
		// The interval of 10 is out of range, so it is saved as 5000 and a single warning is
		// added, while the cluster mode is kept.
		ActionProxy proxy = post("availability", "serverMode", "cluster", "heartbeatInterval", "10", "failoverHeartbeats", "3",
				"activeNodes", "2");
		assertEquals("success", proxy.execute());
		assertEquals(1, texts(proxy).size());
		assertTrue(texts(proxy).get(0).startsWith("warning: The heartbeat interval is out of range"));
		assertTrue(conf("availability.properties").contains("cluster.heartbeat.interval=5000"));
		assertTrue(conf("availability.properties").contains("cluster.server.mode=cluster"));
		assertEquals("node-a", ((AvailabilityAction) proxy.getAction()).getClusterNodes().get(0).getName());
		assertEquals(1, ((AvailabilityAction) proxy.getAction()).getClusterNodes().size());
	}
}
