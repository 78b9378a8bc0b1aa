/*
 * Checks the general tab: the Basic sign-in filter, saving the webviews port and the log level,
 * changing the password, and the webviews status. The sign-in test calls LoginFilter directly with
 * Spring mock request and response objects, while the other tests post actions and read back the
 * properties files or the action's getters. The webviews test opens a real socket on a free port
 * to find out whether the action can tell a port that answers from one where nothing listens.
 */
package ch.dunes.vso.configuration.web.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dunes.vso.configuration.web.ActionTestCase;
import ch.dunes.vso.configuration.web.actions.general.WebviewsAction;
import ch.dunes.vso.configuration.web.commons.login.LoginFilter;
import ch.dunes.vso.configuration.web.commons.login.UserFactory;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.opensymphony.xwork2.ActionProxy;

public class GeneralTabTest extends ActionTestCase {

	@Test
	public void signInChecksTheAccountsFile() throws Exception {
		MockHttpServletResponse refused = new MockHttpServletResponse();
		// With no Authorization header the filter answers 401 and sends a WWW-Authenticate
		// challenge.
		new LoginFilter().doFilter(new MockHttpServletRequest(), refused, new MockFilterChain());
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, refused.getStatus());
		assertNotNull(refused.getHeader("WWW-Authenticate"));

		MockHttpServletRequest signedIn = new MockHttpServletRequest();
		// Basic credentials are the base64 of "user:password"; once they are accepted the request
		// passed down the chain reports the user through getRemoteUser.
		signedIn.addHeader("Authorization", "Basic " + Base64.encodeBase64String("vmware:vmware".getBytes()));
		MockFilterChain chain = new MockFilterChain();
		new LoginFilter().doFilter(signedIn, new MockHttpServletResponse(), chain);
		assertEquals("vmware", ((javax.servlet.http.HttpServletRequest) chain.getRequest()).getRemoteUser());
		// The accounts file must not hold the password in clear text.
		assertFalse(conf("users.properties").contains("vmware=vmware"));
	}

	@Test
	public void miscellaneousSavesTheWebviewsPort() throws Exception {
		ActionProxy proxy = post("miscellaneous", "webviewsPort", "9123");
		assertEquals("success", proxy.execute());
		assertEquals(Arrays.asList("notice: General settings saved."), texts(proxy));
		assertTrue(conf("vmo.properties").contains("webviews.port=9123"));
	}

	@Test
	public void logSavesTheLevel() throws Exception {
		assertEquals("success", post("log", "level", "DEBUG").execute());
		assertTrue(conf("log.properties").contains("log.level=DEBUG"));
	}

	@Test
	public void changePasswordRefusesAWeakOneThenChangesIt() throws Exception {
		// The remote user decides which account changes its password.
		request.setRemoteUser("vmware");
		ActionProxy weak = post("changePassword", "oldPassword", "vmware", "newPassword", "short", "newPasswordConfirmation", "short");
		assertEquals("input", weak.execute());
		// "short" breaks three separate rules, and each one adds its own message.
		assertEquals(3, texts(weak).size());

		ActionProxy good = post("changePassword", "oldPassword", "vmware", "newPassword", "Better2pass",
				"newPasswordConfirmation", "Better2pass");
		assertEquals("success", good.execute());
		// Afterwards only the new password authenticates the account.
		assertNotNull(UserFactory.getFactory().authenticate("vmware", "Better2pass"));
		assertNull(UserFactory.getFactory().authenticate("vmware", "vmware"));
	}

	@Test
	public void webviewsTellsWhetherTheServerAnswers() throws Exception {
		// The listening socket on a free port makes the action report the server as running and
		// build its URL from that port.
		try (ServerSocket server = new ServerSocket(0)) {
			post("miscellaneous", "webviewsPort", String.valueOf(server.getLocalPort())).execute();
			ActionProxy running = post("webviews");
			running.execute();
			WebviewsAction action = (WebviewsAction) running.getAction();
			assertTrue(action.getServerRunning());
			assertTrue(action.getWebviewsUrl().endsWith(":" + server.getLocalPort() + "/configurator-webview-list.html"));
		}
		// No socket can listen on 99999, which is above the highest TCP port 65535, so the check
		// reports the server as stopped.
		post("miscellaneous", "webviewsPort", "99999").execute();
		ActionProxy stopped = post("webviews");
		stopped.execute();
		assertFalse(((WebviewsAction) stopped.getAction()).getServerRunning());
	}
}
