/*
 * Keeps only the web views port in vmo.properties through the ConfigElement load and save cycle,
 * and loads it when constructed.
 */
package ch.dunes.vso.configuration.web.commons.general;

import ch.dunes.vso.configuration.web.commons.ConfigElement;

import java.util.Properties;

/**
 * The server's general settings, kept in conf/vmo.properties.
 */
public class Config_General extends ConfigElement {

	private static final long serialVersionUID = 1L;

	public static final String FILE_NAME = "vmo.properties";

	public static final int DEFAULT_WEBVIEWS_PORT = 8280;

	private static final String WEBVIEWS_PORT = "webviews.port";

	private int webviewsPort = DEFAULT_WEBVIEWS_PORT;

	public Config_General() {
		loadState();
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void readProperties(Properties props) {
		// DEFAULT_WEBVIEWS_PORT is passed to getInt as the fallback value for this key.
		webviewsPort = getInt(props, WEBVIEWS_PORT, DEFAULT_WEBVIEWS_PORT);
	}

	@Override
	protected void writeProperties(Properties props) {
		// The port is written as decimal text, for example 8280 becomes "8280".
		props.setProperty(WEBVIEWS_PORT, String.valueOf(webviewsPort));
	}

	/**
	 * Saves the general settings into vmo.properties.
	 */
	public boolean saveDunesProperties() {
		// Returns the result of saveState unchanged.
		return saveState();
	}

	public int getWebviewsPort() {
		return webviewsPort;
	}

	public void setWebviewsPort(int webviewsPort) {
		this.webviewsPort = webviewsPort;
	}
}
