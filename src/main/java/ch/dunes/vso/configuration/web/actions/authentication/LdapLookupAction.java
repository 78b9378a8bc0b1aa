/*
 * Struts action that saves the authentication configuration as already held in the authentication
 * ConfigurationEntry. prepare takes the model from the entry's config element rather than from the
 * session or a new instance. input and execute both validate that model against the same entry,
 * and execute reports the save outcome as a notice or an error.
 */
package ch.dunes.vso.configuration.web.actions.authentication;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.authentication.Config_Authentication;
import ch.dunes.vso.configuration.web.commons.ldap.LdapElementChooser;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

public class LdapLookupAction extends BaseAction implements ModelDriven<Config_Authentication> {
    private static final long serialVersionUID = 39881136352446492L;

    private Config_Authentication cl;

    private ConfigurationEntry ce;

    private List<ValidationElement> validationErrors = null;

    @Override
    public void prepare() throws Exception {
        super.prepare();
        this.setSelectedTabName("authentication");
        this.ce = getAuthenticationConfig();
        // The cast assumes the entry holds a Config_Authentication; request parameters bind onto
        // this object through getModel.
        this.cl = (Config_Authentication)ce.getConfigElement();
    }

    @Override
    public String input() throws Exception {
        String result = super.input();
        this.validationErrors = cl.validateConfiguration(ce);
        return result;
    }

    @Override
    public String execute() throws Exception {
        super.execute();
        assertMethodIsNotGet();
        // Validation runs on both outcomes so the view gets a list either way; unlike
        // AuthenticationAction, the entry's config element is not reassigned here.
        if (cl.saveState()) {
            addMessage(Message.NOTICE, getText("ldap.save.success")); //$NON-NLS-1$
            this.validationErrors = cl.validateConfiguration(ce);
            return "success"; //$NON-NLS-1$
        }
        else {
            addMessage(Message.ERROR, getText("ldap.save.error")); //$NON-NLS-1$
            this.validationErrors = cl.validateConfiguration(ce);
            return "error"; //$NON-NLS-1$
        }
    }

    public Config_Authentication getModel() {
        return this.cl;
    }

    public int getDomainOrOuType() {
        return 12;
    }

    public int getGroupType() {
        return LdapElementChooser.GROUP;
    }

    public List<ValidationElement> getValidationErrors() {
        return this.validationErrors;
    }

    public void setValidationErrors(List<ValidationElement> validationErrors) {
        this.validationErrors = validationErrors;
    }

    /**
     * Reads the list filled by input or execute.
     */
    public int getValidationErrorsSize() {
        return this.validationErrors.size();
    }
}
