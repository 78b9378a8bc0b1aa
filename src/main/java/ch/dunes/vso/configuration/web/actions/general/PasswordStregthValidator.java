package ch.dunes.vso.configuration.web.actions.general;

/**
 * Checks that a new password is strong enough.
 */
public interface PasswordStregthValidator {

	void validateStregth(String password) throws WeakPasswordException;
}
