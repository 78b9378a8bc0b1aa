/*
 * A Struts action backs the SSO authentication configuration page, and a lazily created Config_SSO
 * serves as the model that request fields bind to. prepare loads the stored authentication
 * ConfigurationEntry, and each handler then reads or changes the model. Most handlers persist
 * through saveState, copy the model into configEntry with updateGlobalConfigEntry and return
 * super.input() to redisplay the page. Registration checks credentials and probes both URLs over
 * the network before calling the admin service. Failures become localized messages, chosen by
 * inspecting exception message text, and the unregister error path sets the unregisterSSOFailed
 * flag.
 */
package ch.dunes.vso.configuration.web.actions.authentication;

import ch.dunes.util.StringUtil;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.authentication.Config_SSO;

import com.opensymphony.xwork2.ModelDriven;
import com.vmware.o11n.security.services.ISsoAdminService;
import com.vmware.o11n.security.services.ISsoKeystoreService;
import com.vmware.o11n.security.util.SharedBootstrap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication Action for SSO
 */
public class SSOAuthenticationAction extends BaseAction implements ModelDriven<Config_SSO>
{
	private static final long serialVersionUID = 1L;
	private static Logger log = LoggerFactory.getLogger(SSOAuthenticationAction.class);
	
	
	
	/**
	 * Loaded in prepare from getAuthenticationConfig, and filled by execute and
	 * updateGlobalConfigEntry. It stays null if that load threw, and those methods dereference it.
	 */
	protected ConfigurationEntry configEntry;
		
	/*
	 * SSO fields
	 */
	 /**
     * SSOConfig object for gathering and persisting model gathered from the UI
     */
    private volatile Config_SSO ssoConf;
    
    /**
     * Filled by input and execute from validateConfiguration. getValidationErrorsSize reads it
     * directly, so that getter needs one of them to have run first.
     */
    private List<ValidationElement> validationErrors;
    
	/**
	 * Request-bound value with nothing in this class reading it beyond its accessors, as with
	 * paramNameToSet.
	 */
	private String chosenValue;
    
    private String paramNameToSet;
    

    /**
     * prepare resets it, and successful unregister and delete reset it too; only
     * handleUnregisterException sets it true.
     */
    private boolean unregisterSSOFailed;

    /**
     * Both services are looked up from SharedBootstrap when the action instance is constructed.
     */
    private final ISsoAdminService ssoAdminService = SharedBootstrap.getBean(ISsoAdminService.class);

    private final ISsoKeystoreService ssoKeystoreService = SharedBootstrap.getBean(ISsoKeystoreService.class);
	
	/**
     * {@inheritDoc}
     */
    @Override
    public synchronized void prepare() throws Exception {
        // Clearing the flag first makes it reflect only the current request.
        try {
            setUnregisterSSOFailed(false);
            configEntry = getAuthenticationConfig();
        } 
        catch (Throwable e) {
        	// A message containing "certificate", in any case, gets a localized text and is not
        	// logged. Any other message, including a null one, is shown raw and logged.
        	if (e.getMessage() == null || !e.getMessage().toLowerCase().contains("certificate")) {
        		addMessage(Message.ERROR, e.getMessage());
        		log.error("registerSSO", e);
        	}
        	else {
    			addMessage(Message.ERROR, getText("authentication.admin.sso.certificate.error"));
    		}
        }
        // Runs whether or not the configuration load failed, so the page still renders with an
        // error message.
        super.prepare();
        setSelectedTabName("authentication");
    }
    
    
    /**
     * Gets the SSO configuration object, creating it on first access
     *
     * @return the configSSO
     */
    public Config_SSO getSSOConfig() {
    	
        // If createInstance yields null the field stays null, and the next call tries again.
        if (ssoConf == null) {
        	
            try {
                ssoConf = createInstance();
            } 
            catch (final Exception t) {
                log.error(t.getMessage(), t);
                t.printStackTrace();
            }
        }

        return ssoConf;
    }

    /**
     * Sets the SSO configuration object
     *
     * @param ssoConf Config_SSO to set
     */
    public void setSSOConfig(final Config_SSO ssoConf) {
        this.ssoConf = ssoConf;
    }
    
    
    /**
     * The constructor's Throwable is logged and swallowed, so callers get null rather than an
     * exception.
     */
    protected Config_SSO createInstance() throws IOException {
    	Config_SSO config = null;
        try {
        	config = new Config_SSO();
        } catch (Throwable t) {
            t.printStackTrace();
            log.error(t.getMessage(), t);
        }
        return config;
    }
    /**
     * Sets whether unregistering SSO failed
     *
     * @param unregisterSSOFailed boolean
     */
    public void setUnregisterSSOFailed(final boolean unregisterSSOFailed) {
        this.unregisterSSOFailed = unregisterSSOFailed;
    }

