/*
 * Struts action that saves the network configuration and reports its validation state. prepare
 * fetches the "network" entry, keeps its Config_Network element as the model and validates it, so
 * the error list exists even on requests that never reach execute. execute reads the host IP
 * addresses, saves the element and validates again, so the page shows errors for the state just
 * saved.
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

public class NetworkConfigurationAction extends BaseAction implements ModelDriven<Config_Network>{

	private static final long serialVersionUID = -6710884822267576959L;
	private static Logger log = LoggerFactory.getLogger(NetworkConfigurationAction.class);

	private ConfigurationEntry ce = null;
	private Config_Network cn = null;
	private List<ValidationElement> validationErrors = null;

	private String[] ipAddresses;
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = getConfig();
		ce = vc.getConfigurationEntry("network");
		cn = (Config_Network) ce.getConfigElement();
		validationErrors = cn.validateConfiguration(ce);
	}

	public String execute() throws Exception {
		log.debug("Executing NetworkSaveAction");
		assertMethodIsNotGet();
		// This is the only place ipAddresses is filled from the host, so getIpAddresses returns
		// null unless execute got this far or the setter was called.
		ipAddresses = IPHelper.getIPAddresses();
		cn.saveToStream(null);
		// The element is validated again after saveToStream, so the list reflects the saved state
		// rather than the one seen in prepare.
		validationErrors = cn.validateConfiguration(ce);
		addMessage(Message.NOTICE,getText("network.configuration.save.success"));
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
		// A missing list counts as zero errors, so the page can ask for the size without a list
		// being set.
		if (validationErrors == null)
			return 0;
		return validationErrors.size();
	}

	public String[] getIpAddresses() {
		return ipAddresses;
	}

	public void setIpAddresses(String[] ipAddresses) {
		this.ipAddresses = ipAddresses;
	}

}
