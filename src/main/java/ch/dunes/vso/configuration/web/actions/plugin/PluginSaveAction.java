/*
 * Saves the plugin configuration held in the shared configuration. prepare fetches the element
 * registered under "plugins", getModel hands it to the framework, and execute persists it by
 * calling saveState. prepare must have run before execute or getModel, since cp starts as null.
 */
package ch.dunes.vso.configuration.web.actions.plugin;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.plugin.Config_Plugin;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginSaveAction extends BaseAction implements ModelDriven<Config_Plugin> {
    private static Logger log = LoggerFactory.getLogger(PluginSaveAction.class);
    private Config_Plugin cp = null;
    private List<ValidationElement> validationErrors = null;

    @Override
    public void prepare() throws Exception {
        super.prepare();
        this.setHasTabs(false);
    	VSOConfiguration vc = this.getConfig();
    	ConfigurationEntry ce = vc.getConfigurationEntry("plugins");
    	// The cast requires the "plugins" entry to hold a Config_Plugin; any other element type
    	// makes prepare fail with a ClassCastException.
    	cp = (Config_Plugin)ce.getConfigElement();
    }

    @Override
    public String execute() throws Exception {
        log.debug("Executing PluginSaveAction");
        assertMethodIsNotGet();
        // make new configuration persistent
        cp.saveState();
        return SUCCESS;
    }
    
    public Config_Plugin getModel() {
    	return cp;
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
