/*
 * Struts action that removes one certificate from the network configuration. prepare looks up the
 * "network" entry and keeps its Config_Network element as the model. execute passes the
 * certificate request parameter to removeSelectedCertificate and turns the result into a user
 * message.
 */
package ch.dunes.vso.configuration.web.actions.network;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;

import com.opensymphony.xwork2.ModelDriven;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkCertificateRemoveAction extends BaseAction implements ModelDriven<Config_Network>{
	private static Logger log = LoggerFactory.getLogger(NetworkCertificateRemoveAction.class);
	private static final long serialVersionUID = 1L;
	private Config_Network cn = null;
	private String certificate;
	private int requestId;
	


	@Override
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("network");
		cn = (Config_Network) ce.getConfigElement();

	}

	public String execute() throws Exception {
		log.debug("Executing NetworkCertificateRemoveAction");
		assertMethodIsNotGet();
			
		// removeSelectedCertificate reports success with a null return; any other value is error
		// text, appended after a colon to the localized failure message.
		String error = cn.removeSelectedCertificate(certificate);
		if(error == null){
			addMessage(Message.NOTICE, getText("network.certificate.remove.success"));
		}else{
			addMessage(Message.ERROR, getText("network.import.certificate.remove.fail")+": "+error);
		}


		
		// SUCCESS is returned for both outcomes; the page tells them apart only by the NOTICE or
		// ERROR message added above.
		return SUCCESS;
	}

	public Config_Network getModel() {
		return cn;
	}



	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}



}
