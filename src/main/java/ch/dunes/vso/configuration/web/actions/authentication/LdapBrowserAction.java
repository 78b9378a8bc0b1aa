/*
 * Struts action that browses the LDAP directory for a value to put into the authentication form.
 * prepare gives each request a new Config_Authentication that the posted fields fill. execute
 * rebuilds its URL, decrypts the password and stores the model in the session under LDAP_CONFIG
 * for AuthenticationAction to pick up. It then returns "next" or runs a search from the submitted
 * query, or else from the current value of the field named by paramNameToSet. The hits are exposed
 * through getLdapElementList, and both a failed search and normal completion record validation
 * errors for the view.
 */
package ch.dunes.vso.configuration.web.actions.authentication;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.EncryptHelper;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.authentication.Config_Authentication;
import ch.dunes.vso.configuration.web.commons.ldap.LdapElementChooser;

import com.opensymphony.xwork2.ModelDriven;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapBrowserAction extends BaseAction implements ModelDriven<Config_Authentication> {
    private static final long serialVersionUID = 1652294620847105217L;

    private static Logger log = LoggerFactory.getLogger(LdapBrowserAction.class);

    private Config_Authentication cl;

    private ConfigurationEntry ce;

    /**
     * Built per search from the model's connection settings and the query; stays null when no
     * query is set.
     */
    private LdapElementChooser chooser;

    /**
     * Raw search result; null until a search succeeds, and getLdapElementList reads it.
     */
    private DunesQueryResult dunesLdapQueryResult;

    private String query;

    /**
     * Passed to chooser.search to select which kind of LDAP object is searched for.
     */
    private int objectType;

    /**
     * Typed copy of the search hits, built on the first getLdapElementList call and reused after
     * that.
     */
    private List<LdapElement> resultList;

    private List<ValidationElement> validationErrors = null;

    /**
     * When "true", execute stores the model and returns "next" without searching.
     */
    private String sub;

    private String chosenValue;

    private String paramNameToSet;

    @Override
    public void prepare() throws Exception {
        super.prepare();
        this.setSelectedTabName("authentication");
        this.ce = getAuthenticationConfig();
        // A new model each request, unlike AuthenticationAction, which reuses the session one; its
        // values come from request parameters through getModel.
        cl = new Config_Authentication();

    }

    @Override
    public String input() throws Exception {
        String result = super.input();
        this.validationErrors = cl.validateConfiguration(ce);
        return result;
    }

    @Override
    public String execute() throws Exception {
        assertMethodIsNotGet();
        log.debug("Executing LdapBrowserAction");

        cl.updateURL();

        if (cl.getEncPassword() != null && cl.getEncPassword().length() > 0) {
            cl.setLdapPassword(EncryptHelper.decrypt(cl.getEncPassword()));
        }
        Map<String, Config_Authentication> sessionAtts = getSession();
        // Stored before any branch, so both the "next" path and a search leave the current form
        // state, including the password decrypted just above, for AuthenticationAction.prepare and
        // fromBrowser.
        sessionAtts.put("LDAP_CONFIG", cl);
        if (sub != null && sub.equals("true")) {
            return "next";
        }
        // With no query, the search starts from the field being chosen if it is non-blank;
        // paramNameToSet "ldapGroupLookupBase" with a group base of "  " trims to empty, leaves
        // query null, and no search runs.
        if (query == null) {
            if (getParamNameToSet() != null && getParamNameToSet().equals("ldapUserLookupBase") && cl.getLdapUserLookupBase() != null && cl.getLdapUserLookupBase().trim().length() > 0) {
                query = cl.getLdapUserLookupBase();
            }
            else if (getParamNameToSet() != null && getParamNameToSet().equals("ldapGroupLookupBase") && cl.getLdapGroupLookupBase() != null && cl.getLdapGroupLookupBase().trim().length() > 0) {
                query = cl.getLdapGroupLookupBase();
            }
            else if (getParamNameToSet() != null && getParamNameToSet().equals("vSOAdmin") && cl.getVSOAdmin() != null && cl.getVSOAdmin().trim().length() > 0) {
                query = cl.getVSOAdmin();
            }
        }
        if (this.query != null) {
            this.chooser = new LdapElementChooser(this.cl.getLdapSoftware(), this.cl.getLdapUrl(), this.cl.getLdapUsername(), this.cl.getLdapPassword(), this.cl.getLdapRoot(), this.query, this.cl.isDerefBox(), this.cl.isFilterBox(), this.cl.getLdapTimeoutInt());

            try {
                this.dunesLdapQueryResult = chooser.search(objectType);
                // This call also fills the resultList cache that the view later reads.
                if (getLdapElementList().size() == 0) {
                    ArrayList<String> args = new ArrayList<String>();
                    args.add(this.query);
                    addMessage(Message.WARNING, getText("ldap.browser.no.match.found", args));
                }
            }
            catch (Exception e) {
                // The short message goes to warn and the full stack trace only to debug; the
                // localized message is passed as the argument of the user-facing error text.
                log.warn("Error while browsing LDAP: " + e.getMessage()); //$NON-NLS-1$
                log.debug(e.getMessage(), e);
                ArrayList<String> args = new ArrayList<String>();
                args.add(e.getLocalizedMessage());
                addMessage(Message.ERROR, getText("ldap.browse.error", args)); //$NON-NLS-1$
                // Validation still runs on the error path so the form redisplays with its error
                // list.
                this.validationErrors = cl.validateConfiguration(ce);
                return "error"; //$NON-NLS-1$
            }
        }

        this.validationErrors = cl.validateConfiguration(ce);

        return "success";
    }

    /**
     * Needs a search to have run, since it reads dunesLdapQueryResult; each element is cast to
     * LdapElement, so any other element type throws ClassCastException.
     */
    public Collection<LdapElement> getLdapElementList() throws Exception {
        if (resultList == null) {
            List<?> elements = this.dunesLdapQueryResult.getElements();
            resultList = new ArrayList<LdapElement>();
            for (Object e : elements) {
                resultList.add((LdapElement)e);
            }
        }
        return resultList;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return this.query;
    }

    public String getParamNameToSet() {
        return paramNameToSet;
    }

    public void setParamNameToSet(String paramNameToSet) {
        this.paramNameToSet = paramNameToSet;
    }

    public int getObjectType() {
        return this.objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public Config_Authentication getModel() {
        return cl;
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

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getChosenValue() {
        return chosenValue;
    }

    public void setChosenValue(String chosenValue) {
        this.chosenValue = chosenValue;
    }
}
