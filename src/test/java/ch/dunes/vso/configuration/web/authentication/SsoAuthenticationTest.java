/*
 * Checks SSO registration, approval, group filtering and unregistering through the "sso!" action
 * methods. A loopback socket opened before each test provides the port that the token service and
 * admin URLs name, and closing it makes those URLs unreachable. All posts of a test share one
 * session map, so state set by register() is visible to the later approve, filter and unregister
 * calls. The cases check messages, the SSO model, the authentication state and the properties
 * files.
 */
package ch.dunes.vso.configuration.web.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dunes.vso.configuration.web.ActionTestCase;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.authentication.Config_SSO;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionProxy;

public class SsoAuthenticationTest extends ActionTestCase {

	/**
	 * Used in the shown code only for its port number and, once closed, to make the SSO URLs
	 * unreachable.
	 */
	private ServerSocket sso;
	/**
	 * An instance field, so each test starts with an empty map, since JUnit creates a new test
	 * instance for each test method.
	 */
	private final Map<String, Object> session = new HashMap<String, Object>();

	/** One HTTP session for all the posts of a test: the "ldap" entry follows each change. */
	@Override
	protected void initSession(ActionContext context) {
		context.setSession(session);
	}

	@Before
	public void openPort() throws Exception {
		// Port 0 picks a free port; the socket is bound to loopback only, with a backlog of 50.
		sso = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	@After
	public void closePort() throws Exception {
		sso.close();
	}

	private ActionProxy sso(String method, String... params) {
		// Cleared first so each SSO call carries only its own parameters.
		request.removeAllParameters();
		return post("sso!" + method, params);
	}

	private ActionProxy register(String user, String password) throws Exception {
		String base = "http://127.0.0.1:" + sso.getLocalPort();
		// Both URLs share one host and port; a successful registration also returns input, so
		// every outcome is judged by its messages.
		ActionProxy proxy = sso("registerSSO", "authenticationMode", "sso", "tokenServiceUrl", base + "/sts/STSService/vsphere.local",
				"adminUrl", base + "/sso-adminserver/sdk/vsphere.local", "ssoUsername", user, "ssoPassword", password);
		assertEquals("input", proxy.execute());
		return proxy;
	}

	private static Config_SSO model(ActionProxy proxy) {
		// Both SSO actions expose the same Config_SSO through ModelDriven, which lets one helper
		// read the mode, tenant and groups.
		return (Config_SSO) ((com.opensymphony.xwork2.ModelDriven<?>) proxy.getAction()).getModel();
	}

	@Test
	public void registerChecksTheAccountThenListsGroups() throws Exception {
		// A directory created at the sso.properties path stops the file from being written; the
		// save error is the second message of that registration.
		File unwritable = new File(installPath.getRoot(), "conf/sso.properties");
		unwritable.mkdirs();
		assertEquals("error: The SSO configuration could not be saved.", texts(register("administrator@vsphere.local", "VMware1!")).get(1));
		// The directory is empty, so delete succeeds and the next save can write the file.
		unwritable.delete();
		assertEquals(Arrays.asList("error: Wrong password for administrator@vsphere.local"),
				texts(register("administrator@vsphere.local", "bad")));
		assertEquals(Arrays.asList("error: The account viewer@vsphere.local has no right to register with the SSO server."),
				texts(register("viewer@vsphere.local", "Viewer1!")));
		ActionProxy done = register("administrator@vsphere.local", "VMware1!");
		assertEquals(Arrays.asList("notice: The Orchestrator server has been registered with the SSO server."), texts(done));
		assertEquals("registered", model(done).getSsoMode());
		assertEquals("vsphere.local", model(done).getDefaultTenant());
		assertTrue(model(done).getGroupList().contains("example.com\\Operators"));
		assertTrue(conf("vmo.properties").contains("authentication.provider=sso"));
		// A new VSOConfiguration reads the "ldap" entry again, and its action now names sso.
		assertEquals("sso", new VSOConfiguration().getConfigurationEntry("ldap").getAction());

		// With the port closed nothing answers, so registration reports an unreachable URL.
		sso.close();
		assertEquals(Arrays.asList("error: The URL is not valid, or nothing answers there."),
				texts(register("administrator@vsphere.local", "VMware1!")));
	}

	@Test
	public void approveNeedsAGroupAndAClockTolerance() throws Exception {
		register("administrator@vsphere.local", "VMware1!");
		// A tolerance of -1 or 1.5 fails validation and returns input, while an empty admin group
		// returns error.
		assertEquals("input", sso("approveSSO", "ssoClockTolerance", "-1", "adminGroup", "vsphere.local\\vcoadmins").execute());
		assertEquals("input", sso("approveSSO", "ssoClockTolerance", "1.5", "adminGroup", "vsphere.local\\vcoadmins").execute());
		assertEquals("error", sso("approveSSO", "ssoClockTolerance", "30", "adminGroup", "").execute());
		ActionProxy approve = sso("approveSSO", "ssoClockTolerance", "30", "adminGroup", "vsphere.local\\vcoadmins");
		assertEquals("success", approve.execute());
		assertTrue(conf("sso.properties").contains("sso.mode=approved"));
		// After approval validateConfiguration(null) reports no problems and the authentication
		// state is OK.
		assertTrue(model(approve).validateConfiguration(null).isEmpty());
		assertEquals(ValidationElement.OK, ((BaseAction) approve.getAction()).getAuthenticationConfigState());
	}

	@Test
	public void filterAndViews() throws Exception {
		register("administrator@vsphere.local", "VMware1!");
		ActionProxy filter = sso("filterSSOGroups", "groupFilter", "example");
		filter.execute();
		// The filter "example" keeps both example.com groups in this order and drops the
		// vsphere.local ones.
		assertEquals(Arrays.asList("example.com\\Operators", "example.com\\vcoadmins"), model(filter).getGroupList());
		sso("submitShowAdvanced").execute();
		assertTrue(conf("sso.properties").contains("sso.advanced=true"));
	}

	@Test
	public void unregisterNeedsThePassword() throws Exception {
		register("administrator@vsphere.local", "VMware1!");
		// Without a password unregistering is refused with a single error.
		ActionProxy refused = sso("unregisterSSO");
		refused.execute();
		assertEquals(Arrays.asList("error: The password is required."), texts(refused));
		ActionProxy done = sso("unregisterSSO", "ssoPassword", "VMware1!");
		done.execute();
		// Unregistering puts the mode back to "new", deletes the solution keystore and drops the
		// authentication state to ERROR.
		assertEquals("new", model(done).getSsoMode());
		assertFalse(new File(installPath.getRoot(), "conf/sso/solution.p12").exists());
		assertEquals(ValidationElement.ERROR, ((BaseAction) done.getAction()).getAuthenticationConfigState());
		assertFalse(((ch.dunes.vso.configuration.web.actions.authentication.SSOAuthenticationAction) done.getAction()).isUnregisterSSOFailed());
	}
}
