/*
 * Struts action behind the authentication tab that edits a Config_Authentication model, validates
 * it against the stored authentication ConfigurationEntry and saves it. prepare reuses the model
 * that LdapBrowserAction left in the session under LDAP_CONFIG when there is one, otherwise starts
 * from a new one, and records the SSL box state for execute to compare against. The input-style
 * methods redisplay the form, some after toggling SSL or GC and rebuilding the URL. execute
 * decrypts the password, rejects host names ending in a dot, then saves and validates. fromBrowser
 * copies the value picked in the LDAP browser into the session model and then clears the session
 * key.
 */
package ch.dunes.vso.configuration.web.actions.authentication;

import ch.dunes.util.EncryptHelper;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.authentication.Config_Authentication;
import ch.dunes.vso.configuration.web.commons.ldap.LdapElementChooser;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationAction extends BaseAction implements ModelDriven<Config_Authentication> {
    private static Logger log = LoggerFactory.getLogger(AuthenticationAction.class);

    private static final long serialVersionUID = 4436543345421L;

    /**
     * Form model returned by getModel, so request parameters bind onto it; chosen in prepare and
     * possibly replaced in fromBrowser.
     */
    private Config_Authentication cl = null;

    /**
     * Result of the last validateConfiguration call, read by the view through getValidationErrors
     * and getValidationErrorsSize.
     */
    private List<ValidationElement> validationErrors = null;

    private ConfigurationEntry ce;

    /**
     * SSL box value as it stood in prepare; execute compares it with the current value and calls
     * changeSSL only when they differ.
     */
    private boolean sslHasChanged;

    /**
     * Value picked in the LDAP browser; fromBrowser writes it into the model field named by
     * paramNameToSet.
     */
    private String chosenValue;

    private String paramNameToSet;

    @Override
    public synchronized void prepare() throws Exception {
        try {
            this.ce = getAuthenticationConfig();

            Map<String, Object> sessionAtts = getSession();
            // Reusing the model left by LdapBrowserAction.execute keeps the fields entered before
            // browsing across the round trip.
            if (sessionAtts != null && sessionAtts.get("LDAP_CONFIG") != null) {
                cl = (Config_Authentication)sessionAtts.get("LDAP_CONFIG");
            }
            else {
                cl = new Config_Authentication();
            }
            sslHasChanged = cl.isSslBox();
        }
        catch (Throwable e) {
            // A message containing "certificate" in any letter case gets the localized certificate
            // text and is not logged; any other failure shows its raw message and is logged.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("certificate")) {
                addMessage(Message.ERROR, getText("authentication.admin.certificate.error"));
            } else {
                addMessage(Message.ERROR, e.getMessage());
                log.error("registerSSO", e);
            }
        }
        // Runs whether or not the block above threw, so the tab is still selected on failure.
        super.prepare();
        this.setSelectedTabName("authentication");
    }

    @Override
    public String input() throws Exception {
        log.debug("Executing AuthenticationAction");
        String result = super.input();
        // Validation runs after the base input so the redisplayed form carries the current error
        // list.
        this.validationErrors = cl.validateConfiguration(ce);
        return result;
    }

    public String inputNoValidation() throws Exception {
        log.debug("Executing AuthenticationAction");
        // Rebuilds the URL from the current fields, then redisplays without validating.
        cl.updateURL();
        return super.input();
    }

    public String sslBoxChanged() throws Exception {
        log.debug("Executing AuthenticationAction");
        // updateURL runs after the toggle so it sees the new SSL state; gcBoxChanged follows the
        // same order for GC.
        cl.changeSSL();
        cl.updateURL();
        return super.input();
    }

    public String gcBoxChanged() throws Exception {
        log.debug("Executing AuthenticationAction");
        cl.changeGC();
        cl.updateURL();
        return super.input();
    }

    @Override
    public String execute() throws Exception {
        assertMethodIsNotGet();
        log.debug("Executing LdapSaveAction");
        super.execute();

        // Example: SSL off in prepare, box ticked on submit, so the values differ and changeSSL
        // runs once; an unchanged box skips it.
        if (sslHasChanged != cl.isSslBox()) {
            cl.changeSSL();
        }

        // A non-empty encrypted password is decrypted into ldapPassword before saving; null or
        // empty leaves ldapPassword as submitted.
        if (cl.getEncPassword() != null && cl.getEncPassword().length() > 0) {
            cl.setLdapPassword(EncryptHelper.decrypt(cl.getEncPassword()));
        }

        // A host such as "dc1." in either field sends the user back to the form without saving.
        if (cl.getPrimaryLdapHost().endsWith(".") || cl.getSecondaryLdapHost().endsWith(".")) {
            addMessage(Message.ERROR, getText("ldap.error.host.invalid")); //$NON-NLS-1$
            return "input";
        }

        // The entry gets the model and its class name only after a successful save, and validation
        // then runs against that updated entry; validation errors still return "success", but with
        // the failure message instead of the notice.
        if (cl.saveState()) {
            ce.setConfigElement(cl);
            ce.setElementClassName(cl.getClass().getName());
            this.validationErrors = this.cl.validateConfiguration(ce);

            if (this.validationErrors.size() > 0) {
                addMessage(Message.ERROR, getText("ldap.save.failure"));
            }
            else {
                addMessage(Message.NOTICE, getText("ldap.save.success"));
            }

            return "success";
        }
        else {
            addMessage(Message.ERROR, getText("ldap.save.error"));
            return "error";
        }
    }

    public String fromBrowser() throws Exception {
        log.debug("Executing AuthenticationAction fromBrowser method");

        setTemplatePath("authentication.jsp");
        Map<String, Object> sessionAtts = getSession();
        // Overrides prepare's choice only when the key is present; otherwise the model prepare
        // selected is kept.
        if (sessionAtts.get("LDAP_CONFIG") != null) {
            cl = (Config_Authentication)sessionAtts.get("LDAP_CONFIG");
        }

        if (cl.getEncPassword() != null && cl.getEncPassword().length() > 0) {
            cl.setLdapPassword(EncryptHelper.decrypt(cl.getEncPassword()));
        }

        // Copies chosenValue into the field named by paramNameToSet; any other name, or null,
        // leaves the model unchanged.
        if (getParamNameToSet() != null && getParamNameToSet().equals("ldapUserLookupBase")) {
            cl.setLdapUserLookupBase(getChosenValue());
        }
        else if (getParamNameToSet() != null && getParamNameToSet().equals("ldapGroupLookupBase")) {
            cl.setLdapGroupLookupBase(getChosenValue());
        }
        else if (getParamNameToSet() != null && getParamNameToSet().equals("vSOAdmin")) {
            cl.setVSOAdmin(getChosenValue());
        }

        this.validationErrors = cl.validateConfiguration(ce);
        // Removing the key makes the next prepare start from a new model instead of this browsing
        // state.
        sessionAtts.remove("LDAP_CONFIG");

        return SUCCESS;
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
     * Reads the list filled by input, execute or fromBrowser.
     */
    public int getValidationErrorsSize() {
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

    public void setParamNameToSet(String paramNameToSet) {
        this.paramNameToSet = paramNameToSet;
    }
}
