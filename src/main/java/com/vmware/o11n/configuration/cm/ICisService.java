package com.vmware.o11n.configuration.cm;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * vCenter's component manager: what it tells about the vCenter Server Appliance it runs in.
 */
public interface ICisService {

	/** @return the stored component manager URL, null when none */
	URI getCmUri() throws Exception;

	void setCmUri(URI uri) throws Exception;

	/** @return the certificates of the component manager, base64 DER */
	Set<String> getCISCertificates(String cmUrl, String username, String password) throws Exception;

	URI getSsoAdminUri(String cmUrl, String username, String password) throws Exception;

	URI getSsoStsUri(String cmUrl, String username, String password) throws Exception;

	List<String> getSsoDomains(String cmUrl, String username, String password) throws Exception;

	List<URI> getVcSdkUris(String cmUrl, String username, String password) throws Exception;

	/** @return the groups of the domain whose name contains the filter, keyed by the domain */
	Map<String, List<String>> searchSsoRoles(String cmUrl, String username, String password, String filter, String domain);
}