    /**
     * Unregister SSO was failed ?
     *
     * @return boolean
     */
    public boolean isUnregisterSSOFailed() {
        return unregisterSSOFailed;
    }
    
     /**
     * edit page
     *
     * @return returning a string the result of which will take us to the jsp page associated with the struts status
     */
	public String input() throws Exception {
		log.debug("Executing AuthenticationAction");
		// super.input runs first; the errors then describe the configEntry as loaded in prepare.
		String result = super.input();
		this.validationErrors = getSSOConfig().validateConfiguration(this.configEntry);
		return result;
	}
	
	 /**
     * Saves the approved configuration
     *
     * @return string status of success
     */
    public String execute() throws Exception {
  
    	log.debug("Executing SSOAuthenticationAction");
        // The GET check comes before any saveState call, so a GET request does not reach the
        // saving step.
        super.execute();
        /*
         * Check request method is not GET
         */
        assertMethodIsNotGet();
        /*
         * Save configuration
         */
        if (getSSOConfig().saveState()) {
			//Convert SSO configuration to ConfigurationEntry
			this.configEntry.setConfigElement(getSSOConfig());
			this.configEntry.setElementClassName(getSSOConfig().getClass().getName());
			this.validationErrors = getSSOConfig().validateConfiguration(this.configEntry);
			// A save that succeeds but fails validation shows the failure message while still
			// returning SUCCESS.
			if (this.validationErrors.size() > 0) {
				addMessage(Message.ERROR, getText("ldap.save.failure"));
			}
			else {
				addMessage(Message.NOTICE, getText("ldap.save.success"));
			}
            return SUCCESS;
        }
        else {
        	addMessage(Message.ERROR, getText("ldap.save.error"));
        	return ERROR;
        }
    }
    
        
    /**
     * {@inheritDoc}
     */
    public Config_SSO getModel() {
        return getSSOConfig();
    }

	
	/*
	 * SSO Configuration
	 */
	
	/**
     * Approve SSO group
     *
     * @return string status of success
     */
    public String approveSSO() throws Exception {
        final Config_SSO config_SSO = getModel();
        
        // The tolerance must parse as a non-negative int. "30" passes and "-5" fails the range
        // check. "1.5" passes isNumber, but toInt falls back to -1, so it is rejected.
        if (!(NumberUtils.isNumber(config_SSO.getSsoClockTolerance())) || (NumberUtils.toInt(config_SSO.getSsoClockTolerance(), -1) < 0))
        {
        	addMessage(Message.ERROR, getText("authentication.sso.clockTolerance.error"));
        	// Returns the input view here, while a bad group returns ERROR.
        	return super.input();
        }
        
        // The admin group must be non-empty and contain a backslash, and the group name must have
        // text. For example "a\b" passes and "ab" fails.
        if (config_SSO.getAdminGroup() == null || config_SSO.getAdminGroup().length() <= 0
        		|| !(config_SSO.getAdminGroup().contains("\\"))
        		|| !(StringUtil.hasText(config_SSO.getAdminGroupName()))) {
			addMessage(Message.ERROR, getText("authentication.sso.please.choose"));
			return ERROR;
		} else {
			// Mode "approved" is saved without checking saveState's result, unlike the second save
			// in registerSSO.
			config_SSO.setSsoMode("approved");
			config_SSO.saveState();
			updateGlobalConfigEntry();
			addMessage(Message.NOTICE, getText("authentication.admin.approve.done"));
			return SUCCESS;
		}      
    }
    
    /**
     * Validate input data
     */
    public String validateInput(final Config_SSO config_SSO) {
        // The checks run in order and return the first failure's text; null means all passed. A
        // blank password is reported before a blank username.
        if (config_SSO.getSsoPassword() == null || config_SSO.getSsoPassword().trim().length() == 0) {
        	return getText("authentication.admin.password.error");
        } else if (config_SSO.getSsoUsername() == null || config_SSO.getSsoUsername().trim().length() == 0) {
        	return getText("authentication.admin.username.error");
        } else {
        	// cannonizeURL opens a socket, so this check can block and fails for an unreachable
        	// host. Only null-ness of the result is used; the canonical form is not stored.
        	String s = cannonizeURL(config_SSO.getAdminUrl());
        	if (s == null) {
        		return getText("authentication.admin.url.error");
        	} else {
        		s = cannonizeURL(config_SSO.getTokenServiceUrl());
        		if (s == null) {
        			return getText("authentication.sso.url.error");
        		}
        	}
        }
        return null;
    }

