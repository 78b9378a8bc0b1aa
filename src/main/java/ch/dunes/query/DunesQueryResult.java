/*
 * Wraps the list a query returned; the list is kept and handed back as given, not copied.
 */
package ch.dunes.query;

import java.util.List;

/**
 * The elements a query found.
 */
public class DunesQueryResult {

	private final List<?> elements;

	public DunesQueryResult(List<?> elements) {
		this.elements = elements;
	}

	public List<?> getElements() {
		return elements;
	}
}
