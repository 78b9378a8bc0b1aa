/*
 * Describes one kind of database: a fixed name, driver class and default URL, plus an editable URL
 * and credentials used to open JDBC connections. validateConfiguration connects and looks for the
 * version table through the connection's metadata. It compares the table's highest version with
 * SCHEMA_VERSION and records in two flags whether the tables must be installed or updated. The
 * flag getters reflect the last validation only.
 */
package ch.dunes.vso.configuration.web.commons.database;

import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ValidationElement;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * One kind of database the Orchestrator server can use and its connection settings.
 */
public class DB_Generic implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The version of the Orchestrator tables (vco-schema.sql) that this code expects. */
	public static final int SCHEMA_VERSION = 1;

	private final String databaseName;
	private final String jdbcDriverClassName;
	private final String defaultUrl;
	/**
	 * Starts as the default URL and returns to it on each didSelect.
	 */
	private String connectionUrl;
	private String username = "";
	private String password = "";
	private boolean installNeeded;
	private boolean updateNeeded;

	public DB_Generic(String databaseName, String jdbcDriverClassName, String defaultUrl) {
		this.databaseName = databaseName;
		this.jdbcDriverClassName = jdbcDriverClassName;
		this.defaultUrl = defaultUrl;
		this.connectionUrl = defaultUrl;
	}

	/** A database just chosen takes its default URL. */
	public void didSelect() {
		// Overwrites any edited URL; user name and password are kept.
		connectionUrl = defaultUrl;
	}

	public Connection getConnection() throws SQLException {
		try {
			// Loads the driver class by name so DriverManager can find it; a missing driver is
			// turned into an SQLException, so callers handle one exception type.
			Class.forName(jdbcDriverClassName);
		} catch (ClassNotFoundException e) {
			throw new SQLException("No JDBC driver " + jdbcDriverClassName, e);
		}
		// The login timeout is in seconds and is a DriverManager-wide setting, so it also applies
		// to other connections opened through DriverManager in the same JVM.
		DriverManager.setLoginTimeout(10);
		return DriverManager.getConnection(connectionUrl, username, password);
	}

	/**
	 * Connects to the database and reads the version of the Orchestrator tables.
	 */
	public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
		List<ValidationElement> result = new ArrayList<ValidationElement>();
		// Resets both flags first, so a failed connection leaves them false rather than keeping
		// the previous result.
		installNeeded = false;
		updateNeeded = false;
		try (Connection c = getConnection()) {
			int version = getSchemaVersion(c);
			// Example with SCHEMA_VERSION 1: no table gives -1 and an install warning, a table
			// without rows gives 0 and an update warning, and 1 or more adds nothing.
			if (version < 0) {
				installNeeded = true;
				result.add(new ValidationElement(ValidationElement.WARNING, databaseName, "The Orchestrator tables are not installed."));
			} else if (version < SCHEMA_VERSION) {
				updateNeeded = true;
				result.add(new ValidationElement(ValidationElement.WARNING, databaseName,
						"The Orchestrator tables are of version " + version + ", version " + SCHEMA_VERSION + " is needed."));
			}
		} catch (SQLException e) {
			// A connection or query failure becomes a single error carrying the driver's message.
			result.add(new ValidationElement(ValidationElement.ERROR, databaseName, e.getMessage()));
		}
		return result;
	}

	/** @return the schema version, -1 when there is no version table */
	private static int getSchemaVersion(Connection c) throws SQLException {
		DatabaseMetaData md = c.getMetaData();
		// getTables matches names in the case the database stores, so the name is upper-cased
		// where identifiers are stored that way. The SELECT below is unquoted and is folded by the
		// database itself.
		String table = md.storesUpperCaseIdentifiers() ? "VMO_VERSION" : "vmo_version";
		try (ResultSet rs = md.getTables(c.getCatalog(), null, table, null)) {
			if (!rs.next()) {
				return -1;
			}
		}
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT MAX(version) FROM vmo_version")) {
			// MAX over no rows returns one row holding NULL, which getInt reads as 0.
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	public boolean getInstallNeeded() {
		return installNeeded;
	}

	public boolean getUpdateNeeded() {
		return updateNeeded;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getJdbcDriverClassName() {
		return jdbcDriverClassName;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
