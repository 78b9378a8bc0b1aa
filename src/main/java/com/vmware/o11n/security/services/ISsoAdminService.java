package com.vmware.o11n.security.services;

import java.util.List;

/**
 * The admin side of the SSO server: registers the Orchestrator server as a solution and searches its groups.
 */
public interface ISsoAdminService {

	/**
	 * Registers the server as a solution, signing in to the SSO server with an admin account.
	 */
	void createSSOAdminClient(String tokenServiceUrl, String adminUrl, String username, String password) throws Exception;

	void unregisterSSOAdminClient(String tokenServiceUrl, String adminUrl, String username, String password) throws Exception;

	/** @return the groups, as domain\group, whose name contains the filter */
	List<String> findGroups(String filter);
}
