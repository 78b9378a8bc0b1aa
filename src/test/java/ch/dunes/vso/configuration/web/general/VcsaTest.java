/*
 * Checks the appliance wizard against a local TLS server built here, whose address becomes the
 * component manager URL. vcsa() fills in the URL and username for every method except input, runs
 * "vcsa!" plus the method, and expects input or success; failures are read from messages, not from
 * result codes. lines() merges action errors with validation entries, and all posts of a test
 * share one session, so the state left by lookup is what save works on. The cases cover the
 * password check, certificate and group discovery, partial failures and applying each ticked part.
 */
package ch.dunes.vso.configuration.web.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dunes.vso.configuration.web.ActionTestCase;
import ch.dunes.vso.configuration.web.TlsServer;
import ch.dunes.vso.configuration.web.actions.general.VcsaConfigAction;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.network.Config_Network;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionProxy;

public class VcsaTest extends ActionTestCase {

	/**
	 * Built again before each test and closed after it; its certificate and port are what the
	 * lookup is expected to report.
	 */
	private TlsServer cm;
	private String url;
	private final Map<String, Object> session = new HashMap<String, Object>();

	/** One HTTP session for all the posts of a test. */
	@Override
	protected void initSession(ActionContext context) {
		context.setSession(session);
	}

	@Before
	public void startCm() throws Exception {
		cm = new TlsServer("vcsa");
		url = "https://127.0.0.1:" + cm.getPort();
	}

	@After
	public void stopCm() throws Exception {
		cm.close();
	}

	/**
	 * Input returns input; every other method returns success even when it reports errors.
	 */
	private VcsaConfigAction vcsa(String method, String... params) throws Exception {
		request.removeAllParameters();
		if (!method.equals("input")) {
			request.setParameter("cmUrl", url + "/cm");
			request.setParameter("cmUsername", "Administrator@vsphere.local");
		}
		ActionProxy proxy = post("vcsa!" + method, params);
		assertEquals(method.equals("input") ? "input" : "success", proxy.execute());
		return (VcsaConfigAction) proxy.getAction();
	}

	private static List<String> lines(VcsaConfigAction action) {
		// Action errors come first, then each validation entry as "state title: description", for
		// example "-2 Error: ...". The null check covers actions that set no validation list.
		List<String> lines = new ArrayList<String>(action.getActionErrors());
		if (action.getValidationErrors() != null) {
			for (ValidationElement e : action.getValidationErrors()) {
				lines.add(e.getState() + " " + e.getTitle() + ": " + e.getDescription());
			}
		}
		return lines;
	}

	@Test
	public void lookupNeedsThePasswordThenListsTheApplianceAndItsGroups() throws Exception {
		// Before anything is saved, input shows the placeholder URL.
		assertEquals("https://<ip>/cm", vcsa("input").getCmUrl());
		// A missing password is an action error with no validation line.
		assertEquals(Arrays.asList("Password is required"), lines(vcsa("lookup")));
		assertEquals(Arrays.asList("-2 Error: Wrong user name or password for the component manager"),
				lines(vcsa("lookup", "cmPassword", "bad")));
		VcsaConfigAction found = vcsa("lookup", "cmPassword", "VMware1!");
		// Certificates are keyed by the SHA-1 hex digest of their DER encoding, and the single key
		// matches the server's certificate.
		assertEquals(Collections.singleton(DigestUtils.sha1Hex(cm.certificate.getEncoded())), found.getCertificates().keySet());
		assertEquals(Arrays.asList("example.com", "vsphere.local"), found.getSsoDomains());
		assertEquals(Arrays.asList(URI.create(url + "/sdk")), found.getAllVcenters());
		assertEquals(Arrays.asList("ComponentManager.Administrators@vsphere.local"),
				vcsa("filterGroups", "ssoDomain", "vsphere.local", "adminGroupFilter", "manager").getSsoGroupsForDomain());
	}

	@Test
	public void saveAppliesTheTickedParts() throws Exception {
		vcsa("lookup", "cmPassword", "VMware1!");
		// An admin group of "-1" counts as empty.
		assertEquals(Arrays.asList("SSO admin group can not be empty"), lines(vcsa("save", "configSso", "true", "adminGroup", "-1")));
		vcsa("lookup", "cmPassword", "VMware1!");
		// The directory at the sso.properties path makes the SSO save fail.
		File unwritable = new File(installPath.getRoot(), "conf/sso.properties");
		unwritable.mkdirs();
		assertEquals(Arrays.asList("-2 Error: The SSO configuration could not be saved."),
				lines(vcsa("save", "configSso", "true", "adminGroup", "vcoadmins@vsphere.local")));
		// The failure stops the save before vmo.properties is written.
		assertFalse(new File(installPath.getRoot(), "conf/vmo.properties").exists());
		unwritable.delete();
		vcsa("lookup", "cmPassword", "VMware1!");
		// Each ticked part reports state 1 with its own title, in this order.
		assertEquals(Arrays.asList("1 Certificates: Certificates processed successfully.", "1 SSO: SSO configured successfully.",
				"1 vCenter plug-in: vCenter plug-in configured successfully."),
				lines(vcsa("save", "importCertificates", "true", "configSso", "true", "adminGroup", "vcoadmins@vsphere.local",
						"configVcPlugin", "true", "selectedVcenters", url + "/sdk")));
		assertEquals("CN=vcsa", new Config_Network().getTrustedCertificates().get(0).getSubject());
		assertTrue(conf("sso.properties").contains("sso.mode=approved"));
		// A group given as name@domain is stored as domain\name, and the backslash is doubled in
		// the properties file.
		assertTrue(conf("sso.properties").contains("sso.admin.group=vsphere.local\\\\vcoadmins"));
		// After saving, input shows the saved URL and lookup preselects the saved vCenter.
		assertEquals(url + "/cm", vcsa("input").getCmUrl());
		assertEquals(Arrays.asList(url + "/sdk"), vcsa("lookup", "cmPassword", "VMware1!").getSelectedVcenters());
		// Licensing alone fails because its server cannot be reached.
		assertEquals(Arrays.asList("-2 Error: The licence server cannot be reached: licensing is not configured."),
				lines(vcsa("save", "configLicensing", "true")));
	}
}
