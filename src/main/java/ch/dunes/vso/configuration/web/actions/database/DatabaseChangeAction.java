/*
 * Switches which database type is being edited. prepare fetches the Config_Database from the
 * "database" entry. execute fills the list of available types and makes the factory entry named by
 * the posted currentDB the current one. getModel exposes that same factory entry, so form fields
 * bind to it.
 */
package ch.dunes.vso.configuration.web.actions.database;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.database.Config_Database;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;

import com.opensymphony.xwork2.ModelDriven;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for database changes.
 */
public class DatabaseChangeAction extends BaseAction implements ModelDriven<DB_Generic>{

	private static Logger log = LoggerFactory.getLogger(DatabaseChangeAction.class);
	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled only in execute, from the factory's available database names.
	 */
	private String dbTypes[];
	private String currentDB;
	
	private Config_Database cd = null;
	
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = this.getConfig();

		ConfigurationEntry ce = vc.getConfigurationEntry("database");
		cd = (Config_Database)ce.getConfigElement();

		setHasTabs(false);
	}
	
	public String execute() throws Exception {
		log.debug("Executing DatabaseChangeAction");
		assertMethodIsNotGet();
		
		this.setDbTypes(cd.getDBFactory().getAvailableDatabases());		
		
		cd.setCurrentDB(cd.getDBFactory().getForName(this.currentDB));
		
		return "success";
	}

	public String[] getDbTypes() {
		return dbTypes;
	}

	public void setDbTypes(String[] dbTypes) {
		this.dbTypes = dbTypes;
	}

	public String getCurrentDB() {
		return currentDB;
	}

	public void setCurrentDB(String currentDB) {
		this.currentDB = currentDB;
	}
	

	/**
	 * @see com.opensymphony.xwork2.ModelDriven#getModel()
	 */
	public DB_Generic getModel() {
		// Before prepare has run, cd is null and no model is returned. After that, the model is
		// looked up again on each call by the currentDB name.
		if (cd == null) {
			return null;
		}
		return cd.getDBFactory().getForName(this.currentDB);
	}

}
