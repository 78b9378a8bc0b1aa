package standin;

import com.vmware.o11n.configuration.license.ICisLicenseConfigurator;

/**
 * Stands in for the licence service of a vCenter Server Appliance (not to be had here): it always refuses.
 */
public class LicenseServerStandIn implements ICisLicenseConfigurator {

	public void configure(String cmUrl, String username, String password) throws Exception {
		throw new UnsupportedOperationException("The licence server cannot be reached: licensing is not configured.");
	}
}
