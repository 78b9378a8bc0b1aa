/*
 * Builds a new array on each call that pairs every two-letter country code known to the Java
 * runtime with its English name.
 */
package ch.dunes.model;

import java.util.Locale;

/**
 * The ISO 3166 countries: two-letter code and English name.
 */
public class Iso3166CountryList {

	public ISO3166Element[] getElementArray() {
		String[] codes = Locale.getISOCountries();
		ISO3166Element[] elements = new ISO3166Element[codes.length];
		for (int i = 0; i < codes.length; i++) {
			// The empty language gives a country-only locale, and naming it in English keeps the
			// names fixed whatever the default locale is; for example, "CH" gives "Switzerland".
			elements[i] = new ISO3166Element(codes[i], new Locale("", codes[i]).getDisplayCountry(Locale.ENGLISH));
		}
		return elements;
	}

	public static class ISO3166Element {

		private final String code;
		private final String name;

		public ISO3166Element(String code, String name) {
			this.code = code;
			this.name = name;
		}

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}
	}
}
