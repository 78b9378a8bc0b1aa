package ch.dunes.login.ldap;

import java.io.Serializable;

/**
 * An entry of an LDAP directory: its name and its DN.
 */
public class LdapElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String dn;

	public LdapElement(String name, String dn) {
		this.name = name;
		this.dn = dn;
	}

	public String getName() {
		return name;
	}

	public String getDn() {
		return dn;
	}
}