	/**
     * Register SSO group
     *
     * @return string status of success
     */
    public String registerSSO() throws Exception {
        log.debug("Executing registerSSO");
        try {
            setUnregisterSSOFailed(false);
            
            final Config_SSO config_SSO = getModel();
            
            final String error = validateInput(config_SSO);
            if (error != null) {
            	addMessage(Message.ERROR, error);
            	return super.input();
            }
            	
            config_SSO.saveDefaultAuthenticationMode(config_SSO.getAuthenticationMode());
            
            // In basic mode with authentication mode "sso", the default tenant becomes the
            // configuration's system tenant.
            if (!config_SSO.isAdvancedSSO() && config_SSO.getAuthenticationMode().equals("sso")) {
            	config_SSO.setDefaultTenant(config_SSO.getSsoConfiguration().getSystemTenant());
            }
           
			// Saved before the admin client is created, so entered settings persist even if
			// creation fails.
			config_SSO.saveState();
			
			//Create the SSO admin client
			ssoAdminService.createSSOAdminClient(config_SSO.getTokenServiceUrl(), config_SSO.getAdminUrl(), config_SSO.getSsoUsername(), config_SSO.getSsoPassword());
			// The notice is added before the mode is saved, so a later failure adds an error
			// beside it.
			addMessage(Message.NOTICE, getText("authentication.admin.register.done"));
			
			config_SSO.setSsoMode("registered");
			// A failed save is thrown, so it reaches handleRegistrationError like any other
			// failure.
			if (!config_SSO.saveState()) {
				throw new IllegalStateException("The SSO configuration could not be saved.");
			}
			
			//Wait for solution token
			config_SSO.waitSolutionToken();
			
			//Init group list
			config_SSO.initGroupList(); 	
			
		} catch (final Throwable e) {
			// Every Throwable is caught, so execution always reaches updateGlobalConfigEntry and
			// the input view.
			handleRegistrationError(e);
		}

        updateGlobalConfigEntry();
        
        return super.input();
    }

	/**
	 * Copies the model and its class name into configEntry, which must have been loaded in
	 * prepare.
	 */
	protected void updateGlobalConfigEntry() {
		//Convert SSO configuration to ConfigurationEntry
		this.configEntry.setConfigElement(getSSOConfig());
		this.configEntry.setElementClassName(getSSOConfig().getClass().getName());
	}

	/**
	 * Checks run in order: 404, then certificate, then a class name containing
	 * "NoPermissionException", then the raw message. An exception matching both 404 and
	 * certificate reports URL-not-found.
	 */
	protected void handleRegistrationError(final Throwable e) {
		log.error("registerSSO", e);
		if (is404(e)) {
			addMessage(Message.ERROR, getText("authentication.admin.sso.url.not.found", new String[]{getModel().getAdminUrl()}));
		}
		else if (isCertificateError(e)) {
			addMessage(Message.ERROR, getText("authentication.admin.sso.certificate.error"));
		}
		else if (e.getClass().getName().contains("NoPermissionException")) {
			addMessage(Message.ERROR, getText("authentication.admin.sso.no.permissions", new String[]{getModel().getSsoUsername()}));
		}  
		else {
			addMessage(Message.ERROR, e.getMessage());
		}
	}
	
