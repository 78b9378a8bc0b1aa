/*
 * Picks the result view for a plugin chosen in the web configuration. execute compares pluginName
 * with the name of every plugin configuration element in the shared configuration. It returns
 * "dbplugin" as soon as a matching plugin uses the database adaptor, and SUCCESS otherwise. The
 * model and the validation list are handed out through getters, and pluginEntry through its
 * accessors.
 */
package ch.dunes.vso.configuration.web.actions.plugins;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.plugin.Config_Plugin;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action is executed when you click on one of the plugin in the web configuration.
 */
public class PluginConfigAction extends BaseAction implements ModelDriven<Config_Plugin> {
    private static Logger log = LoggerFactory.getLogger(PluginConfigAction.class);
    private Config_Plugin cp = null;
    private List<ValidationElement> validationErrors = null;

    /**
     * Must be set before execute runs, because execute calls equals on it, so a null name throws a
     * NullPointerException.
     */
    private String pluginName;
    private ConfigurationEntry pluginEntry;
    
    @Override
    public void prepare() throws Exception {
        super.prepare();
        this.setHasTabs(false);
    }

    @Override
    public String execute() throws Exception {
        log.debug("Executing PluginAction");
        assertMethodIsNotGet();
        log.debug("plugin name is " + pluginName);
    	VSOConfiguration vc = this.getConfig();
    	List<PluginConfigurationElement> elements = vc.getAllConfigurationElement();
    	for (PluginConfigurationElement plugin : elements) {
    		// Matching is exact and case-sensitive, so a name that differs only in case, such as
    		// "Foo" against "foo", finds nothing and ends in SUCCESS.
    		if (pluginName.equals(plugin.getConfigurationName())) {
    			log.debug("plugin conf found");
    	        // The adaptor's runtime class name must equal this string exactly, so a subclass
    	        // of that adaptor does not match and the loop goes on to later elements.
    	        if ( plugin.getConfigurationAdaptor().getClass().getName().equals("ch.dunes.vso.configuration.sdkdb.DatabaseConfigurationAdaptor") ) {
        			log.debug("DB plugin conf found");
    	        	return "dbplugin";
    	        }
    		}
    	}
        // Reached when no element has the name, or when every matching element uses another
        // adaptor.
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
	
}
