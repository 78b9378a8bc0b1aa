package ch.dunes.vso.configuration.web.actions.general;

import java.util.List;

/**
 * A password that breaks the strength rules: one violation message a rule.
 */
public class WeakPasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<String> violations;

	public WeakPasswordException(List<String> violations) {
		super(String.join(" ", violations));
		this.violations = violations;
	}

	public List<String> getViolations() {
		return violations;
	}
}
