package com.vmware.o11n.security.services;

/**
 * The keystore of the solution registered with the SSO server.
 */
public interface ISsoKeystoreService {

	/** Deletes the keystore of the registered solution. */
	void deleteAndFlushKeystoreCache();
}
