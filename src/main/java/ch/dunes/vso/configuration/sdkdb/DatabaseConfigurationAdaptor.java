/*
 * Checks the database a plug-in is set to use. loadConfiguration must run first: it replaces the
 * empty properties with the plug-in's settings, which SDKHelper reads by plug-in name.
 * validateConfiguration then reads the mode key and the connection settings from those properties.
 * The check passes only when a connection can be opened, and each problem comes back as one
 * ConfigurationError that carries the plug-in name.
 */
package ch.dunes.vso.configuration.sdkdb;

import ch.dunes.vso.configuration.web.commons.database.Config_Database;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;
import ch.dunes.vso.sdk.conf.ConfigurationAdaptor;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.helper.SDKHelper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

/**
 * The adaptor of a plug-in that keeps its data in a database: built-in ("buildin"), the Orchestrator's ("vso") or
 * its own ("custom"), as its XML file says.
 */
public class DatabaseConfigurationAdaptor extends ConfigurationAdaptor {

	/**
	 * Stays empty until loadConfiguration runs, so a validation before that finds no mode and
	 * returns the warning.
	 */
	private Properties props = new Properties();

	@Override
	public void loadConfiguration(InputStream in) throws IOException {
		// The settings come from SDKHelper by plug-in name; the stream passed in is not read.
		props = SDKHelper.loadConfiguration(getPluginName());
	}

	/** Connects to the chosen database: an error when that fails. */
	@Override
	public ConfigurationError[] validateConfiguration() {
		String mode = props.getProperty("ch.dunes.hibernate.overwrite");
		DB_Generic db;
		// No mode means the plug-in's database was never set up, which gives a warning rather than
		// an error, and no connection is tried.
		if (mode == null) {
			return error(ConfigurationError.Severity.Warning, "The database of the plug-in is not configured.");
		} else if (mode.equals("vso")) {
			// The "vso" mode reuses the database the Orchestrator itself is configured with.
			db = new Config_Database().getCurrentDB();
		} else if (mode.equals("custom")) {
			db = new DB_Generic(props.getProperty("database.name"), props.getProperty("hibernate.connection.driver_class"),
					props.getProperty("hibernate.connection.url"));
			db.setUsername(props.getProperty("hibernate.connection.username"));
			db.setPassword(props.getProperty("hibernate.connection.password"));
		} else {
			// Any other mode, such as "buildin", gives no error and tries no connection.
			return new ConfigurationError[0];
		}
		// The connection is opened only to prove it works, and try-with-resources closes it at
		// once. Any exception becomes an Error that carries the exception's message.
		try (Connection c = db.getConnection()) {
			return new ConfigurationError[0];
		} catch (Exception e) {
			return error(ConfigurationError.Severity.Error, "The database cannot be reached: " + e.getMessage());
		}
	}

	private ConfigurationError[] error(ConfigurationError.Severity severity, String description) {
		return new ConfigurationError[] { new ConfigurationError(severity, getPluginName(), description) };
	}
}
