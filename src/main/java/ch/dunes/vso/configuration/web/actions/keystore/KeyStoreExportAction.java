/*
 * Exports the keystore held by the "certificate" configuration entry, protected by the submitted
 * password, as an in-memory stream. execute refuses GET requests and embedded-database setups.
 * With a non-empty password, it exports, exposes the bytes through getInputStream and returns
 * "export". With no password, or when the export fails, it returns SUCCESS, and exportResult holds
 * the failure text if there is one.
 */
package ch.dunes.vso.configuration.web.actions.keystore;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.keystore.Config_KeyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class KeyStoreExportAction extends BaseAction {

    private static Logger log = LoggerFactory.getLogger(KeyStoreExportAction.class);
    private static final long serialVersionUID = 1L;
    private Config_KeyStore ck = null;
    private String exportResult;
    private String password;
    /**
     * Set only after a successful export; it stays null for every other outcome of execute.
     */
    private InputStream inputStream;

    public void prepare() throws Exception {
        super.prepare();
        setHasTabs(false);
        VSOConfiguration vc = getConfig();
        ConfigurationEntry ce = vc.getConfigurationEntry("certificate");
        ck = (Config_KeyStore) ce.getConfigElement();
    }


    public String execute() throws Exception {
        log.debug("Executing KeyStoreExportAction");
        assertMethodIsNotGet();
        if (isEmbeddedDatabaseSelected()) {
            setTemplatePath("/WEB-INF/pages", "disabled_embedded_db.jsp");
            return "disabled";
        }

        // With a null or empty password no export is attempted, and SUCCESS is returned without
        // any result text.
        if (password != null && password.length() > 0) {

            try {
                ByteArrayOutputStream os = ck.exportKeyStore(password);
                // The whole exported keystore is held in memory as a byte array and served from
                // there.
                inputStream = new ByteArrayInputStream(os.toByteArray());
                setExportResult("The VS-O certificate was successfully exported");
                return "export";
            } catch (Exception ex) {
                // The exception message becomes the displayed result, but the action still returns
                // SUCCESS rather than an error result.
                setExportResult(ex.getMessage());
                ex.printStackTrace();
                return this.SUCCESS;
            }
        }
        return this.SUCCESS;
    }

    public String getExportResult() {
        return exportResult;
    }

    public void setExportResult(String exportResult) {
        this.exportResult = exportResult;
    }

    public InputStream getInputStream() throws Exception {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }


    public String getPassword() {
        return password;
    }


    public void setPassword(String password) {
        this.password = password;
    }
}
