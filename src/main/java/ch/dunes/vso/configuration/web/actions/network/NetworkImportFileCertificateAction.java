/*
 * Struts action that imports a certificate from an uploaded file into the network configuration.
 * prepare fetches the "network" entry, keeps its Config_Network element as the model and computes
 * its validation errors. execute checks that a file was uploaded and is at most 5 MB, hands it to
 * addCertificate and reports the boolean result as a notice or an error message. Every path
 * returns SUCCESS, so the outcome is carried only by the message.
 */
package ch.dunes.vso.configuration.web.actions.network;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;

import com.opensymphony.xwork2.ModelDriven;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkImportFileCertificateAction extends BaseAction implements
ModelDriven<Config_Network> {

	private static Logger log = LoggerFactory
	.getLogger(NetworkImportFileCertificateAction.class);
	private Config_Network cn = null;
	private List<ValidationElement> validationErrors = null;


	/**
	 * The three upload fields follow the Struts naming pattern certificateFile,
	 * certificateFileContentType and certificateFileFileName, which is how the file upload
	 * interceptor knows to fill them from one form field.
	 */
	private File certificateFile;
	private String certificateFileContentType;
	private String certificateFileFileName;
	
	private String importResult;

	@Override
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("network");

		cn = (Config_Network) ce.getConfigElement();
		validationErrors = cn.validateConfiguration(ce);
	}


	public String execute() throws Exception {

		log.debug("Executing NetworkImportFileCertificateAction");

		assertMethodIsNotGet();

		boolean certificateImported = false;
		
		//check if the certificateFile exists and is not bigger than 5MB
        if (getCertificateFile() == null) {
        	addMessage(Message.ERROR,getText("network.import.certificate.file"));
        	return SUCCESS;
        }
        // 5 * 1024 * 1024 is 5,242,880 bytes; a file of exactly that size is accepted, while one
        // byte more is rejected before addCertificate ever sees it.
        if (certificateFile.length() > 5 * 1024 * 1024) {
        	addMessage(Message.ERROR, getText("network.import.certificate.file.too.big"));
        	return SUCCESS;
        }
		
		if(certificateFile != null){
			certificateImported = cn.addCertificate(certificateFile);
		}
		
		// Only a true result from addCertificate produces the success notice; false produces the
		// error message instead.
		if(certificateImported == true){
			addMessage(Message.NOTICE,getText("network.import.certificate.save.success"));
		}else{
			addMessage(Message.ERROR,getText("network.import.file.certificate.save.fail"));
		}

		return SUCCESS;
	}

	public Config_Network getModel() {
		return cn;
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


	public File getCertificateFile() {
		return certificateFile;
	}

	public void setCertificateFile(File certificateFile) {
		this.certificateFile = certificateFile;
	}

	public String getImportResult() {
		return importResult;
	}

	public void setImportResult(String importResult) {
		this.importResult = importResult;
	}


	public String getCertificateFileContentType() {
		return certificateFileContentType;
	}


	public void setCertificateFileContentType(String certificateFileContentType) {
		this.certificateFileContentType = certificateFileContentType;
	}


	public String getCertificateFileFileName() {
		return certificateFileFileName;
	}


	public void setCertificateFileFileName(String certificateFileFileName) {
		this.certificateFileFileName = certificateFileFileName;
	}

}
