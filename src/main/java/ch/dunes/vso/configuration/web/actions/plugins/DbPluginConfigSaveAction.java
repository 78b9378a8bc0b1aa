/*
 * Saves a plugin's database connection choice to its XML properties file and checks that the
 * plugin still validates. prepare() restores the DB_Generic that DbPluginConfigAction stored under
 * "CURRENTDB", and getModel exposes that object, so its connection fields are the ones written.
 * execute() writes nothing when fieldChanged is "theConnection" or "theDatabase". Otherwise, for a
 * non-negative theConnection, it writes the mode, plus connection settings for custom. It then
 * makes the matching plugin reload and validate, and reports failure if any result is an Error.
 */
package ch.dunes.vso.configuration.web.actions.plugins;

import ch.dunes.util.Localizator;
import ch.dunes.util.db.HibernateConfigurationOverwrite;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.helper.SDKHelper;

import com.opensymphony.xwork2.ModelDriven;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPluginConfigSaveAction extends BaseAction implements ModelDriven<DB_Generic> {
    private static Logger log = LoggerFactory.getLogger(DbPluginConfigSaveAction.class);
    private List<ValidationElement> validationErrors = null;
	private String selectedDB = null;
	/**
	 * Names the form field behind this post; selection changes are only redisplayed, not saved.
	 */
	private String fieldChanged;
	private String host;
    private String pluginName;
    private ConfigurationEntry pluginEntry;
    private HashMap<Integer, String> connectionType;
    /**
     * -99 means no mode was posted, and in that case execute() writes nothing.
     */
    private int theConnection = -99;
    private DB_Generic currentDB;
    
    static Localizator _local = new Localizator(VSOConfiguration.class.getClassLoader(),
            "ch/dunes/vso/configuration/web/commons/resources/Configuration");
    
    @Override
    public void prepare() throws Exception {
        super.prepare();
    	Map sessionAtts = getSession();
    	// A missing session or key leaves currentDB null; a save in custom mode then writes only
    	// the mode.
    	if ( sessionAtts != null ) {
	    	Object obj = sessionAtts.get("CURRENTDB");
	    	if ( obj != null ) {
	    		currentDB = (DB_Generic)obj;
	    	}
    	}
    	this.setHasTabs(false);
	}

	public String execute() throws Exception {
        log.debug("Executing DbPluginConfigSaveAction");
        assertMethodIsNotGet();
        if ( getFieldChanged().equals("theConnection") != true &&
             getFieldChanged().equals("theDatabase") != true ) {
        	// Example: theConnection 1 writes overwrite "vso" only, and theConnection 2 with a
        	// restored database also writes driver, URL, credentials, an optional dialect and
        	// database.name.
        	if ( theConnection >= 0 ) {
            	Properties prop = new Properties();
            	String path = SDKHelper.getConfigurationPathForPluginName(pluginName);
            	if ( theConnection == 0 ) {
            		prop.setProperty("ch.dunes.hibernate.overwrite", "buildin");
            	} else if ( theConnection == 1 ) {
            		prop.setProperty("ch.dunes.hibernate.overwrite", "vso");
            	} else {
            		prop.setProperty("ch.dunes.hibernate.overwrite", "custom");
            		if ( currentDB != null ) {
            			prop.setProperty("hibernate.connection.driver_class", currentDB.getJdbcDriverClassName());
        				prop.setProperty("hibernate.connection.url", currentDB.getConnectionUrl());
        				prop.setProperty("hibernate.connection.username", currentDB.getUsername());
        				prop.setProperty("hibernate.connection.password", currentDB.getPassword());
        		    	// The dialect is derived from the URL, and the key is left out when no
        		    	// dialect is found.
        		    	String dialect = HibernateConfigurationOverwrite.getHibernateDialectForURL(currentDB.getConnectionUrl());
        		    	if ( dialect != null ) {
        		    		prop.setProperty("hibernate.dialect", dialect);
        		    	}
        				// DbPluginConfigAction later passes this name to DBFactory.getForName to
        				// rebuild the database entry.
        				prop.setProperty("database.name", currentDB.getDatabaseName());
            		}
            	}
            	// Reset before writing, so theConnection reads -99 for the rest of this request.
            	theConnection = -99;
            	// The file is rewritten whole in the XML form that loadFromXML reads, so keys not
            	// set in this save are dropped.
            	try (OutputStream out = new FileOutputStream(path)) {
            		prop.storeToXML(out, "Generated VMware VMO");
            	}
            	boolean configInError = false;
	    		VSOConfiguration vc = this.getConfig();
		    	List<PluginConfigurationElement> elements = vc.getAllConfigurationElement();
		    	// The labeled break ends the search at the first element with a matching name,
		    	// with or without errors.
		    	find_plugin_name: for (PluginConfigurationElement plugin : elements) {
		    		if (pluginName.equals(plugin.getConfigurationName())) {
		    			// force plugin to reload the configuration
		    			plugin.getConfigurationAdaptor().loadConfiguration(null);
		    			ConfigurationError[] retErrors = plugin.getConfigurationAdaptor().validateConfiguration();
		    			Vector<ConfigurationError> configErrors  = new Vector<ConfigurationError>();
		    			if(retErrors != null) Collections.addAll(configErrors, retErrors);
		    			// test for errors
		        		for (ConfigurationError configError : configErrors) {
							ConfigurationError.Severity severity = configError.severity;
							if (severity != null) {
						        // Only Error results count as a failure; warnings, info and
						        // results with no severity still report success.
						        if (severity == ConfigurationError.Severity.Error) {
						        	configInError = true;
						        	break find_plugin_name;
						        }
							}
		        		}
		        		break find_plugin_name;
		    		}
		    	}
		    	// If no element matches pluginName, configInError stays false and success is
		    	// reported.
		    	if ( configInError == true ) {
		            addMessage(Message.ERROR, this.getText("plugins.db.save.failure"));
		    	} else {
		            addMessage(Message.NOTICE, this.getText("plugins.db.save.success"));
		    	}
        	}
        }
        return SUCCESS;
    }
    
    /**
     * Returns the object restored from the session in prepare(), or null if none was there.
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
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the fieldChanged
	 */
	public String getFieldChanged() {
		return fieldChanged;
	}

	/**
	 * @param fieldChanged the fieldChanged to set
	 */
	public void setFieldChanged(String fieldChanged) {
		this.fieldChanged = fieldChanged;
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
