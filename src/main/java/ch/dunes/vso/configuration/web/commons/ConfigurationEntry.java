package ch.dunes.vso.configuration.web.commons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry (one tab) of the configuration: its element, the action that shows it and the entries it depends on.
 */
public class ConfigurationEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String action;
	private final List<ConfigurationEntry> dependencies = new ArrayList<ConfigurationEntry>();
	private String elementClassName;
	private ConfigElement configElement;

	public ConfigurationEntry(String name, String action, String elementClassName) {
		this.name = name;
		this.action = action;
		this.elementClassName = elementClassName;
	}

	public String getName() {
		return name;
	}

	/** @return the name of the action that shows the entry's tab */
	public String getAction() {
		return action;
	}

	/** @return the selected tab name of the entry's actions */
	public String getTabName() {
		return action;
	}

	public List<ConfigurationEntry> getDependencies() {
		return dependencies;
	}

	public void addDependency(ConfigurationEntry entry) {
		dependencies.add(entry);
	}

	public String getElementClassName() {
		return elementClassName;
	}

	public void setElementClassName(String elementClassName) {
		this.elementClassName = elementClassName;
	}

	/**
	 * @return the element, created (and so loaded from its file) from the element class name when there is none yet
	 */
	public synchronized ConfigElement getConfigElement() {
		if (configElement == null || !configElement.getClass().getName().equals(elementClassName)) {
			try {
				configElement = (ConfigElement) Class.forName(elementClassName).newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + elementClassName, e);
			}
		}
		return configElement;
	}

	public synchronized void setConfigElement(ConfigElement configElement) {
		this.configElement = configElement;
		this.elementClassName = configElement.getClass().getName();
	}

	/**
	 * Runs the element's validation.
	 */
	public List<ValidationElement> doValidation() {
		return getConfigElement().validateConfiguration(this);
	}

	/**
	 * @return -2 when a validation element is an error, -1 when one is a warning, 1 otherwise
	 */
	public int getFinalState() {
		int state = ValidationElement.OK;
		for (ValidationElement element : doValidation()) {
			if (element.getState() == ValidationElement.ERROR) {
				return ValidationElement.ERROR;
			}
			if (element.getState() == ValidationElement.WARNING) {
				state = ValidationElement.WARNING;
			}
		}
		return state;
	}
}
