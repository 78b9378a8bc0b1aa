/*
 * Builds an X.509 distinguished name from the submitted common name, organization, organizational
 * unit and country, and asks the keystore element of the "certificate" configuration entry to
 * create a keystore with it. prepare loads that element and the country list; execute depends on
 * both being set. execute refuses GET requests and embedded-database setups, rejects '+' in the
 * text fields, assembles the name and turns createKeyStore's returned text into an error or
 * success message. The setter annotations declare which fields are required and that the common
 * name needs at least 6 characters.
 */
package ch.dunes.vso.configuration.web.actions.keystore;

import ch.dunes.model.Iso3166CountryList;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.keystore.Config_KeyStore;

import com.opensymphony.xwork2.ModelDriven;
import com.opensymphony.xwork2.validator.annotations.RequiredStringValidator;
import com.opensymphony.xwork2.validator.annotations.StringLengthFieldValidator;
import com.opensymphony.xwork2.validator.annotations.Validation;
import com.opensymphony.xwork2.validator.annotations.ValidatorType;

import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
@Validation
public class KeyStoreCreateAction extends BaseAction implements ModelDriven<Object> {

    private static Logger log = LoggerFactory.getLogger(KeyStoreCreateAction.class);
    private static final long serialVersionUID = 1L;
    /**
     * Keystore element of the "certificate" entry. It is set in prepare, used by execute and
     * returned as the model by getModel.
     */
    private Config_KeyStore ck = null;
    private String commonName;
    private String organization;
    private String organizationalUnit;
    /**
     * Country entries for the selection list. They are rebuilt on every prepare call.
     */
    private Iso3166CountryList.ISO3166Element[] countries;
    private String selectedCountry;
    /**
     * Text returned by createKeyStore: an empty string means the keystore was created, and any
     * other text is shown as the error detail.
     */
    private String createResult;

    public void prepare() throws Exception {
        super.prepare();
        setHasTabs(false);
        VSOConfiguration vc = getConfig();
        ConfigurationEntry ce = vc.getConfigurationEntry("certificate");
        // The cast requires the "certificate" entry's element to be a Config_KeyStore; any other
        // type throws ClassCastException here.
        ck = (Config_KeyStore) ce.getConfigElement();
        // Initialize dropdown for country selection
        Iso3166CountryList cl = new Iso3166CountryList();
        countries = cl.getElementArray();
    }

    public String input() throws Exception {
        return super.input();
    }

    public String execute() throws Exception {
        log.debug("Executing KeyStoreCreateAction");
        // The request method is checked before anything else, so a GET never reaches keystore
        // creation.
        assertMethodIsNotGet();
        // With the embedded database selected, the action renders the disabled page and never
        // touches the keystore.
        if (isEmbeddedDatabaseSelected()) {
            setTemplatePath("/WEB-INF/pages", "disabled_embedded_db.jsp");
            return "disabled";
        }
        // The result of the base execute is ignored; only the checks below decide the outcome.
        super.execute();

        // In the string form of a distinguished name, '+' joins several attributes into one
        // component, so CN, O and OU values containing it are refused. For example, "web+ops" is
        // rejected. The country is not checked.
        if ((commonName != null && commonName.indexOf("+") >= 0) || (organization != null && organization.indexOf("+") >= 0) || (organizationalUnit != null && organizationalUnit.indexOf("+") >= 0)) {
            this.addMessage(Message.ERROR, getText("keystore.create.error.text"));
            return this.ERROR;
        }


        // A null or empty common name skips building the name and falls through to the generic
        // failure message at the end.
        if (commonName != null && commonName.length() > 0) {
            // The two vectors are parallel: entry i of oids names the attribute for entry i of
            // values. Empty optional fields are simply left out. For example, CN "vco-host", empty
            // O, OU "ops" and C "CH" give oids [CN, OU, C] and values ["vco-host", "ops", "CH"],
            // in that order.
            Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
            Vector<String> values = new Vector<String>();

            oids.add(X509Name.CN);
            values.add(commonName);

            if (organization != null && organization.length() > 0) {
                oids.add(X509Name.O);
                values.add(organization);
            }

            if (organizationalUnit != null && organizationalUnit.length() > 0) {
                oids.add(X509Name.OU);
                values.add(organizationalUnit);
            }

            if (selectedCountry != null && selectedCountry.length() > 0) {
                oids.add(X509Name.C);
                values.add(selectedCountry);
            }

            X509Name name;
            try {
                // Any exception while building the name is reported with its message, and the
                // action returns ERROR before createKeyStore is called.
                name = new X509Name(oids, values);
            } catch (Exception ex) {
                addMessage(Message.ERROR, getText("keystore.create.save.failure") + " Error: " + ex.getMessage());
                return this.ERROR;
            }

            createResult = ck.createKeyStore(name);

            // Non-empty text from createKeyStore is appended to the failure message; only an empty
            // string counts as success.
            if (createResult.length() > 0) {
                addMessage(Message.ERROR, getText("keystore.create.save.failure") + " Error: " + createResult);
                return this.ERROR;
            } else {
                addMessage(Message.NOTICE, getText("keystore.create.save.success"));
                return this.SUCCESS;
            }

        } else {
            addMessage(Message.ERROR, getText("keystore.create.save.failure"));
            return this.ERROR;
        }

    }

    /**
     * Returns the keystore element, which is null until prepare has run.
     */
    public Object getModel() {
        return ck;
    }

    public Iso3166CountryList.ISO3166Element[] getCountries() {
        return countries;
    }

    public void setCountries(Iso3166CountryList.ISO3166Element[] countries) {
        this.countries = countries;
    }

    public String getCommonName() {
        return commonName;
    }

    /**
     * Declares two field checks: the common name must be present and at least 6 characters long.
     * For example, "host1" (5 characters) fails the length check.
     */
    @RequiredStringValidator(type = ValidatorType.FIELD, message = "Common name is required.")
    @StringLengthFieldValidator(type = ValidatorType.FIELD, minLength = "6", message = "Common name needs to be at least 6 characters long.")
    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getOrganization() {
        return organization;
    }

    @RequiredStringValidator(type = ValidatorType.FIELD, message = "Organization is required.")
    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    @RequiredStringValidator(type = ValidatorType.FIELD, message = "Organizational unit is required.")
    public void setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    public String getSelectedCountry() {
        return selectedCountry;
    }

    @RequiredStringValidator(type = ValidatorType.FIELD, message = "Country unit is required.")
    public void setSelectedCountry(String selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    public String getCreateResult() {
        return createResult;
    }

    public void setCreateResult(String createResult) {
        this.createResult = createResult;
    }
}
