/*
 * Saves the database settings. prepare loads the "database" Config_Database, and getModel hands
 * its current DB_Generic to the form so posted fields land on it. execute then screens those
 * fields, saves them and validates the resulting configuration. The outcome is reported as
 * messages, with SUCCESS only when validation yields no errors.
 */
package ch.dunes.vso.configuration.web.actions.database;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.database.Config_Database;
import ch.dunes.vso.configuration.web.commons.database.DB_Generic;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseSaveAction extends BaseAction implements ModelDriven<DB_Generic>{

	private static Logger log = LoggerFactory.getLogger(DatabaseSaveAction.class);
	private static final long serialVersionUID = 1L;
	
	private Config_Database cd = null;
	private List<ValidationElement> validationErrors = null;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = this.getConfig();
		
		ConfigurationEntry ce = vc.getConfigurationEntry("database");
		cd = (Config_Database)ce.getConfigElement();

		cd.loadFromStream(null);
		
		setHasTabs(false);
	}
	
	/**
	 * Save DB Info. Setup and launch the save action.
	 * 
	 * @return the result name
	 * @throws Exception
	 */
	@Override
	public String execute() throws Exception {
		log.debug("Executing DatabaseSaveAction");
		log.debug("username: " + this.cd.getCurrentDB().getUsername());

		assertMethodIsNotGet();
		
		// check password/username/url for illegal injection
		if ((this.cd.getCurrentDB().getUsername() != null && 
		     (this.cd.getCurrentDB().getUsername().contains("&") || this.cd.getCurrentDB().getUsername().contains("<"))) ||
		    (this.cd.getCurrentDB().getPassword() != null &&
		     (this.cd.getCurrentDB().getPassword().contains("&") || this.cd.getCurrentDB().getPassword().contains("<"))) ||
		    (this.cd.getCurrentDB().getConnectionUrl() != null &&
		     (this.cd.getCurrentDB().getConnectionUrl().contains("&") || this.cd.getCurrentDB().getConnectionUrl().contains("<")))
		   ){
			  addMessage(Message.ERROR, getText("database.input.text.error"));
			  return "error";
		  }			
			
		// Save the state..
		cd.saveToStream(null);
		
		// And do all the reconfiguration stuff
		validationErrors = cd.getCurrentDB().validateConfiguration(getDatabaseConfig());
		// On validation errors the message names the most specific cause: install needed first,
		// then update needed, otherwise a generic failure. All three return ERROR.
		if(validationErrors.size() > 0){
		  if (cd.getCurrentDB().getInstallNeeded()) {
		    addMessage(Message.WARNING, getText("database.save.need.install"));
		  } else if (cd.getCurrentDB().getUpdateNeeded()) {
		    addMessage(Message.WARNING, getText("database.save.need.update"));
		  } else {
		    addMessage(Message.ERROR, getText("database.save.failure"));
		  }
		  return ERROR;
		}
		
		addMessage(Message.NOTICE, getText("database.save.success"));
		return SUCCESS;
	}
	
	/**
	 * @see com.opensymphony.xwork2.ModelDriven#getModel()
	 */
	public DB_Generic getModel() {
		// Null before prepare has run.
		if (cd == null) {
			return null;
		}
		return cd.getCurrentDB();
	}
}
