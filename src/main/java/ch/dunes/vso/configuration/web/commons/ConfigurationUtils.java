package ch.dunes.vso.configuration.web.commons;

import ch.dunes.vso.configuration.web.commons.general.Config_General;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * What the configurator knows of the Orchestrator server it configures.
 */
public final class ConfigurationUtils {

	/** The server answers on its webviews port. */
	public static final int SERVICE_RUNNING = 4;
	/** Nothing answers on the server's webviews port. */
	public static final int SERVICE_STOPPED = 1;

	public static final String PLUGIN_SUFFIX = ".dar";
	public static final String APP_SUFFIX = ".vmoapp";

	private ConfigurationUtils() {
	}

	/**
	 * @return {@link #SERVICE_RUNNING} when the server answers on the webviews port of this machine,
	 *         {@link #SERVICE_STOPPED} otherwise
	 */
	public static int getServiceStatus() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), new Config_General().getWebviewsPort()), 2000);
			return SERVICE_RUNNING;
		} catch (IOException | IllegalArgumentException e) {
			return SERVICE_STOPPED;
		}
	}

	/**
	 * @return http://&lt;this machine's host name&gt;:&lt;webviews port&gt;
	 */
	public static String getWebviewAddress() throws IOException {
		return "http://" + InetAddress.getLocalHost().getHostName() + ":" + new Config_General().getWebviewsPort();
	}
}
