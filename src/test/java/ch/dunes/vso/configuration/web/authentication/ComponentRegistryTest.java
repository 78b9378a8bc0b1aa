/*
 * Runs the component registry actions through the real struts.xml against TlsServer instances.
 * Saving refuses a bad service id and an untrusted certificate, saves a trusted registry as the
 * provider and imports its certificate, and reports a certificate issued for another name.
 * Registration then succeeds while the registry answers and reports a connection error once it is
 * closed.
 */
package ch.dunes.vso.configuration.web.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dunes.vso.configuration.web.ActionTestCase;
import ch.dunes.vso.configuration.web.TlsServer;
import ch.dunes.vso.configuration.web.actions.general.VcacComponentRegistryConfigurationAction;
import ch.dunes.vso.configuration.web.commons.authentication.Config_ComponentRegistry;

import com.opensymphony.xwork2.ActionProxy;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.ModelDriven;
import com.vmware.o11n.security.JSSECACertsCache;

import java.util.Arrays;

import org.junit.Test;

public class ComponentRegistryTest extends ActionTestCase {

	/**
	 * Posts the URL and the service id as fields of the action's vcoServiceProperties.
	 */
	private ActionProxy save(String url, String serviceId) {
		return post("componentRegistry", "vcoServiceProperties.componentRegistryUrl", url, "vcoServiceProperties.serviceId", serviceId);
	}

	private static String errors(ActionProxy proxy) throws Exception {
		// "input" is the result when validation fails; the action errors are then joined with "|".
		assertEquals("input", proxy.execute());
		return String.join("|", ((ActionSupport) proxy.getAction()).getActionErrors());
	}

	@Test
	public void savesATrustedRegistryAndMakesItTheProvider() throws Exception {
		String id = "1c9ad2e4-0b1f-4f35-a7a4-3c1a4b0e2d11";
		// An empty URL with a non-UUID id gives only the UUID error.
		assertEquals("Invalid UUID string: abc", errors(save("", "abc")));
		try (TlsServer registry = new TlsServer("localhost")) {
			String url = "https://localhost:" + registry.getPort() + "/component-registry";
			// The server answers, but its certificate is not yet in the trust store.
			assertEquals("The ssl certificate is not trusted.", errors(save(url, id)));
			JSSECACertsCache.getInstance().addCertificate(registry.certificate);
			ActionProxy saved = save(url, id);
			assertEquals("success", saved.execute());
			assertEquals(Arrays.asList("notice: The component registry settings have been saved."), texts(saved));
			assertTrue(conf("cafe.properties").contains(id));
			assertTrue(conf("vmo.properties").contains("authentication.provider=cafe"));
			assertEquals("componentRegistryAuthentication", ((VcacComponentRegistryConfigurationAction) saved.getAction()).getAuthenticationConfig().getAction());
			// A save imports the registry's current certificate under the alias
			// "component-registry".
			assertEquals(registry.certificate, JSSECACertsCache.getInstance().getKeyStore().getCertificate("component-registry"));
		}
		try (TlsServer other = new TlsServer("other.example")) {
			JSSECACertsCache.getInstance().addCertificate(other.certificate);
			// The certificate is trusted but names other.example while the URL says localhost, so
			// the save succeeds with a validation error.
			ActionProxy wrong = save("https://localhost:" + other.getPort(), id);
			assertEquals("success", wrong.execute());
			assertTrue(((VcacComponentRegistryConfigurationAction) wrong.getAction()).getValidationErrors().get(0).getTitle()
					.contains("(other.example) does not match"));
		}
	}

	private ActionProxy register() {
		// The request object is shared, so the parameters of earlier posts are cleared first.
		request.removeAllParameters();
		return post("componentRegistryAuthentication!registerSSO", "ssoUsername", "administrator@vsphere.local", "ssoPassword", "VMware1!");
	}

	@Test
	public void registersThroughTheRegistryOrSaysWhyNot() throws Exception {
		int port;
		try (TlsServer registry = new TlsServer("localhost")) {
			port = registry.getPort();
			JSSECACertsCache.getInstance().addCertificate(registry.certificate);
			// An empty service id passes validation here.
			assertEquals("success", save("https://localhost:" + port, "").execute());
			ActionProxy done = register();
			assertEquals("input", done.execute());
			assertEquals(Arrays.asList("notice: The Orchestrator server has been registered with the SSO server."), texts(done));
			// The SSO host is the host of the saved registry URL.
			assertEquals("localhost", ((Config_ComponentRegistry) ((ModelDriven<?>) done.getAction()).getModel()).getSsoBasicHost());
			assertTrue(conf("cafe-sso.properties").contains("sso.mode=registered"));
		}
		ActionProxy down = register();
		down.execute();
		String reason = "https://localhost:" + port + ": java.net.ConnectException";
		assertTrue(texts(down).get(0).startsWith("error: " + reason));
		assertTrue(texts(down).get(1).startsWith("error: The component registry does not answer: " + reason));
	}
}