	/**
	 * Inspects only the immediate cause's message, not the exception's own message or deeper
	 * causes.
	 */
	private boolean is404(final Throwable e) {
		if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("404")) {
			return true;
		}
		return false;
	}
    
    /**
     * Un-register SSO
     *
     * @return string status of success
     */
    public String unregisterSSO() throws Exception {
       
    	try {
    		log.debug("Unregistering SSO configuration...");
    		final Config_SSO configSSO = getModel();
    		final String ssoPassword = configSSO.getSsoPassword();
    		// Only the password is required here; the username is passed through as is.
    		if (StringUtils.isEmpty(ssoPassword)) {
    			addMessage(Message.ERROR, getText("authentication.admin.password.error"));
    			return super.input();
			}
			final String ssoUserName = configSSO.getSsoUsername();
			ssoAdminService.unregisterSSOAdminClient(configSSO.getTokenServiceUrl(), configSSO.getAdminUrl(), 
					ssoUserName, ssoPassword);
									
			// Local reset happens only if the unregister call returned normally. On failure the
			// configuration is kept and the flag is set.
			removeSSOConfiguration(configSSO);
    		addMessage(Message.NOTICE, getText("authentication.admin.unregister.done"));
			setUnregisterSSOFailed(false);
    	} catch (final Throwable e) {
    		handleUnregisterException(e);
		}
    	
    	return super.input();
        
    }

	protected void handleUnregisterException(final Throwable e) {
		setUnregisterSSOFailed(true);
		log.error("unregisterSSO", e);
		if (isCertificateError(e)) {
			addMessage(Message.ERROR, getText("authentication.admin.sso.certificate.error"));
		}
		else {
			// The raw exception message comes first, followed by the localized failure text.
			addMessage(Message.ERROR, e.getMessage() + " " + getText("authentication.admin.unregister.failed"));
		}
	}
    
    
    /**
     * Delete SSO configuration
     *
     * @return string status of success
     */
    public String deleteSSOConfiguration() throws Exception {
       	log.debug("Deleting SSO configuration...");
    	
        // No remote call and no try block: this only resets local state, and exceptions propagate
        // to the caller.
        final Config_SSO configSSO = getModel();
        removeSSOConfiguration(configSSO);
		addMessage(Message.NOTICE, getText("authentication.admin.delete.sso.done"));						

        setUnregisterSSOFailed(false);
        
        return super.input();
    }
    
    /**
     * Filter out SSO group user list
     *
     * @return string status of success
     */
    public String filterSSOGroups() throws Exception {
        log.debug("Filtering SSO groups...");

    	final Config_SSO ssoConfig = getModel();
        // Rebuilds the group list from whatever values the request bound into the model.
        ssoConfig.initGroupList();
        
        return super.input();

    }

	public String inputNoValidation() throws Exception {
		log.debug("Executing AuthenticationAction");
		// Unlike input, this does not recompute validationErrors.
		return super.input();
	}

	public String submitShowAdvanced() throws Exception {
		final Config_SSO config_SSO = getModel();		
		// The toggle is persisted immediately instead of waiting for execute.
		config_SSO.setAdvancedSSOMode(true);
		config_SSO.saveState();
		return super.input();
	}


	public String submitShowBasic() throws Exception {
		final Config_SSO config_SSO = getModel();		
		config_SSO.setAdvancedSSOMode(false);
		config_SSO.saveState();
		return super.input();
	}

	
	public void setTemplatePath() {
		// Fixes the page template used for every result of this action.
		super.setTemplatePath("authentication.jsp");
	}
	
	public List<ValidationElement> getValidationErrors() {
		return this.validationErrors;
	}
	
	public void setValidationErrors(List<ValidationElement> errors) {
		this.validationErrors = errors;
	}	
	
	public int getValidationErrorsSize() {
		// Valid only after input or execute has filled validationErrors.
		return this.validationErrors.size();
	}

	public String getChosenValue() {
		return chosenValue;
	}
	public void setChosenValue(String chosenValue) {
		this.chosenValue = chosenValue;
	}
	
	public String getParamNameToSet() {
		return paramNameToSet;
	}
	public void setParamNameToSet(String pName) {
		this.paramNameToSet = pName;
	}

	/**
	 * Remove SSO configuration: flush the keystore cache, reset sso mode and clear SSO admin groups
	 * @param configSSO the SSO configuration to reset
	 */
	protected void removeSSOConfiguration(final Config_SSO configSSO) {
		// Order of steps: flush the keystore cache, save mode "new", clear admin groups, then copy
		// the model into configEntry.
		ssoKeystoreService.deleteAndFlushKeystoreCache();		
		configSSO.setSsoMode("new");
		configSSO.saveState();
		configSSO.clearAdminGroups();
		updateGlobalConfigEntry();
	}
	
	/**
	 * Matches "certificate" in any case, in the exception's own message or its direct cause's
	 * message. For example, a cause reading "Certificate not trusted" returns true.
	 */
	public static boolean isCertificateError(final Throwable e) {
		String errorMessage = e.getMessage();
		
		if (errorMessage != null && errorMessage.toLowerCase().contains("certificate")) {
			return true;
		}
		Throwable cause = e.getCause();
		if (cause != null) {
			errorMessage = cause.getMessage();
			if (errorMessage != null && errorMessage.toLowerCase().contains("certificate")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks the URL is reachable and returns it with the canonical host name, or null if invalid
	 */
	private String cannonizeURL(final String url) {
        // Returns null for a blank value, a scheme other than http or https, a missing host, a
        // malformed URL, an unresolvable host or a failed connection.
        URL u = null;
        if (url == null || url.trim().length() == 0) {
        	return null;
        }
        String url_l = url.toLowerCase();
        if (!url_l.startsWith("http://") && !url_l.startsWith("https://")) {
        	return null;
        }
        try {
			u = new URL(url);
			String h = u.getHost();
			if (h == null || h.trim().length() == 0) {
				return null;
			}
			Socket s = new Socket(h, u.getPort() == -1 ? u.getDefaultPort() : u.getPort());
			s.close(); 
			
			// getCanonicalHostName resolves the host and may return a different form of the name
			// than the one given.
			InetAddress ia = InetAddress.getByName(h);
			String host = ia.getCanonicalHostName();
			
			if (!h.equals(host)) {
				u = new URL(u.getProtocol(), host, u.getPort(), u.getFile());
				return u.toString();
			}
			// The host was already canonical, so the parsed URL is returned unchanged.
			return u.toString();
			
		} catch (MalformedURLException e) {
			return null;
		} catch (UnknownHostException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
        
    }
}
