/*
 * Builds the database connection page for the plugin named by pluginName. execute() first runs
 * that plugin's validateConfiguration and turns each result into a ValidationElement. It then
 * picks the connection mode. If no mode was posted (theConnection is negative), it reads the
 * plugin's saved XML properties. If mode 2 was posted, it looks up the selected database in
 * DBFactory. The chosen DB_Generic serves as the model and goes into the session under
 * "CURRENTDB", where DbPluginConfigSaveAction.prepare() picks it up. Modes 0, 1 and 2 match the
 * "buildin", "vso" and "custom" values the save action writes.
 */
package ch.dunes.vso.configuration.web.actions.plugins;

import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.database.DBFactory;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.helper.SDKHelper;

import com.opensymphony.xwork2.ModelDriven;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a database plugin's configuration and loads its database connection settings.
 */
public class DbPluginConfigAction extends BaseAction implements ModelDriven<DB_Generic> {
    private static Logger log = LoggerFactory.getLogger(DbPluginConfigAction.class);
	/**
	 * Stays null until execute() fills it with a new list; getValidationErrorsSize() depends on
	 * that.
	 */
	private List<ValidationElement> validationErrors = null;

	/**
	 * In mode 2 an empty or null value falls back to the first available database.
	 */
	private String selectedDB = null;
    /**
     * Filled only on the custom paths, with the names DBFactory reports.
     */
    private String[] dbTypes;

    private String pluginName;
    private ConfigurationEntry pluginEntry;
    /**
     * Labels for modes 1 and 2, rebuilt on every execute().
     */
    private HashMap<Integer, String> connectionType;
    /**
     * -99 means no mode was posted; any negative value makes execute() read the saved file.
     */
    private int theConnection = -99;
    /**
     * Exposed as the model and shared with the save action through the session.
     */
    private DB_Generic currentDB = null;
	private DBFactory dbFactory = new DBFactory(false);
    /**
     * Static, so every instance shares one localizer for the mode labels.
     */
    static Localizator _local = new Localizator(VSOConfiguration.class.getClassLoader(),
            "ch/dunes/vso/configuration/web/commons/resources/Configuration");

    @Override
    public void prepare() throws Exception {
        super.prepare();
        this.setHasTabs(false);
    }

    @Override
    public String execute() throws Exception {
        log.debug("Executing DBPluginConfigAction");
        assertMethodIsNotGet();
        // A new list on each call, so results from an earlier run never carry over.
        validationErrors = new Vector<ValidationElement>();
    	VSOConfiguration vc = this.getConfig();
    	List<PluginConfigurationElement> elements = vc.getAllConfigurationElement();
    	for (PluginConfigurationElement plugin : elements) {
    		// The loop does not stop at the first match, so every element with this name is
    		// validated and adds its results.
    		if (pluginName.equals(plugin.getConfigurationName())) {
    			ConfigurationError[] retErrors = plugin.getConfigurationAdaptor().validateConfiguration();
    			Vector<ConfigurationError> configErrors  = new Vector<ConfigurationError>();
    			// A null return from validateConfiguration is treated as no results.
    			if(retErrors != null) Collections.addAll(configErrors, retErrors);
    			for (ConfigurationError configError : configErrors) {
					ConfigurationError.Severity severity = configError.severity;
					if (severity != null) {
				        if (severity == ConfigurationError.Severity.Info) {
				            // Info results use the literal level 10, while warnings and errors use
				            // the named constants.
				            ValidationElement ve = new ValidationElement(10);
				            ve.setTitle(configError.title);
				            ve.setDescription(configError.description);
				            validationErrors.add(ve);
				        } else if (severity == ConfigurationError.Severity.Warning) {
				            ValidationElement ve = new ValidationElement(ValidationElement.WARNING);
				            ve.setTitle(configError.title);
				            ve.setDescription(configError.description);
				            validationErrors.add(ve);
				        } else if (severity == ConfigurationError.Severity.Error) {
				            ValidationElement ve = new ValidationElement(ValidationElement.ERROR);
				            ve.setTitle(configError.title);
				            ve.setDescription(configError.description);
				            validationErrors.add(ve);
				        }
					} else { // no severity, so it's an error
			            ValidationElement ve = new ValidationElement(ValidationElement.ERROR);
			            ve.setTitle(configError.title);
			            ve.setDescription(configError.description);
			            validationErrors.add(ve);
					}
                }
    		}
    	}
        connectionType = new HashMap<Integer, String>();
        connectionType.put(1, _local.getResourceString("SDKDB_USE_VSO"));
        connectionType.put(2, _local.getResourceString("SDKDB_CUSTOM"));
        // Example: a saved file with overwrite "custom" and database.name set fills currentDB from
        // the factory with the saved URL, user and password, sets mode 2, stores it in the session
        // and returns.
        if ( getTheConnection() < 0 ) {
        	Properties prop = new Properties();
    		String path = SDKHelper.getConfigurationPathForPluginName(pluginName);
        	// When no file exists, theConnection keeps its negative value and the method returns
        	// SUCCESS further down.
        	if ( new File(path).exists() == true ) {
            	InputStream in = new FileInputStream(path); 
            	prop.loadFromXML(in);
            	String mode = prop.getProperty("ch.dunes.hibernate.overwrite");
            	if ( mode != null ) {
                	// The "vso" case returns before touching the session, so it does not store a
                	// database under "CURRENTDB".
                	if ( mode.equalsIgnoreCase("vso") == true ) {
                    	setTheConnection(1);
                    	return SUCCESS;
                	} else if ( mode.equalsIgnoreCase("custom") == true ) {
                    	dbTypes = dbFactory.getAvailableDatabases();
                    	String result = prop.getProperty("database.name");
                    	// Without database.name, currentDB stays null, and null is stored under
                    	// "CURRENTDB".
                    	if ( result != null ) {
                    		currentDB = dbFactory.getForName(result);
                            currentDB.didSelect();
                            currentDB.setConnectionUrl(prop.getProperty("hibernate.connection.url"));
                            currentDB.setUsername(prop.getProperty("hibernate.connection.username"));
                            currentDB.setPassword(prop.getProperty("hibernate.connection.password"));
                    	}
                    	setTheConnection(2);
                    	Map sessionAtts = getSession();
                    	sessionAtts.put("CURRENTDB", currentDB);
                    	setSession(sessionAtts);
                    	return SUCCESS;
                	}
            	}
            	// Any other mode value, including "buildin", or a missing key, maps to mode 0.
            	setTheConnection(0); 
        	}
        } else if ( getTheConnection() == 2 ) {
        	dbTypes = dbFactory.getAvailableDatabases();
    		if ( getSelectedDB() == null ||
    			 getSelectedDB().length() == 0 ) {
    			// Example: with dbTypes {"A","B"} and nothing selected, "A" is used.
    			setSelectedDB(dbTypes[0]);
    		}
        	currentDB = dbFactory.getForName(selectedDB);
            log.debug("currentDB.getDatabaseName " + currentDB.getDatabaseName());
        	// Storing it lets the save action's prepare() restore the same object on the next
        	// request.
        	Map sessionAtts = getSession();
        	sessionAtts.put("CURRENTDB", currentDB);
        	setSession(sessionAtts);
        }
        return SUCCESS;
    }
    
