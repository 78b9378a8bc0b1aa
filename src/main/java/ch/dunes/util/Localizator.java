/*
 * Loads one resource bundle for the default locale through the given class loader, then looks up
 * its texts by key.
 */
package ch.dunes.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts of one resource bundle.
 */
public class Localizator {

	private final ResourceBundle bundle;

	public Localizator(ClassLoader loader, String bundleName) {
		// A path-style name such as "x/y/messages" becomes the bundle base name "x.y.messages".
		bundle = ResourceBundle.getBundle(bundleName.replace('/', '.'), Locale.getDefault(), loader);
	}

	public String getResourceString(String key) {
		return bundle.getString(key);
	}
}
