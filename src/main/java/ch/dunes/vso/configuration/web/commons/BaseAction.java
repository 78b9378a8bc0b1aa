/*
 * Base class of the configurator's Struts actions. Struts hands in the HTTP session through
 * setSession, and this must happen before getConfig or anything built on it is called. The
 * VSOConfiguration lives in that session map under one key and is shared by every action of the
 * session. prepare fills in the page and tab names from the action name, and the getters give the
 * layout its messages, page, title and tabs. The entry helpers reach the "ldap" and "database"
 * entries and validate them anew on each call.
 */
package ch.dunes.vso.configuration.web.commons;

import ch.dunes.vso.configuration.web.commons.database.Config_Database;
import ch.dunes.vso.configuration.web.commons.database.DBFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.interceptor.SessionAware;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.Preparable;

/**
 * The base of every action: the configuration kept in the HTTP session, the messages and the page the layout shows.
 */
public class BaseAction extends ActionSupport implements Preparable, SessionAware {

	private static final long serialVersionUID = 1L;

	/**
	 * Every action uses the same key, so each request of a session finds the configuration the
	 * previous request left.
	 */
	private static final String CONFIG_KEY = "VSO_CONFIGURATION";

	private static final String PAGES = "/WEB-INF/pages";

	private Map<String, Object> session;
	/**
	 * Messages last only as long as this action instance; they are not kept in the session.
	 */
	private final List<Message> messages = new ArrayList<Message>();
	private String selectedTabName;
	private String templatePath;
	private String titleKey;
	private boolean hasTabs = true;

	@Override
	public void prepare() throws Exception {
		setTemplatePath();
		// A tab name that is already set is kept; otherwise the tab takes the action's own name.
		if (selectedTabName == null) {
			selectedTabName = ActionContext.getContext().getName();
		}
	}

	@Override
	public String input() throws Exception {
		return INPUT;
	}

	@Override
	public String execute() throws Exception {
		return SUCCESS;
	}

	public void addMessage(String type, String text) {
		messages.add(new Message(type, text));
	}

	public List<Message> getMessages() {
		return messages;
	}

	public String getSelectedTabName() {
		return selectedTabName;
	}

	public void setSelectedTabName(String selectedTabName) {
		this.selectedTabName = selectedTabName;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	/** Sets a page under /WEB-INF/pages. */
	public void setTemplatePath(String page) {
		setTemplatePath(PAGES, page);
	}

	public void setTemplatePath(String dir, String page) {
		// For example, setTemplatePath("ldap.jsp") gives "/WEB-INF/pages/ldap.jsp".
		this.templatePath = dir + "/" + page;
	}

	/** Sets the default page: the one named after the action. */
	public void setTemplatePath() {
		// The action name comes from the current ActionContext, so this works only during a
		// request; an action named "database" shows "/WEB-INF/pages/database.jsp".
		setTemplatePath(ActionContext.getContext().getName() + ".jsp");
	}

	public String getTitleKey() {
		return titleKey;
	}

	public void setTitleKey(String titleKey) {
		this.titleKey = titleKey;
	}

	public boolean isHasTabs() {
		return hasTabs;
	}

	public void setHasTabs(boolean hasTabs) {
		this.hasTabs = hasTabs;
	}

	/**
	 * @return the configuration kept in the HTTP session, created when there is none
	 */
	public VSOConfiguration getConfig() {
		VSOConfiguration c = (VSOConfiguration) session.get(CONFIG_KEY);
		// The first call in a session creates an empty configuration and stores it, so later calls
		// and other actions get the same object.
		if (c == null) {
			c = new VSOConfiguration();
			setConfig(c);
		}
		return c;
	}

	public void setConfig(VSOConfiguration config) {
		session.put(CONFIG_KEY, config);
	}

	public ConfigurationEntry getConfigurationEntry(String name) {
		return getConfig().getConfigurationEntry(name);
	}

	/** @return the "ldap" entry */
	public ConfigurationEntry getAuthenticationConfig() {
		return getConfigurationEntry("ldap");
	}

	public int getAuthenticationConfigState() {
		// getFinalState runs the entry's validation again on every call.
		return getAuthenticationConfig().getFinalState();
	}

	/** @return the "database" entry */
	public ConfigurationEntry getDatabaseConfig() {
		return getConfigurationEntry("database");
	}

	public boolean isEmbeddedDatabaseSelected() {
		// The database entry's element must be a Config_Database, or the cast fails.
		return DBFactory.EMBEDDED.equals(((Config_Database) getDatabaseConfig().getConfigElement()).getCurrentDB().getDatabaseName());
	}

	/**
	 * Validates each entry the given one depends on.
	 * 
	 * @return the entries in error
	 */
	public List<ConfigurationEntry> checkDependencies(ConfigurationEntry entry) {
		// Only direct dependencies are checked, and each one is validated anew. Only ERROR counts,
		// not WARNING, and an entry with no dependencies gives an empty list.
		List<ConfigurationEntry> errors = new ArrayList<ConfigurationEntry>();
		for (ConfigurationEntry dependency : entry.getDependencies()) {
			if (dependency.getFinalState() == ValidationElement.ERROR) {
				errors.add(dependency);
			}
		}
		return errors;
	}

	/**
	 * Refuses a GET request: a change is posted.
	 */
	public void assertMethodIsNotGet() {
		HttpServletRequest request = ServletActionContext.getRequest();
		// Outside a servlet request there is no request, so nothing is refused.
		if (request != null && "GET".equalsIgnoreCase(request.getMethod())) {
			throw new IllegalStateException("This action does not take a GET request.");
		}
	}

	@SuppressWarnings("rawtypes")
	public Map getSession() {
		return session;
	}

	@Override
	public void setSession(Map<String, Object> session) {
		this.session = session;
	}
}
