/*
 * A serializable record of one validation line: a severity of Info, Warning or Error, a title and
 * a description. All three fields are public and mutable, though only severity and description
 * have getters.
 */
package ch.dunes.vso.sdk.conf;

import java.io.Serializable;

/**
 * One line of a plug-in's validation or installation.
 */
public class ConfigurationError implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Severity {
		Info, Warning, Error
	}

	public Severity severity;
	public String title;
	public String description;

	public ConfigurationError(Severity severity, String title, String description) {
		this.severity = severity;
		this.title = title;
		this.description = description;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getDescription() {
		return description;
	}
}
