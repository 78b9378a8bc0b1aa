/*
 * Pairs a message type with its text, both fixed when the message is built; the four constants
 * give the type strings, such as "error" or "notice".
 */
package ch.dunes.vso.configuration.web.commons;

import java.io.Serializable;

/**
 * A message shown on top of a page.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ERROR = "error";
	public static final String WARNING = "warning";
	public static final String NOTICE = "notice";
	public static final String INFO = "info";

	private final String type;
	private final String text;

	public Message(String type, String text) {
		this.type = type;
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
