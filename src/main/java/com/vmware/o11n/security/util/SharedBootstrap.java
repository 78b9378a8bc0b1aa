package com.vmware.o11n.security.util;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Gives the implementation of a service type, found through java.util.ServiceLoader (META-INF/services).
 */
public final class SharedBootstrap {

	private SharedBootstrap() {
	}

	public static <T> T getBean(Class<T> type) {
		Iterator<T> it = ServiceLoader.load(type, type.getClassLoader()).iterator();
		if (!it.hasNext()) {
			throw new IllegalStateException("No implementation of " + type.getName());
		}
		return it.next();
	}

	/** The name only documents the bean: one implementation a type. */
	public static <T> T getBean(String name, Class<T> type) {
		return getBean(type);
	}
}
