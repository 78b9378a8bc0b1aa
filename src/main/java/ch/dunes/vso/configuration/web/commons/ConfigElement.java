package ch.dunes.vso.configuration.web.commons;

import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared base of the Config_* classes: one configuration element, kept as properties in its own file under
 * <code>conf/</code> of the install path. A subclass created with <code>new</code> calls {@link #loadState()} at the
 * end of its constructor.
 */
public abstract class ConfigElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Logger log = LoggerFactory.getLogger(ConfigElement.class);

	/** @return the name of its own file under conf/ */
	protected abstract String getFileName();

	protected abstract void readProperties(Properties props);

	protected abstract void writeProperties(Properties props);

	public static File getConfFile(String name) {
		return new File(VSOPathConstants.getInstallPath(), "conf/" + name);
	}

	public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
		return new ArrayList<ValidationElement>();
	}

	/**
	 * Loads the element from the stream, or from its own file when the stream is null.
	 */
	public void loadFromStream(InputStream in) throws IOException {
		Properties props = in == null ? loadProperties(getConfFile(getFileName())) : new Properties();
		if (in != null) {
			props.load(in);
		}
		readProperties(props);
	}

	/**
	 * Saves the element to the stream, or to its own file when the stream is null (keeping the keys of that file that
	 * the element does not own).
	 */
	public void saveToStream(OutputStream out) throws IOException {
		if (out != null) {
			Properties props = new Properties();
			writeProperties(props);
			props.store(out, null);
			return;
		}
		File file = getConfFile(getFileName());
		Properties props = loadProperties(file);
		writeProperties(props);
		storeProperties(file, props);
	}

	/**
	 * @return true when the element is saved to its own file
	 */
	public boolean saveState() {
		try {
			saveToStream(null);
			return true;
		} catch (IOException e) {
			log.error("Cannot save " + getFileName(), e);
			return false;
		}
	}

	protected void loadState() {
		try {
			loadFromStream(null);
		} catch (IOException e) {
			log.error("Cannot load " + getFileName(), e);
		}
	}

	public static Properties loadProperties(File file) throws IOException {
		Properties props = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	public static void storeProperties(File file, Properties props) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
	}

	protected static int getInt(Properties props, String key, int defaultValue) {
		try {
			return Integer.parseInt(props.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
