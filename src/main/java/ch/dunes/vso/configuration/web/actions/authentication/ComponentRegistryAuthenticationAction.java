/*
 * Configures SSO authentication through a component registry, adding registry URL and SSO host
 * checks on top of the inherited SSO action. Registration and unregistration first create an SSO
 * admin client against the default tenant; if that throws, they retry against the system tenant's
 * token service and admin URLs. A successful registration marks the model "registered", saves it
 * and initializes its group list, while failures go to the inherited error handlers. Several
 * overrides refresh the inherited configEntry through updateGlobalConfigEntry, so they are
 * synchronized.
 */
package ch.dunes.vso.configuration.web.actions.authentication;

import ch.dunes.util.StringUtil;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.authentication.Config_ComponentRegistry;
import ch.dunes.vso.configuration.web.commons.authentication.Config_SSO;

import com.vmware.o11n.configuration.authentication.sso.SsoConfiguration;
import com.vmware.o11n.security.services.ISsoAdminService;
import com.vmware.o11n.security.services.ISsoConfigurationService;
import com.vmware.o11n.security.util.SharedBootstrap;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentRegistryAuthenticationAction extends SSOAuthenticationAction {
    private static final long serialVersionUID = 1L;

    private static Logger log = LoggerFactory.getLogger(ComponentRegistryAuthenticationAction.class);

    /**
     * Both services are looked up from SharedBootstrap once per action instance, when the instance
     * is constructed.
     */
    private final ISsoAdminService ssoAdminService = SharedBootstrap.getBean(ISsoAdminService.class);
    private final ISsoConfigurationService ssoConfigurationService = SharedBootstrap.getBean(ISsoConfigurationService.class);

    @Override
    protected Config_SSO createInstance() throws IOException {
        // Every cast to Config_ComponentRegistry in this class depends on this factory supplying
        // the model.
        return new Config_ComponentRegistry();
    }

    @Override
    public synchronized void prepare() throws Exception {
        super.prepare();

        // Runs after super.prepare() so that the model is already loaded; a stored SSO host error
        // is shown as soon as the page is prepared.
        final String ssoHostError = ((Config_ComponentRegistry) getSSOConfig()).getSsoHostError();
        if (StringUtil.hasText(ssoHostError)) {
            addMessage(Message.ERROR, ssoHostError);
        }
    }

    @Override
    public String validateInput(final Config_SSO config_SSO) {
        final Config_ComponentRegistry config = (Config_ComponentRegistry) config_SSO;
        // The checks run in a fixed order, and the first failure wins. A blank registry URL
        // returns the no-host text without checking the SSO host or the inherited rules.
        if (StringUtil.isBlank(config.getComponentRegistryUrl())) {
            return getText("authentication.componentregistry.no.host");
        }

        if (StringUtil.isBlank(config.getSsoBasicHost())) {
            // A blank basic host is reported as unreachable, with the recorded host error passed
            // as the message argument.
            return getText("authentication.componentregistry.sso.host.unreachable", new String[]{config.getSsoHostError()});
        }

        return super.validateInput(config_SSO);
    }

    @Override
    public synchronized ConfigurationEntry getConfigurationEntry(final String name) {
        configEntry = super.getConfigurationEntry(name);

        // Only the "ldap" entry is refreshed; other names return the superclass entry unchanged.
        if ("ldap".equals(name)) {
            updateGlobalConfigEntry();
        }

        return configEntry;
    }

    @Override
    public synchronized ConfigurationEntry getAuthenticationConfig() {
        configEntry = super.getAuthenticationConfig();

        updateGlobalConfigEntry();

        return configEntry;
    }

    @Override
    public synchronized int getAuthenticationConfigState() {
        // The entry is refreshed first so that the inherited state is computed from current
        // values.
        updateGlobalConfigEntry();

        return super.getAuthenticationConfigState();
    }

    @Override
    public String registerSSO() throws Exception {
        try {
            // Any exception here, such as rejected credentials, skips default-tenant registration
            // and goes to the system-tenant fallback.
            tryCreateAdminClientForTheDefaultTenant();

            // If we reached here - we are OK and don't need retry
            return registerInDefaultTenantOnly();
        } catch (final Exception e) {
            // The error is recorded before the retry. When the system and default tenants are
            // equal, no retry runs, so this message stays and INPUT is returned.
            handleRegistrationError(e);
            log.info("Failed to create admin client for : " + getModel().getDefaultTenant() + " reason: " + e.getMessage());
            return retryRegisterByUsingTheSystemTenant();
        }
    }

    public String registerInDefaultTenantOnly() throws Exception {
        log.debug("Executing registerInDefaultTenantOnly");

        try {
            setUnregisterSSOFailed(false);
            final Config_SSO config = getModel();

            // When validation fails, nothing is saved and the error is shown.
            final String error = validateInput(config);
            if (error != null) {
                addMessage(Message.ERROR, error);
                return INPUT;
            }

            // The state is saved twice: first with the authentication mode, then with the
            // "registered" mode.
            config.saveDefaultAuthenticationMode(config.getAuthenticationMode());
            config.saveState();

            addMessage(Message.NOTICE, getText("authentication.admin.register.done"));
            config.setSsoMode("registered");
            config.saveState();
            ssoConfigurationService.canCreateSolutionAuthenticationToken();
            config.initGroupList();

        } catch (final Throwable e) {
            // Catching Throwable lets the global entry still be refreshed and INPUT returned after
            // any failure.
            handleRegistrationError(e);
        }

        updateGlobalConfigEntry();
        return INPUT;
    }

    @Override
    public String unregisterSSO() throws Exception {
        try {
            tryCreateAdminClientForTheDefaultTenant();
            // The inherited unregistration runs only once an admin client for the default tenant
            // has been created.
            return super.unregisterSSO();

        } catch (final Exception e) {
            log.info("Failed to create admin client for : " + getModel().getDefaultTenant() + " reason: " + e.getMessage());
            return retryUnregisterByUsingTheSystemTenant();
        }
    }

    private void tryCreateAdminClientForTheDefaultTenant() throws Exception {
        final Config_ComponentRegistry config = (Config_ComponentRegistry) getModel();
        final SsoConfiguration ssoConfiguration = getModel().getSsoConfiguration();
        ssoAdminService.createSSOAdminClient(ssoConfiguration.getSsoTokenServiceUrl(), ssoConfiguration.getSsoAdminUrl(),
                config.getSsoUsername(), config.getSsoPassword());
    }

    private String retryUnregisterByUsingTheSystemTenant() throws Exception {
        try {
            // Clears messages from the failed default-tenant attempt, so that only the retry's
            // outcome is shown.
            clearErrors();
            final Config_ComponentRegistry config = (Config_ComponentRegistry) getModel();
            final SsoConfiguration ssoConfiguration = getModel().getSsoConfiguration();
            ssoAdminService.unregisterSSOAdminClient(ssoConfiguration.getSystemTenantTokenServiceUrl(),
                    ssoConfiguration.getSystemTenantAdminUrl(), config.getSsoUsername(), config.getSsoPassword());
            // The local SSO configuration is removed only after the system-tenant unregister call
            // returns without error.
            removeSSOConfiguration(config);

            addMessage(Message.NOTICE, getText("authentication.admin.unregister.done"));
            setUnregisterSSOFailed(false);
        } catch (final Throwable e) {
            handleUnregisterException(e);
        }

        // The same view result is returned whether the retry succeeded or failed.
        return super.input();
    }

    private String retryRegisterByUsingTheSystemTenant() throws Exception {
        final Config_ComponentRegistry config = (Config_ComponentRegistry) getModel();
        final SsoConfiguration ssoConfiguration = getModel().getSsoConfiguration();
        // Retrying is pointless when the two tenants are the same, because it would repeat the
        // call that just failed.
        if (!ssoConfiguration.getSystemTenant().equals(getModel().getDefaultTenant())) {
            // Register through the system tenant when it differs from the default tenant
            try {
                clearErrors();
                log.info("Will retry after registerring in the system tenant first.");
                ssoAdminService.createSSOAdminClient(ssoConfiguration.getSystemTenantTokenServiceUrl(),
                        ssoConfiguration.getSystemTenantAdminUrl(), config.getSsoUsername(), config.getSsoPassword());
                addMessage(Message.NOTICE, getText("authentication.admin.register.done"));
                config.setSsoMode("registered");
                config.saveState();
                // Unlike the default-tenant path, this path waits on the solution token before
                // loading groups.
                config.waitSolutionToken();
                config.initGroupList();
            } catch (final Exception e1) {
                handleRegistrationError(e1);
            }

            updateGlobalConfigEntry();
        }

        return INPUT;
    }

    public void clearErrors() {
        // Empties the action's own message list in place.
        this.getMessages().clear();
    }
}
