package ch.dunes.vso.configuration.web.actions.network;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;

import com.opensymphony.xwork2.ModelDriven;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkImportRemoteCertificateAction extends BaseAction implements
ModelDriven<Config_Network> {

	private static Logger log = LoggerFactory
	.getLogger(NetworkImportRemoteCertificateAction.class);
	private Config_Network cn = null;
	private List<ValidationElement> validationErrors = null;

	private String[] ipAddresses;
	private String selectedIp;

	private String remoteServerUrl;
	private List<X509Certificate> certificates = null;

	@Override
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("network");
		cn = (Config_Network) ce.getConfigElement();
		validationErrors = cn.validateConfiguration(ce);
	}

	public String execute() throws Exception {
		log.debug("Executing NetworkImportRemoteCertificateAction");

		assertMethodIsNotGet();

		//no url given
		if (StringUtils.isBlank(remoteServerUrl)) {
			addMessage(Message.ERROR,getText("network.import.cert.url.notext"));	
			return SUCCESS;
		}

		//no http for certificate
		if(remoteServerUrl.toLowerCase().startsWith("http://")){
			addMessage(Message.ERROR, getText("network.error.use.https"));
			return SUCCESS;
		}

		//prevalidate Syntax
		String fullUrl = remoteServerUrl;
		//complete url if incomplete
		if(!remoteServerUrl.contains("://")){
			fullUrl = "https://"+remoteServerUrl;
		}
		try {
			new URL(fullUrl); 
		} catch (MalformedURLException e) {
			addMessage(Message.ERROR, getText("network.import.certificate.invalid.url"));	
			return SUCCESS;
		}

		//validation ok, go on
		cn.setNewRemoteUrl(remoteServerUrl);
		try {
			Certificate cert = cn.getRemoteCertificate();
			// A null certificate is reported as already trusted; a non-null one adds no message
			// here.
			if(cert == null){
				addMessage(Message.NOTICE, getText("network.certificate.trusted"));				
			}
		} catch (Exception e) {
			e.printStackTrace();
			addMessage(Message.ERROR, getText(
					"network.import.certificate.save.fail",
					new String[] { cn.getNewRemoteUrl() }));
			cn.setNewRemoteUrl(null);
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

	public String[] getIpAddresses() {
		return ipAddresses;
	}

	public void setIpAddresses(String[] ipAddresses) {
		this.ipAddresses = ipAddresses;
	}

	public String getSelectedIp() {
		return selectedIp;
	}

	public void setSelectedIp(String selectedIp) {
		this.selectedIp = selectedIp;
	}

	public String getRemoteServerUrl() {
		return remoteServerUrl;
	}

	public void setRemoteServerUrl(String remoteServerUrl) {
		this.remoteServerUrl = StringUtils.trim(remoteServerUrl);
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	public void setCertificates(List<X509Certificate> certificates) {
		this.certificates = certificates;
	}

}
