/*
 * Chooses which DB_Generic of its DBFactory is current. It keeps that database's name, URL, user
 * and password in database.properties, with the password passed through EncryptHelper. A database
 * chosen with setCurrentDB is flagged until the next save, so a reload in between does not replace
 * the choice. Validation is delegated to the current database.
 */
package ch.dunes.vso.configuration.web.commons.database;

import ch.dunes.util.EncryptHelper;
import ch.dunes.vso.configuration.web.commons.ConfigElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ValidationElement;

import java.util.List;
import java.util.Properties;

/**
 * The database of the Orchestrator server, kept in conf/database.properties; the embedded one by default.
 */
public class Config_Database extends ConfigElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Built with true, so the embedded entry used as a fallback always exists. The current
	 * database is always one of these instances, and its settings are held on that object.
	 */
	private final DBFactory dbFactory = new DBFactory(true);
	private DB_Generic currentDB;
	private boolean chosen;

	public Config_Database() {
		loadState();
	}

	@Override
	protected String getFileName() {
		return "database.properties";
	}

	@Override
	protected void readProperties(Properties props) {
		// A missing or unknown name falls back to the embedded database.
		DB_Generic saved = dbFactory.getForName(props.getProperty("database.name"));
		if (saved == null) {
			saved = dbFactory.getForName(DBFactory.EMBEDDED);
		}
		// a database chosen and not saved yet stays the current one
		if (chosen) {
			return;
		}
		currentDB = saved;
		// didSelect first resets the URL to the default; the saved URL then overrides it, so the
		// default stays only when the key is missing.
		saved.didSelect();
		saved.setConnectionUrl(props.getProperty("database.url", saved.getConnectionUrl()));
		saved.setUsername(props.getProperty("database.username", ""));
		String password = props.getProperty("database.password");
		saved.setPassword(password == null ? "" : EncryptHelper.decrypt(password));
	}

	@Override
	protected void writeProperties(Properties props) {
		// Clearing the flag on save lets the next loadState take the current database from the
		// file again.
		chosen = false;
		props.setProperty("database.name", currentDB.getDatabaseName());
		props.setProperty("database.url", currentDB.getConnectionUrl());
		props.setProperty("database.username", currentDB.getUsername());
		props.setProperty("database.password", EncryptHelper.encrypt(currentDB.getPassword()));
	}

	@Override
	public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
		return currentDB.validateConfiguration(entry);
	}

	public DBFactory getDBFactory() {
		return dbFactory;
	}

	public DB_Generic getCurrentDB() {
		return currentDB;
	}

	/** Makes a database the current one; a newly chosen one takes its default URL. */
	public void setCurrentDB(DB_Generic db) {
		// Selecting the same instance again does nothing, so its edited URL survives; null is
		// ignored.
		if (db != null && db != currentDB) {
			db.didSelect();
			currentDB = db;
			chosen = true;
		}
	}
}