    /**
     * Returns currentDB, which is null until execute() or a setter assigns it.
     */
    public DB_Generic getModel() {
    	return currentDB;
    }

    public List<ValidationElement> getValidationErrors() {
        return validationErrors;
    }

    public void setValidationErrors(List<ValidationElement> validationErrors) {
        this.validationErrors = validationErrors;
    }

    public int getValidationErrorsSize() {
        return validationErrors.size();
    }

	/**
	 * @return the pluginName
	 */
	public String getPluginName() {
		return pluginName;
	}

	/**
	 * @param pluginName the pluginName to set
	 */
	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	/**
	 * @return the pluginEntry
	 */
	public ConfigurationEntry getPluginEntry() {
		return pluginEntry;
	}

	/**
	 * @param pluginEntry the pluginEntry to set
	 */
	public void setPluginEntry(ConfigurationEntry pluginEntry) {
		this.pluginEntry = pluginEntry;
	}

	/**
	 * @return the connectionType
	 */
	public HashMap<Integer, String> getConnectionType() {
		return connectionType;
	}

	/**
	 * @param connectionType the connectionType to set
	 */
	public void setConnectionType(HashMap<Integer, String> connectionType) {
		this.connectionType = connectionType;
	}

	/**
	 * @return the theConnection
	 */
	public int getTheConnection() {
		return theConnection;
	}

	/**
	 * @param theConnection the theConnection to set
	 */
	public void setTheConnection(int theConnection) {
		this.theConnection = theConnection;
	}

	/**
	 * @return the currentDB
	 */
	public DB_Generic getCurrentDB() {
		return currentDB;
	}

	/**
	 * @param currentDB the currentDB to set
	 */
	public void setCurrentDB(DB_Generic currentDB) {
		this.currentDB = currentDB;
	}

	/**
	 * @return the dbTypes
	 */
	public String[] getDbTypes() {
		return dbTypes;
	}

	/**
	 * @param dbTypes the dbTypes to set
	 */
	public void setDbTypes(String[] dbTypes) {
		this.dbTypes = dbTypes;
	}

	/**
	 * @return the selectedDB
	 */
	public String getSelectedDB() {
		return selectedDB;
	}

	/**
	 * @param selectedDB the selectedDB to set
	 */
	public void setSelectedDB(String selectedDB) {
		this.selectedDB = selectedDB;
	}

	
}
