/*
 * Installs an uploaded plugin or application package through a flow that can span two requests.
 * accept() checks the upload. An application package that carries license text is copied to a temp
 * file, and accept() returns "accept". Every other valid upload is installed at once. execute()
 * handles the later request: it deletes that temp file on refusal, or installs it. Both paths end
 * in install(), which runs the installer, turns each result into a user message by severity,
 * reloads the plugin configuration and deletes the installed file.
 */
package ch.dunes.vso.configuration.web.actions.plugin;

import ch.dunes.io.FileHelper;
import ch.dunes.vso.configuration.web.actions.general.InstallAction;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.general.InstallApp;
import ch.dunes.vso.configuration.web.commons.general.VSOAPPInstaller;
import ch.dunes.vso.sdk.conf.ConfigurationError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginInstallAction extends BaseAction {
    private static Logger log = LoggerFactory.getLogger(PluginInstallAction.class);
    private static final long serialVersionUID = 1L;

    
    // for file upload
	private File fileToInstall;
    private String fileName;
    private String contentType;
    /**
     * Text of the file field. accept() uses it to tell a name that was typed but whose file never
     * arrived apart from an empty field.
     */
    private String inputText;
    /**
     * License text read by accept() from an application package; it is null when the package has
     * none.
     */
    private String eulaText;
    /**
     * Path of the temp copy made by accept(). It is read back in execute() on the following
     * request, together with tempFileName, which keeps the name of the original upload.
     */
    private String tempFile;
    private String tempFileName;
    /**
     * execute() treats only the exact string "true" as a refusal of the license.
     */
    private String cancel;
    
    
    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    /**
     * @return the tempFileName
     */
    public String getTempFileName() {
        return tempFileName;
    }

    /**
     * @param tempFileName
     *            the tempFileName to set
     */
    public void setTempFileName(String tempFileName) {
        this.tempFileName = tempFileName;
    }

    /**
     * @return the tempFile
     */
    public String getTempFile() {
        return tempFile;
    }

    /**
     * @param tempFile
     *            the tempFile to set
     */
    public void setTempFile(String tempFile) {
        this.tempFile = tempFile;
    }

    /**
     * @return the eulaText
     */
    public String getEulaText() {
        return eulaText;
    }

    /**
     * @param eulaText
     *            the eulaText to set
     */
    public void setEulaText(String eulaText) {
        this.eulaText = eulaText;
    }

    /**
     * @return the inputText
     */
    public String getInputText() {
        return inputText;
    }

    /**
     * @param inputText
     *            the inputText to set
     */
    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    @Override
    public void prepare() throws Exception {
        super.prepare();
        this.setHasTabs(false);
    }

    /**
     * @param fileToInstall
     *            the fileToInstall to set
     */
	public void setFileToInstall(File fileToInstall) {
        this.fileToInstall = fileToInstall;
    }

    /**
     * @return the fileToInstall
     */
	public File getFileToInstall()
    {
        return fileToInstall;
    }

    /**
     * @return the fileName
     */
    public String getFileToInstallFileName() {
        return fileName;
    }

    /**
     * @param fileName
     *            the fileName to set
     */
    public void setFileToInstallFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the contentType
     */
    public String getFileToInstallContentType() {
        return contentType;
    }

    /**
     * @param contentType
     *            the contentType to set
     */
    public void setFileToInstallContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
	public String execute() throws Exception {
        log.debug("Executing PluginInstallAction");
        assertMethodIsNotGet();
        // The path comes from the request. The file is deleted or installed only when
        // InstallAction.isInstallTempFile accepts it.
        File installFile = new File(tempFile);
        String returnString = SUCCESS;
    	// A null value or any value other than "true" falls through to the install branches.
    	if ((this.getCancel() != null) && this.getCancel().equals("true")) {
            addMessage(Message.WARNING, this.getText("general.install.save.license.refuse"));
            // A refused license removes the temp copy, but only if it passes the same temp-file
            // check as the install branch.
            if (InstallAction.isInstallTempFile(installFile)) {
                installFile.delete();
            }
    	} else if (!InstallAction.isInstallTempFile(installFile)) {
            addMessage(Message.ERROR, this.getText("general.file.notfound"));
            returnString = ERROR;
    	} else {
            // Installs under the original upload name kept by accept(), not under the temp copy's
            // installTemp…tmp name.
            returnString = install(installFile, tempFileName);
    	}
    	return returnString;
    }

    /**
     * Checks run in order, and the first failing check adds its message. Even after an error
     * message the result stays SUCCESS. For example, an upload named "a.txt" matches neither
     * package suffix and gets only the file-type error. It returns "accept" only for an
     * application package that has license text.
     */
    public String accept() throws Exception {
        this.setTemplatePath("pluginInstallAccept.jsp");
        String returnString = SUCCESS;

    	// A null file with non-empty inputText means a name was given but no file came in. A null
    	// file with empty or null text means nothing was selected.
    	if ((getFileToInstall() == null) && // no file passed 
    			(getInputText() != null) &&
    			(getInputText().length() > 0)) {
            addMessage(Message.ERROR, this.getText("general.file.notfound"));
    	} else if (getFileToInstall() == null) {
    		// no file selected
            addMessage(Message.ERROR, this.getText("general.select.file"));
        } else if (!getFileToInstallFileName().endsWith(ConfigurationUtils.PLUGIN_SUFFIX)
                && !getFileToInstallFileName().endsWith(ConfigurationUtils.APP_SUFFIX)) {
			// not an application package
            addMessage(Message.ERROR, this.getText("general.file.type"));
        } else if (!getFileToInstall().canRead()) {
            addMessage(Message.ERROR, this.getText("general.file.cannot.read"));
        } else { // everything is ok
            // Only application-suffix packages are checked for a license; plugin-suffix packages
            // go straight to install() further down.
            if (fileName.endsWith(ConfigurationUtils.APP_SUFFIX)) {
            	eulaText = VSOAPPInstaller.getEula(new FileInputStream(getFileToInstall()));
            	if (eulaText == null) {
            		log.warn("No EULA found for " + this.getFileToInstallFileName());
                    // With no license to accept, the application is installed in this same
                    // request.
                    returnString = install(getFileToInstall(), this.getFileToInstallFileName());
            	} else {
            		// The copy outlives this request, so execute() can find it by the tempFile
            		// path once the user accepts.
            		File newFile = File.createTempFile("installTemp", ".tmp");
            		FileHelper.copyFile(getFileToInstall(), newFile);
            		tempFile = newFile.getPath();
            		tempFileName = this.getFileToInstallFileName();
            		returnString = "accept";
            	}
            } else {
                returnString = install(getFileToInstall(), this.getFileToInstallFileName());
            }
        }
        return returnString;
    }
    
    /**
     * Returns SUCCESS unless any result line has Error severity, in which case it returns ERROR.
     * It returns "logout" if reporting or the reload throws IllegalStateException.
     */
    private String install(File installFile, String installFileName) throws FileNotFoundException, IOException {
        String returnString = SUCCESS;
    	log.info("Installing file: " + installFileName);
        // A null or empty result list means the install succeeded.
        List<ConfigurationError> infoLines = InstallApp.installAppFile(installFile, installFileName);
		try {
			// display feedback 
		    if ((infoLines == null) ||
		        (infoLines.size() == 0)) {
		    	// installation was ok
		        addMessage(Message.NOTICE, this.getText("general.install.save.success"));
		    } else {
		    	// report each returned line by its severity
		    	for (ConfigurationError ce : infoLines) {
		        	// The loop goes on after an error, so every line is shown. For example, one
		        	// Warning plus one Error gives two messages and the result ERROR.
		        	if (ce.severity == ConfigurationError.Severity.Error) {
		    	        addMessage(Message.ERROR, ce.description);
		    	        log.error("Error when installing file " + installFileName + " " + ce.description);
		    	        returnString = ERROR;
		        	} else if (ce.severity == ConfigurationError.Severity.Warning) {
		    	        addMessage(Message.WARNING, ce.description);
		    	        log.info("Warning when installing file " + installFileName + " " + ce.description);
		        	} else {
		    	        addMessage(Message.NOTICE, ce.description);
		    	        log.info("Installing file " + installFileName + " " + ce.description);
		        	}
		    	}
		    }
		    // reload configuration
		    VSOConfiguration config = this.getConfig();
			// The reload runs after failed installs too. Element loading comes before plugin
			// initialisation, and then the config object is stored back.
			config.getSdkLoader().loadConfigurationElements();
			config.initPluginsConfiguration();
		    this.setConfig(config);
		} catch (IllegalStateException e) {
			// The installed file is deleted on this path as well.
			installFile.delete();
	        return "logout";
		}
		// delete the installed file
		installFile.delete();
        // Reached after the file has been deleted, whatever the severities were.
        return returnString;
    }
}
