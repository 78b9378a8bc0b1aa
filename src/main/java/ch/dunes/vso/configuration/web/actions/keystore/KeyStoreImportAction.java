/*
 * Handles a keystore upload in the configuration web interface: prepare looks up the "certificate"
 * configuration entry and keeps its Config_KeyStore element, which execute later uses and getModel
 * exposes as the action's model. execute rejects GET requests and returns "disabled" when the
 * embedded database is selected. It then checks the uploaded file, its name, its readability and
 * the password in turn, stopping at the first failure with an error message and INPUT. Only when
 * every check passes does it hand the file and password to importKeyStore, reporting success or a
 * save error. prepare must run before execute, since ck is null until then.
 */
package ch.dunes.vso.configuration.web.actions.keystore;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.keystore.Config_KeyStore;

import com.opensymphony.xwork2.ModelDriven;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class KeyStoreImportAction extends BaseAction implements ModelDriven<Config_KeyStore>
{
	private static Logger log = LoggerFactory.getLogger(KeyStoreImportAction.class);
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until prepare runs; getModel returns whatever is held here at the time it is called.
	 */
	private Config_KeyStore ck 					  = null;
	private File 			importFile;
	private String 			importFileContentType;
	private String 			importFileFileName;
	private String			importCertPassword;
	private String 			importResult;
	private String 			inputText;

	public void prepare() throws Exception
	{
		super.prepare();
		setHasTabs(false);
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("certificate");
		
		// The cast assumes the certificate entry holds a Config_KeyStore; any other element type
		// fails here with a ClassCastException.
		ck = (Config_KeyStore) ce.getConfigElement();
	}
	
	public String execute() throws Exception
	{
		log.debug( "Executing KeyStoreImportAction" );
		assertMethodIsNotGet();
		
		if (isEmbeddedDatabaseSelected())
		{
			setTemplatePath("/WEB-INF/pages", "disabled_embedded_db.jsp");
			return "disabled";
		}		
		
		// Checked before the generic missing-file case, so a request with text in inputText but no
		// file reports file-not-found instead of file-required.
		if (getImportFile() == null && getInputText() != null && getInputText().length() > 0)
		{
			this.addMessage(Message.ERROR, getText("general.file.notfound"));
            return this.INPUT;
		}

		if (this.getImportFile() == null)
		{
			this.addMessage(Message.ERROR, getText("keystore.import.error.file.required"));
			return this.INPUT;
		}
		
		if (!this.getImportFile().exists())
		{
			this.addMessage(Message.ERROR, getText("general.file.notfound"));
			return this.INPUT;
		}
		
		// The suffix test uses the client-supplied name, not the file's contents, and is
		// case-sensitive, so "store.VMOKEYSTORE" is rejected.
		if  ((! this.getImportFileFileName().endsWith(".vmokeystore"))) 
		{
            this.addMessage(Message.ERROR, getText("keystore.import.error.file.type"));
            return this.INPUT;
		}
		
		if (!this.getImportFile().canRead())
		{
			this.addMessage(Message.ERROR, getText("general.file.cannot.read"));
			return this.INPUT;
		}
		// Both null and the empty string count as a missing password.
		if (getImportCertPassword() == null || getImportCertPassword().length() == 0)
        {
            this.addMessage(Message.ERROR, getText("keystore.import.error.password.required"));
            return this.INPUT;
        }		    
		    
        
        try
        {
			ck.importKeyStore(importFile, importCertPassword); 
		}	
		catch (Exception e)
		{
            log.error(e.getMessage());
            this.addMessage(Message.ERROR, getText("keystore.import.save.error"));
            return this.INPUT;
		}
		
		this.addMessage(Message.NOTICE, getText("keystore.import.save.success"));
		return this.SUCCESS;
	}
	
	public Config_KeyStore getModel()
	{
		return ck;
	}

	public File getImportFile() {
		return importFile;
	}

	public void setImportFile(File importFile) {
		this.importFile = importFile;
	}

	public String getImportFileContentType() {
		return importFileContentType;
	}

	public void setImportFileContentType(String importFileContentType) {
		this.importFileContentType = importFileContentType;
	}

	public String getImportFileFileName() {
		return importFileFileName;
	}

	public void setImportFileFileName(String importFileFileName) {
		this.importFileFileName = importFileFileName;
	}

	public String getImportResult() {
		return importResult;
	}

	public void setImportResult(String importResult) {
		this.importResult = importResult;
	}
	
	public String getImportCertPassword() {
      return importCertPassword;
    }

    public void setImportCertPassword(String importCertPassword) {
      this.importCertPassword = importCertPassword;
    }
    
    public String getInputText(){
		return this.inputText;
	}

	public void setInputText(String inputText) {
		this.inputText = inputText;
	}
}
