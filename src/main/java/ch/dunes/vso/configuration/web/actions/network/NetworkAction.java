/*
 * Lets the user pick which of this host's IP addresses the "network" configuration entry uses.
 * prepare looks up the entry, reloads its current values and validates them, so it must run before
 * input or execute, which both rely on ce and cn. input lists every local IP address with a
 * matching DNS name and preselects the stored address. execute stores the posted address,
 * validates again and reports the result as a message.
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
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAction extends BaseAction implements ModelDriven<Config_Network>{

	private static final long serialVersionUID = -2773223833820146809L;
	/**
	 * Sentinel for "no address chosen": input sets it when no address is stored, and execute
	 * refuses to save it.
	 */
	private static final String VOID_SELECTED_IP = "-1";
	private static Logger log = LoggerFactory.getLogger(NetworkAction.class);

	private ConfigurationEntry ce = null;
	private Config_Network cn = null;
	private List<ValidationElement> validationErrors = null;

	private String[] ipAddresses;
	private String selectedIp;
	private String[] dnsNames; //translations from IP-addresses to DNS-names
	
	private int requestId;


	@Override
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = getConfig();
		ce = vc.getConfigurationEntry("network");
		cn = (Config_Network) ce.getConfigElement();
		cn.loadFromStream(null); // load the current network configuration
		// Computed once per request from the configuration as just loaded, before any new address
		// is saved.
		validationErrors = cn.validateConfiguration(ce);	
		
	}

	@Override
	public String input() throws Exception {
		log.debug("Executing NetworkAction");
		ipAddresses = IPHelper.getIPAddresses();
		Vector<String> result = new Vector<String>();
		for (int i=0;i<ipAddresses.length;i++){
			String dnsName = IPHelper.getDNSNameForIP(ipAddresses[i]);
			if (dnsName == null) dnsName=ipAddresses[i];
			result.add(dnsName);
		}
		// This local array shadows the field and is stored through setDnsNames.
		String[] dnsNames = new String[result.size()];
		result.toArray(dnsNames);   
		
		setDnsNames(dnsNames);
		selectedIp = cn.getAdresseIp();
		if (selectedIp == null) {
			selectedIp = VOID_SELECTED_IP;
		}
		return INPUT;
	}

	@Override
	public String execute() throws Exception {
		log.debug("Executing NetworkSaveAction");
		assertMethodIsNotGet();
		// Reloaded because execute does not go through input, so the view rendered after it still
		// has the address list.
		ipAddresses = IPHelper.getIPAddresses();
		// Only the sentinel is rejected here; ERROR is returned before anything is saved.
		if(VOID_SELECTED_IP.equals(selectedIp)){
			addMessage(Message.ERROR, getText("network.error.no.ip"));
			return ERROR;
		}
		cn.setIpAddress(selectedIp);
		cn.saveToStream(null); // save the selected IP address
		ce.doValidation(); // validate the saved configuration
		// Success is judged by the final state of the new validation, not by the save call;
		// SUCCESS is returned either way and only the message differs.
		if (ce.getFinalState() == ValidationElement.ERROR){
			addMessage(Message.ERROR,getText("network.configuration.save.failure"));
		}else {
			addMessage(Message.NOTICE,getText("network.configuration.save.success"));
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

	/**
	 * Reads the list built in prepare.
	 */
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

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String[] getDnsNames() {
		return dnsNames;
	}

	public void setDnsNames(String[] dnsNames) {
		this.dnsNames = dnsNames;
	}
	
	
}
