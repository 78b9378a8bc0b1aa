/*
 * Holds one log level that ConfigElement loads from and saves to log.properties through the read
 * and write hooks. The constructor's loadState call fills the field, and setLevel accepts only one
 * of the six listed names.
 */
package ch.dunes.vso.configuration.web.commons.log;

import ch.dunes.vso.configuration.web.commons.ConfigElement;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The server's log level, kept in conf/log.properties.
 */
public class Config_Log extends ConfigElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Ordered from least to most verbose; setLevel matches exactly and case-sensitively, so
	 * "debug" is ignored.
	 */
	private static final List<String> LEVELS = Arrays.asList("FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE");

	private String level = "INFO";

	public Config_Log() {
		loadState();
	}

	@Override
	protected String getFileName() {
		return "log.properties";
	}

	@Override
	protected void readProperties(Properties props) {
		level = props.getProperty("log.level", "INFO");
	}

	@Override
	protected void writeProperties(Properties props) {
		props.setProperty("log.level", level);
	}

	public List<String> getLevels() {
		return LEVELS;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		// Any other value, including null, leaves the current level as it is and raises no error.
		if (LEVELS.contains(level)) {
			this.level = level;
		}
	}
}
