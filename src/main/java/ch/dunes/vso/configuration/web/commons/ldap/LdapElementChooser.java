/*
 * Searches a directory over JNDI either for groups or for domains and organizational units. search
 * builds an objectClass filter for the kind, then lists every entry of that kind under a
 * distinguished name typed as the query, or otherwise matches the escaped query against entry
 * names below the configured root. Each call opens its own context through connect and closes it
 * when done. Each hit becomes an LdapElement named by its first present cn, ou or dc, else by its
 * full name, and at most 500 are listed.
 */
package ch.dunes.vso.configuration.web.commons.ldap;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.query.DunesQueryResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * Searches an LDAP directory (through JNDI) for the entries whose name contains a text, or at and below a distinguished name.
 */
public class LdapElementChooser {

	/** Object type of groups. */
	public static final int GROUP = 1;

	/**
	 * The order matters: name() takes the first of these that an entry has, and when filter is set
	 * these are the only attributes fetched.
	 */
	private static final String[] NAME_ATTRIBUTES = { "cn", "ou", "dc" };

	private final String url;
	private final String username;
	private final String password;
	private final String root;
	private final String query;
	/**
	 * Passed to connect, where it becomes derefAliases "always" or "never".
	 */
	private final boolean deref;
	/**
	 * True fetches only NAME_ATTRIBUTES; false passes null to setReturningAttributes, which
	 * fetches every attribute.
	 */
	private final boolean filter;
	/**
	 * In seconds; connect turns it into milliseconds for both the connect and the read timeout.
	 */
	private final int timeout;

	public LdapElementChooser(String software, String url, String username, String password, String root, String query,
			boolean deref, boolean filter, int timeout) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.root = root;
		this.query = query;
		this.deref = deref;
		this.filter = filter;
		this.timeout = timeout;
	}

	/**
	 * Opens a context bound with the user name and password.
	 * 
	 * @param timeout in seconds
	 */
	public static DirContext connect(String url, String username, String password, boolean deref, int timeout)
			throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		// Hashtable rejects null values with a NullPointerException, so a missing user name or
		// password is sent as an empty string.
		env.put(Context.SECURITY_PRINCIPAL, username == null ? "" : username);
		env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
		env.put("java.naming.ldap.derefAliases", deref ? "always" : "never");
		// For example, a timeout of 30 gives "30000".
		env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout * 1000));
		env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout * 1000));
		return new InitialDirContext(env);
	}

	/**
	 * @param objectType 1: groups; otherwise domains and organizational units
	 */
	public DunesQueryResult search(int objectType) throws NamingException {
		// The trimmed text both decides whether the query is a distinguished name and becomes the
		// search base, so surrounding spaces don't change either.
		String text = query.trim();
		// The escaped form goes only into the name-matching filter; a distinguished name is used
		// unescaped as the base.
		String q = escape(text);
		String kind = objectType == GROUP
				? "(|(objectClass=group)(objectClass=groupOfNames)(objectClass=groupOfUniqueNames)(objectClass=posixGroup))"
				: "(|(objectClass=organizationalUnit)(objectClass=domain)(objectClass=dcObject))";
		// a distinguished name lists the entries of that kind at and below it; a text matches their names
		boolean underEntry = isDistinguishedName(text);
		// For the query "adm", groups get (&kind(cn=*adm*)) and the other kinds match an ou or dc
		// containing "adm"; for "ou=Sales,dc=example,dc=com" only the kind filter is used.
		String filterText = underEntry ? kind
				: objectType == GROUP ? "(&" + kind + "(cn=*" + q + "*))" : "(&" + kind + "(|(ou=*" + q + "*)(dc=*" + q + "*)))";
		SearchControls controls = new SearchControls();
		// Subtree scope finds entries at the base and below it.
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Past 500 entries the enumeration throws SizeLimitExceededException, which is caught
		// below so the entries read so far are still returned.
		controls.setCountLimit(500);
		controls.setReturningAttributes(filter ? NAME_ATTRIBUTES : null);
		List<LdapElement> elements = new ArrayList<LdapElement>();
		DirContext ctx = connect(url, username, password, deref, timeout);
		try {
			// The base is the typed distinguished name, otherwise the configured root.
			NamingEnumeration<SearchResult> results = ctx.search(underEntry ? text : root, filterText, controls);
			while (results.hasMore()) {
				SearchResult result = results.next();
				elements.add(new LdapElement(name(result), result.getNameInNamespace()));
			}
		} catch (SizeLimitExceededException e) {
			// more entries than the count limit: the first ones are listed
		} finally {
			// Closed in finally, so the connection is released on every exit, including the
			// size-limit case.
			ctx.close();
		}
		return new DunesQueryResult(elements);
	}

	private static String name(SearchResult result) throws NamingException {
		for (String id : NAME_ATTRIBUTES) {
			Attribute attribute = result.getAttributes().get(id);
			if (attribute != null) {
				return String.valueOf(attribute.get());
			}
		}
		// Used when none of the three attributes came back.
		return result.getNameInNamespace();
	}

	private static boolean isDistinguishedName(String text) {
		try {
			// An empty text parses to an empty name and so counts as text to match; "abc" has no
			// type=value pair and fails to parse.
			return !new LdapName(text).isEmpty();
		} catch (InvalidNameException e) {
			return false;
		}
	}

	/** Escapes a text for a search filter (RFC 4515). */
	private static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '*' || c == '(' || c == ')' || c == '\\' || c == 0) {
				// Each special character becomes a backslash and two hex digits, so "a*b" becomes
				// "a\2ab".
				sb.append(String.format("\\%02x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
