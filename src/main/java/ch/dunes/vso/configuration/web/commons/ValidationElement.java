/*
 * One validation result: a fixed state, plus a title and a description that can be set later.
 * ConfigurationEntry.getFinalState folds a list of these into one state, where any ERROR outranks
 * WARNING and OK remains only when neither occurs.
 */
package ch.dunes.vso.configuration.web.commons;

import java.io.Serializable;

/**
 * One result of a configuration check: state 1 ok, 10 info, -1 warning, -2 error.
 */
public class ValidationElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Negative states mark problems: getFinalState returns at the first -2 and remembers a -1 as
	 * WARNING.
	 */
	public static final int OK = 1;
	public static final int WARNING = -1;
	public static final int ERROR = -2;

	private final int state;
	private String title;
	private String description;

	public ValidationElement(int state) {
		this.state = state;
	}

	public ValidationElement(int state, String title, String description) {
		this(state);
		this.title = title;
		this.description = description;
	}

	public int getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
