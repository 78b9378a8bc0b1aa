/*
 * Struts action that saves the log configuration. prepare looks up the "log" entry in the
 * configuration and keeps its Config_Log element, which getModel exposes as the action's model.
 * execute then calls saveState on that same element.
 */
package ch.dunes.vso.configuration.web.actions.log;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.log.Config_Log;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class extending BaseAction to implement the functionality of the save action
 */
public class LogSaveAction extends BaseAction implements
		ModelDriven<Config_Log> {

	private static Logger log = LoggerFactory.getLogger(LogSaveAction.class);
	private Config_Log cl = null;

	private List<ValidationElement> validationErrors = null;

	@Override
	public void prepare() throws Exception {
		super.prepare();
		setHasTabs(false);
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("log");
		// execute and getModel both depend on this field, which stays null until prepare has run.
		cl = (Config_Log) ce.getConfigElement();
	}

	public String execute() throws Exception {
		log.debug("Executing LogSaveAction");
		assertMethodIsNotGet();
		// assertMethodIsNotGet runs before saveState, so nothing is saved until that check has
		// passed.
		cl.saveState();
		return SUCCESS;
	}

	public Config_Log getModel() {
		return cl;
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

}
