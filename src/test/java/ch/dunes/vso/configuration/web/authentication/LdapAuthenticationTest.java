/*
 * Checks the LDAP authentication pages against a directory served in memory on a loopback port.
 * Before each test the directory is rebuilt with a root, a users unit, a groups unit and one admin
 * group whose member is the admin DN. Each case posts form pairs through the inherited post
 * helper, runs the proxy, and checks the result code, the messages and the properties files
 * written. The settings helper builds the full form, so a case adds or changes only the fields it
 * tests. Posts whose form must not inherit earlier parameters are preceded by
 * request.removeAllParameters().
 */
package ch.dunes.vso.configuration.web.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.vso.configuration.web.ActionTestCase;
import ch.dunes.vso.configuration.web.actions.authentication.AuthenticationAction;
import ch.dunes.vso.configuration.web.actions.authentication.LdapBrowserAction;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.opensymphony.xwork2.ActionProxy;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapAuthenticationTest extends ActionTestCase {

	/**
	 * Rebuilt before each test and shut down after it, so groups added by one test never reach
	 * another.
	 */
	private InMemoryDirectoryServer ldap;

	@Before
	public void startDirectory() throws Exception {
		// The root entry added below must sit under this base DN, because the in-memory server
		// rejects entries outside its configured bases.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Lets the admin DN bind with this password without a directory entry holding it; the
		// wrong-password case depends on any other password failing this bind.
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
		// Port 0 asks the system for a free port, which settings() reads back through
		// getListenPort() once listening has started.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		// Parents are added before children: the root, then the two units, then the group, because
		// an entry needs its parent to exist.
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=users,dc=example,dc=com", "objectClass: organizationalUnit", "ou: users");
		ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
		ldap.add("dn: cn=vcoadmins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: vcoadmins",
				"member: cn=admin,dc=example,dc=com");
		// Listening starts only after the tree is loaded, so no action can connect to a partly
		// built directory.
		ldap.startListening();
	}

	@After
	public void stopDirectory() {
		// Passing true also closes any connections the actions left open.
		ldap.shutDown(true);
	}

	/**
	 * Returns a flat name, value list of eight pairs (sixteen strings) aimed at the in-memory
	 * server; the pairs in more are appended after the defaults, so a name such as primaryLdapHost
	 * can appear twice.
	 */
	private List<String> settings(String password, String userBase, String... more) {
		List<String> p = new ArrayList<String>(Arrays.asList("primaryLdapHost", "127.0.0.1", "ldapPort",
				String.valueOf(ldap.getListenPort()), "ldapRoot", "dc=example,dc=com", "ldapUsername",
				"cn=admin,dc=example,dc=com", "ldapPassword", password, "ldapUserLookupBase", userBase,
				"ldapGroupLookupBase", "ou=groups,dc=example,dc=com", "VSOAdmin", "cn=vcoadmins,ou=groups,dc=example,dc=com"));
		p.addAll(Arrays.asList(more));
		return p;
	}

	private ActionProxy post(String action, List<String> params) {
		// Turns the list into the varargs form taken by the inherited post.
		return post(action, params.toArray(new String[0]));
	}

	@Test
	public void saveValidatesAgainstTheDirectory() throws Exception {
		// A wrong password with a missing user base still saves and returns success, but the
		// notice becomes an error and the first validation description carries 49, the LDAP result
		// code for invalid credentials.
		ActionProxy wrong = post("authentication", settings("wrong", "ou=nobody,dc=example,dc=com"));
		assertEquals("success", wrong.execute());
		assertEquals(Arrays.asList("error: The LDAP settings have been saved, but they are not valid."), texts(wrong));
		assertTrue(((AuthenticationAction) wrong.getAction()).getValidationErrors().get(0).getDescription().contains("49"));

		// With the right password the bind succeeds, and only the missing user base is left,
		// giving exactly one validation error.
		ActionProxy missing = post("authentication", settings("secret", "ou=nobody,dc=example,dc=com"));
		missing.execute();
		assertEquals(1, ((AuthenticationAction) missing.getAction()).getValidationErrorsSize());

		ActionProxy good = post("authentication", settings("secret", "ou=users,dc=example,dc=com"));
		assertEquals("success", good.execute());
		assertEquals(Arrays.asList("notice: The LDAP settings have been saved."), texts(good));
		// Properties files escape '=' in values with a backslash, so the DN is matched in escaped
		// form; the next check makes sure the password is not stored in clear text.
		assertTrue(conf("ldap.properties").contains("ldap.user.base=ou\\=users,dc\\=example,dc\\=com"));
		assertTrue(!conf("ldap.properties").contains("secret"));
		assertTrue(conf("vmo.properties").contains("authentication.provider=ldap"));

		// Adding a host that ends with a dot makes the action return input with one error message.
		ActionProxy dot = post("authentication", settings("secret", "ou=users,dc=example,dc=com", "primaryLdapHost", "host."));
		assertEquals("input", dot.execute());
		assertEquals(Arrays.asList("error: A host name cannot end with a dot."), texts(dot));
	}

	@Test
	public void sslAndGlobalCatalogSetTheDefaultPort() throws Exception {
		// The "!gcBoxChanged" suffix runs that method instead of execute; with SSL and global
		// catalog both ticked the URL gets the ldaps scheme and port 3269, the global catalog SSL
		// port.
		ActionProxy ssl = post("authentication!gcBoxChanged", "sslBox", "true", "gcBox", "true", "primaryLdapHost", "h");
		assertEquals("input", ssl.execute());
		assertEquals("ldaps://h:3269", ((AuthenticationAction) ssl.getAction()).getModel().getLdapUrl());
	}

	@Test
	public void browserFindsGroupsAndSetsTheChosenOne() throws Exception {
		// Empty user base; the query "coadm" returns the vcoadmins group, so matching finds text
		// inside a name, not only at its start.
		ActionProxy search = post("ldapBrowser", settings("secret", "", "objectType", "1", "query", "coadm"));
		assertEquals("success", search.execute());
		LdapBrowserAction browser = (LdapBrowserAction) search.getAction();
		assertEquals("cn=vcoadmins,ou=groups,dc=example,dc=com", browser.getLdapElementList().iterator().next().getDn());

		// Sends an empty password together with the encrypted one returned by the search, copies
		// chosenValue into the field named by paramNameToSet, and returns next.
		ActionProxy choose = post("ldapBrowser", settings("", "", "encPassword", browser.getModel().getEncPassword(),
				"VSOAdmin", "", "sub", "true", "chosenValue", "ou=users,dc=example,dc=com", "paramNameToSet", "vSOAdmin"));
		assertEquals("next", choose.execute());
		assertEquals("ou=users,dc=example,dc=com", ((LdapBrowserAction) choose.getAction()).getModel().getVSOAdmin());

		// Clears the choose fields so this search carries only the pairs given here.
		request.removeAllParameters();
		ActionProxy filled = post("ldapBrowser", settings("secret", "dc=example,dc=com", "objectType", "12", "paramNameToSet", "ldapUserLookupBase"));
		assertEquals("success", filled.execute());
		List<String> units = new ArrayList<String>();
		for (LdapElement unit : ((LdapBrowserAction) filled.getAction()).getLdapElementList()) {
			units.add(unit.getDn());
		}
		// The order of the returned entries is not checked, so the DNs are sorted before
		// comparing.
		Collections.sort(units);
		// The lookup lists the base entry itself along with both units.
		assertEquals(Arrays.asList("dc=example,dc=com", "ou=groups,dc=example,dc=com", "ou=users,dc=example,dc=com"), units);

		// Adds 501 groups (team0 to team500 inclusive), one more than the 500 entries the list is
		// expected to hold.
		for (int i = 0; i <= 500; i++) {
			ldap.add("dn: cn=team" + i + ",ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: team" + i, "member: cn=admin,dc=example,dc=com");
		}
		request.removeAllParameters();
		ActionProxy many = post("ldapBrowser", settings("secret", "", "objectType", "1", "query", "team"));
		assertEquals("success", many.execute());
		assertEquals(500, ((LdapBrowserAction) many.getAction()).getLdapElementList().size());
	}

	@Test
	public void lookupSavesTheBases() throws Exception {
		// A lone group base is enough for the lookup to save and succeed.
		assertEquals("success", post("ldapLookup", "ldapGroupLookupBase", "ou=teams").execute());
		assertTrue(conf("ldap.properties").contains("ldap.group.base=ou\\=teams"));
	}
}
