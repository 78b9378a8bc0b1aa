package ch.dunes.vso.configuration.web.commons;

import com.vmware.o11n.security.util.SharedBootstrap;

/**
 * Gives the implementation of a service type (the same lookup as SharedBootstrap).
 */
public final class ConfigurationBootstrap {

	private ConfigurationBootstrap() {
	}

	public static <T> T getBean(String name, Class<T> type) {
		return SharedBootstrap.getBean(name, type);
	}
}
