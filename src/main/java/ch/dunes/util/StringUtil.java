/*
 * Tells blank strings from non-blank ones: null, "" and "  " are blank, while " a " has text.
 */
package ch.dunes.util;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static boolean isBlank(String s) {
		return !hasText(s);
	}
}
