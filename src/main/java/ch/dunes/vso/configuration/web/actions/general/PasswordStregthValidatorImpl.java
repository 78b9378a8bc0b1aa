/*
 * Checks a password against four rules and collects every broken one, so a single
 * WeakPasswordException lists them all; the password must not be null. For example, "abc" breaks
 * three rules: length, upper-case and digit.
 */
package ch.dunes.vso.configuration.web.actions.general;

import java.util.ArrayList;
import java.util.List;

/**
 * A password needs at least 8 characters, an upper-case letter, a lower-case letter and a digit.
 */
public class PasswordStregthValidatorImpl implements PasswordStregthValidator {

	private static final int MIN_LENGTH = 8;

	@Override
	public void validateStregth(String password) throws WeakPasswordException {
		List<String> violations = new ArrayList<String>();
		if (password.length() < MIN_LENGTH) {
			violations.add("The password must have at least " + MIN_LENGTH + " characters.");
		}
		if (!password.chars().anyMatch(Character::isUpperCase)) {
			violations.add("The password must hold an upper-case letter.");
		}
		if (!password.chars().anyMatch(Character::isLowerCase)) {
			violations.add("The password must hold a lower-case letter.");
		}
		if (!password.chars().anyMatch(Character::isDigit)) {
			violations.add("The password must hold a digit.");
		}
		if (!violations.isEmpty()) {
			throw new WeakPasswordException(violations);
		}
	}
}
