/*
 * Base for action tests. Each test gets a fresh temporary folder as its install path, and has
 * helpers that build POST requests, read back the action's messages, and read the files the action
 * wrote under conf/.
 */
package ch.dunes.vso.configuration.web;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.Message;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.StrutsJUnit4TestCase;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.opensymphony.xwork2.ActionProxy;

/**
 * Runs actions through the real struts.xml with a temporary install path.
 */
public abstract class ActionTestCase extends StrutsJUnit4TestCase<Object> {

	@Rule
	public TemporaryFolder installPath = new TemporaryFolder();

	@Before
	public void setInstallPath() {
		// The rule wraps @Before methods, so the folder already exists when this property is set
		// for each test.
		System.setProperty("vso.install.path", installPath.getRoot().getPath());
	}

	/** A POST of the given name / value pairs to the action. */
	protected ActionProxy post(String action, String... params) {
		request.setMethod("POST");
		// params alternate name and value, so the count must be even.
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		return getActionProxy("/" + action + ".action");
	}

	protected static List<String> texts(ActionProxy proxy) {
		List<String> texts = new ArrayList<String>();
		for (Message message : ((BaseAction) proxy.getAction()).getMessages()) {
			// Each entry reads "type: text", e.g. "notice: ...", which is the form the tests
			// compare against.
			texts.add(message.getType() + ": " + message.getText());
		}
		return texts;
	}

	protected String conf(String name) throws IOException {
		return new String(Files.readAllBytes(new File(installPath.getRoot(), "conf/" + name).toPath()), StandardCharsets.UTF_8);
	}
}
