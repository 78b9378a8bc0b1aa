package com.vmware.o11n.configuration.license;

/**
 * Configures the server to take its licence from the licence service of the vCenter Server Appliance.
 */
public interface ICisLicenseConfigurator {

	void configure(String cmUrl, String username, String password) throws Exception;
}
