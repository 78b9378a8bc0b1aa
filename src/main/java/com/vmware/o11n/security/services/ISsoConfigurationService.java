package com.vmware.o11n.security.services;

/**
 * The state of the server's registration with the SSO server.
 */
public interface ISsoConfigurationService {

	/** @return true when the registered solution can get a token from the SSO server */
	boolean canCreateSolutionAuthenticationToken();
}
