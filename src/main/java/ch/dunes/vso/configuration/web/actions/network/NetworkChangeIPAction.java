/*
 * Takes a posted IP address, looks up its DNS name and sets that name on the network configuration
 * element. Nothing is saved here. prepare fetches the element and sets the page template and title
 * key that are used when this action is rendered. validationErrors gets a value only through
 * setValidationErrors. Until that is called, getValidationErrorsSize has no list to measure.
 */
package ch.dunes.vso.configuration.web.actions.network;

import ch.dunes.util.network.IPHelper;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkChangeIPAction extends BaseAction implements ModelDriven<Config_Network>{

	private static Logger log = LoggerFactory.getLogger(NetworkChangeIPAction.class);

	
	private Config_Network cn = null;
	private List<ValidationElement> validationErrors = null;

	private String[] ipAddresses;
	private String selectedIp;


	@Override
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = getConfig();
		ConfigurationEntry ce = vc.getConfigurationEntry("network");
		cn = (Config_Network) ce.getConfigElement();	
		setTemplatePath("network.jsp");
		setTitleKey("network.network.title");
		
	}

	public String execute() throws Exception {
		log.debug("Executing NetworkChangeIPAction");
		assertMethodIsNotGet();
		// Refreshed so the rendered page can list the addresses again.
		ipAddresses = IPHelper.getIPAddresses();
		// Both a missing parameter and the "-1" sentinel count as no choice. SUCCESS is still
		// returned, with the error shown as a message.
		if(selectedIp == null || selectedIp.equals("-1")){
			addMessage(Message.ERROR, getText("network.error.no.ip"));
		} else {
			// The name is only set on cn, since this method makes no save call. A null lookup
			// result is passed on unchanged, with no fallback to the IP.
			cn.setDNSName(IPHelper.getDNSNameForIP(selectedIp)); //set the DNS name for the selected IP-Address
		}
		return SUCCESS;
	}

	/**
	 * Hands cn to XWork as this action's model.
	 */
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
	
	
}
