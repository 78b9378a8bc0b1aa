/*
 * Writes an export of the whole configuration to a time-stamped file in the install directory.
 * execute first registers the plugin configuration elements from the SDK loader, then has the
 * configuration export itself with the posted password. It copies the bytes into the new file from
 * createFile and reports that file's path. Success or failure is shown as a message, and the
 * action always returns "input".
 */
package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.util.VSOPathConstants;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.plugin.Config_Plugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportConfigAction extends BaseAction{
	
	private static Logger log = LoggerFactory.getLogger(ExportConfigAction.class);
	public static final String FILE_EXTENSION = "vmoconfig";
	private String password;
	private String contentDisposition;
	private VSOConfiguration vc;
	
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		vc = getConfig();
		
	}
	
	@Override
	public String execute() throws Exception {		
		log.debug("Executing ExportConfigAction");
		assertMethodIsNotGet();
		Config_Plugin cp = (Config_Plugin) vc.getConfigurationEntry("plugins").getConfigElement();

		// Plugin elements from the SDK loader are registered on the plugin entry before the export
		// is called.
		cp.setupPlugins(vc.getSdkLoader().getAllConfigurationElements()); 
			
    	try {
    		
    		// The cast requires exportConfiguration to return a ByteArrayOutputStream; otherwise
    		// the ClassCastException reaches the catch below and is reported as an export failure.
    		ByteArrayOutputStream os = (ByteArrayOutputStream) vc.exportConfiguration(password);
    		//convert the ByteArrayOutputStream to an inputStream
    		ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
    		
			File location = createFile();
			
			OutputStream fos = null;
            try {
                 fos = new FileOutputStream(location);
                 IOUtils.copy(is, fos);                 
            } 
            finally {
                 // Closes the file stream even when the copy fails; closeQuietly ignores a null
                 // stream and any close errors.
                 IOUtils.closeQuietly(fos);
            }
    		
			addMessage(Message.INFO, getText("general.export.config.success", new String[]{location.getCanonicalPath()}));

		} catch (Exception ex) {
			ex.printStackTrace();
			log.error("Could not export configuration to file: " + ex.getMessage(), ex);
			addMessage(Message.ERROR, getText("general.export.config.failure") + ": " + ex.getLocalizedMessage());
		}
		
		return "input";
	}
	
	/**
	 * Creates a time-stamped file in the install directory
	 * @return
	 * @throws IOException If the file cannot be created.
	 */
	private File createFile() throws IOException{		
		String path;
		// The pattern yields twelve digits, two each for year, month, day, hour, minute and
		// second. The name is "vmo_config_", those digits, then ".vmoconfig", so two exports in
		// the same second get the same name.
		DateFormat myformat = new SimpleDateFormat("yyMMddHHmmss");
		String date = myformat.format(new Date());
		
		path ="vmo_config_" + date + "."  + FILE_EXTENSION;

		File location = new File(VSOPathConstants.getInstallPath(), path);
		// The boolean result is ignored; if the file already exists, the FileOutputStream in
		// execute overwrites it.
		location.createNewFile();

		return location;
	}	
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getContentDisposition() {
		return contentDisposition;
	}
	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}
}
