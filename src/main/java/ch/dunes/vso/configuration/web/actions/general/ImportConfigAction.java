/*
 * Imports configuration from an uploaded file. Struts file upload fills fileToImport and its
 * FileName and ContentType companions, and execute validates the upload before importing. A
 * .vmoconfig file is imported twice, general part first and then the full configuration, both with
 * the posted password and the importIdentity flag. A .zip file is processed as an upgrade backup,
 * after which the action's configuration is replaced with a new VSOConfiguration. Validation
 * problems return "error", import exceptions return "input", and anything else returns "success".
 */
package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.plugin.Config_Plugin;

import com.vmware.o11n.configuration.util.ImportConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportConfigAction extends BaseAction{
	
	private static Logger log = LoggerFactory.getLogger(ImportConfigAction.class);
	public static final String FILE_EXTENSION = "vmoconfig";
	/**
	 * Filled by Struts file upload; the setters setFileToImportFileName and
	 * setFileToImportContentType follow the upload naming convention for this property.
	 */
	private File fileToImport;
	
	private String fileName;
	private String contentType;	
	private String password;
	private VSOConfiguration vc;
	/**
	 * When no file arrives but this text is non-empty, execute reports the file as not found
	 * instead of asking for one.
	 */
	private String inputText;
	/**
	 * Defaults to TRUE, so identity is imported unless the form posts false.
	 */
	private Boolean importIdentity = Boolean.TRUE;
	
	public String getInputText() {
		return inputText;
	}

	public void setInputText(String inputText) {
		this.inputText = inputText;
	}

	@Override
	public void prepare() throws Exception {
		super.prepare();
		vc = getConfig();
		
	}//eof prepare
	
	@Override
	public String execute() throws Exception {
		log.debug("Executing ImportConfigAction");
		assertMethodIsNotGet();
		
		String returnString = "success";
		
		Config_Plugin cp = (Config_Plugin) vc.getConfigurationEntry("plugins").getConfigElement();

		// Plugin elements are registered before either import path runs.
		cp.setupPlugins(vc.getSdkLoader().getAllConfigurationElements()); 
		
		//Check for existence:

		if((getFileToImport() == null) && (getInputText() != null) && (getInputText().length() > 0)) {
			addMessage(Message.ERROR, getText("general.file.notfound"));
			returnString = "error";
		} else if(getFileToImport() == null) {
			addMessage(Message.ERROR, getText("general.import.config.file"));
			returnString = "error";

		} else if(!getFileToImportFileName().endsWith("." + FILE_EXTENSION) && !getFileToImportFileName().endsWith(".zip")) {
			addMessage(Message.ERROR, getText("general.import.file.type"));
			returnString = "error";
		} else if(!getFileToImport().canRead()) {
			addMessage(Message.ERROR, getText("general.file.cannot.read"));
			returnString = "error";
	    } else  {
	    	if (getFileToImportFileName().endsWith("." + FILE_EXTENSION)) {
	    		try{
	    			// Each call opens its own FileInputStream on the file, so the second import
	    			// also reads it from the start.
	    			vc.importGeneralConfiguration(new FileInputStream(fileToImport), password, importIdentity);
	    			vc.importConfiguration(new FileInputStream(fileToImport), password, importIdentity);
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    			log.error("Could not import configuration from file: " + ex.getMessage(), ex);
	    			addMessage(Message.ERROR, getText("general.import.config.failure") + ": " + ex.getLocalizedMessage());    
	    			return "input";
	    		}

	    		addMessage(Message.NOTICE, getText("general.import.config.successfull"));
	    	} else { // .. or an upgrade backup
	    		try {
	    			InputStream zip = new FileInputStream(getFileToImport()); 
					ImportConfigUtil.processUpgradeBackup(zip);
					// The configuration held by the action is replaced once the backup is
					// processed; no success message is added on this path.
					setConfig(new VSOConfiguration());
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    			log.error("Could not import upgrade backup from file: " + ex.getMessage(), ex);
	    			addMessage(Message.ERROR, getText("general.import.config.failure") + ": " + ex.getLocalizedMessage());    
	    			return "input";
	    		}
	    	} 
	    }
		return returnString;
	}

	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setFileToImport(File fileToImport) {
		this.fileToImport = fileToImport;
	}

	public File getFileToImport() {
		return fileToImport;
	}

	/**
	 * Returns the name of the uploaded file.
	 * @return
	 */
	public String getFileToImportFileName() {
		return fileName;
	}
	
	/**
	 * Sets the name of the uploaded file.
	 * @param fileName
	 */
	public void setFileToImportFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Get the content type of the uploaded file.
	 * @return
	 */
	public String getFileToImportContentType() {
		return contentType;
	}
	
	/**
	 * Set the content type of the uploaded file.
	 * @param contentType
	 */
	public void setFileToImportContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public Boolean getImportIdentity() {
		return importIdentity;
	}

	public void setImportIdentity(Boolean importIdentity) {
		this.importIdentity = importIdentity;
	}

}
