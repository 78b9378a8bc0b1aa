/*
 * Serves the availability (cluster) settings page. prepare loads the "availability" entry into a
 * Config_Availability model, builds the server-mode choices and, when the entry has no dependency
 * errors, fetches the started cluster nodes. input and execute share two guards: they route to a
 * not-applicable page when the embedded database is selected, and to a dependencies page when
 * dependency errors exist. execute then checks the three numeric fields, resetting bad ones to
 * defaults with warnings, and saves the model whether or not a reset happened.
 */
package ch.dunes.vso.configuration.web.actions.availability;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.availability.Config_Availability;

import com.opensymphony.xwork2.ModelDriven;
import com.vmware.o11n.model.server.ServerNode;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvailabilityAction extends BaseAction implements ModelDriven<Config_Availability>{

	private static Logger log = LoggerFactory.getLogger(AvailabilityAction.class);
	private static final String AVAIL_CLUSTER_FAILOVER_HEARTBEATS_ERROR = "availability.cluster.failover.heartbeats.error";
	private static final String AVAIL_CLUSTER_HEARTBEAT_INTERVAL_ERROR = "availability.cluster.heartbeat.interval.error";
	private static final String AVAIL_CLUSTER_ACTIVE_NODES_ERROR = "availability.cluster.active.nodes.error";
	private static final String AVAIL_CLUSTER_SERVER_MODE_CLUSTER = "availability.cluster.server.mode.cluster";
	private static final String AVAIL_CLUSTER_SERVER_MODE_STANDALONE = "availability.cluster.server.mode.standalone";
	private static final String AVAIL_CLUSTER_SAVE_SUCCESS = "availability.cluster.save.success";
	private static final long serialVersionUID = 1L;
	
	/**
	 * Model bound to the form through getModel. It is set in prepare, so every other method relies
	 * on prepare having run first.
	 */
	private Config_Availability ca = null;
	/**
	 * Server-mode choices for the form, keyed by Integer; each ListObject pairs a fixed key string
	 * with its label from getText.
	 */
	private HashMap<Integer, ListObject> clusterMap;
	/**
	 * Stays null when dependency errors exist, because prepare then skips the node lookup.
	 */
	private List<ServerNode> clusterNodes;
	// Input dependencies.
	private List<ConfigurationEntry> dependencyErrors;
	
    /**
     * Plain key/label pair used as the value type of clusterMap.
     */
    public class ListObject {

        public ListObject(String key, String label) {
            this.key = key;
            this.label = label;
        }
        
        private String key;
        private String label;
        
        public String getKey() {
            return key;
        }
        public void setKey(String key) {
            this.key = key;
        }
        public String getLabel() {
            return label;
        }
        public void setLabel(String label) {
            this.label = label;
        }

    }
	
	@Override
	public void prepare() throws Exception {
		super.prepare();
		VSOConfiguration vc = this.getConfig();
		
		ConfigurationEntry ce = vc.getConfigurationEntry("availability");
		// The cast assumes the "availability" entry holds a Config_Availability; any other element
		// type fails here with ClassCastException.
		ca = (Config_Availability)ce.getConfigElement();
		
		// Rebuilt on every prepare, so the labels always come from getText for the current
		// request.
		clusterMap = new HashMap<Integer, ListObject>();
		clusterMap.put(1, new ListObject("standalone", getText(AVAIL_CLUSTER_SERVER_MODE_STANDALONE)));
		clusterMap.put(3, new ListObject("cluster", getText(AVAIL_CLUSTER_SERVER_MODE_CLUSTER)));

		// The model's loadFromStream is called here, ahead of the dependency check and the
		// started-node lookup on ca.
		ca.loadFromStream(null);
		
		// Get all dependencies with error...
		dependencyErrors = checkDependencies(ce);
		
		// If no error for dependencies, get cluster nodes
		if (dependencyErrors == null || dependencyErrors.size() == 0) {
			// Nodes are fetched only when the dependency check is clean; a null list and an empty
			// list both count as clean.
			setClusterNodes(ca.getStartedClusterNodes());
		}
		
		setHasTabs(false);
	}
	
	@Override
	public String input() throws Exception {
		// This check comes before the dependency check, so with the embedded database selected the
		// not-applicable page wins even if dependencies also fail.
		if (isEmbeddedDatabaseSelected()) {
			setTemplatePath("/WEB-INF/pages", "not_applicable_embedded_db.jsp");				
			return "disabled";
		}
		// Branch into the dependencies page, if some errors occured
		if (dependencyErrors != null && dependencyErrors.size() > 0) {
			setTemplatePath("/WEB-INF/pages", "depends.jsp");
			return "depends";
		}
		return super.input();
	}
	
	@Override
	public String execute() throws Exception {
		log.debug("Executing ClusterConfigAction...");
		// Rejects GET before anything is read or saved; the same two guards as input follow, so a
		// POST cannot skip them.
		assertMethodIsNotGet();
		
		if (isEmbeddedDatabaseSelected()) {
			setTemplatePath("/WEB-INF/pages", "not_applicable_embedded_db.jsp");				
			return "disabled";
		}
		// Branch into the dependencies page, if some errors occured
		if (dependencyErrors != null && dependencyErrors.size() > 0) {
			setTemplatePath("/WEB-INF/pages", "depends.jsp");
			return "depends";
		}


		// Check and adjust the configuration if needed.
		if (areConfigurationsValid()) {
			addMessage(Message.NOTICE, getText(AVAIL_CLUSTER_SAVE_SUCCESS));
		}

		// A failed save returns "error"; any warnings added above are still shown.
		if (! ca.saveState()) {
			return "error";
		}

		return "success";
	}
	
	/**
	 * @return the dependencyErrors
	 */
	public List<ConfigurationEntry> getDependencyErrors() {
		return dependencyErrors;
	}
	
	/**
	 * @return The Cluster Configuration State to bind against the JSP.
	 */
	public Config_Availability getModel() {
		return ca;
	}

	public HashMap<Integer, ListObject> getClusterMap() {
		return clusterMap;
	}

	public void setClusterMap(HashMap<Integer, ListObject> clusterMap) {
		this.clusterMap = clusterMap;
	}
	
	/**
	 * Check whether configuration are valid or not. Resets each invalid value
	 * to its default and adds a warning message.
	 * 
	 * @return true if all values were valid
	 */
	private boolean areConfigurationsValid() {
		// The three fields are checked independently, so every problem is reported in one pass
		// instead of stopping at the first.
		boolean isValid = true;
		
		// Get user entries values
		// Heart beat interval
		String heartBeatStr = ca.getHeartbeatInterval();
		// The -1 stays in place when parsing fails, so a non-numeric or null entry falls below the
		// threshold like a too-small value. For example, "800" parses to 800, which is below 1000:
		// the warning cites 1000 and the field becomes 5000, not 1000.
		int heartbeatInterval = -1;// threshold
		try {
			heartbeatInterval = Integer.parseInt(heartBeatStr);
		}
		catch (NumberFormatException ex) {
			log.error("Invalid heart beat interval: {}", heartBeatStr);
		}
		if (heartbeatInterval < 1000) {
			addMessage(Message.WARNING, getText(AVAIL_CLUSTER_HEARTBEAT_INTERVAL_ERROR) + " " + 1000);
			ca.setHeartbeatInterval(String.valueOf(5000));
			isValid = false;
		}
		
		// Failover heartbeats
		String failoverHeartbeatsStr = ca.getFailoverHeartbeats();
		int failoverHeartbeats = -1;// threshold
		try {
			failoverHeartbeats = Integer.parseInt(failoverHeartbeatsStr);
		}
		catch (NumberFormatException ex) {
			log.error("Invalid number of failover heartbeats: {}", failoverHeartbeatsStr);
		}
		// The minimum is 1, but a rejected value is replaced by 12, so "0" and "abc" both end up
		// as 12.
		if (failoverHeartbeats < 1) {
			addMessage(Message.WARNING, getText(AVAIL_CLUSTER_FAILOVER_HEARTBEATS_ERROR) + " " + 1);
			ca.setFailoverHeartbeats(String.valueOf(12));
			isValid = false;
		}
		
		// Active nodes
		String activeNodesStr = ca.getActiveNodes();
		int activeNodes = -1;// threshold
		try {
			activeNodes = Integer.parseInt(activeNodesStr);
		}
		catch (NumberFormatException ex) {
			log.error("Invalid number of actice nodes: {}", activeNodesStr);
		}
		// Here the minimum and the reset value are the same: anything below 1 becomes 1.
		if (activeNodes < 1) {
			addMessage(Message.WARNING, getText(AVAIL_CLUSTER_ACTIVE_NODES_ERROR) + " " + 1);
			ca.setActiveNodes(String.valueOf(1));
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Sets the clusterNodes list to the given parameter.
	 * @param clusterNodes
	 */
	public void setClusterNodes(List<ServerNode> clusterNodes) {
		this.clusterNodes = clusterNodes;
	}
	
	/**
	 * Get the current list of cluster nodes.
	 * @return A List of cluster nodes.
	 */
	public List<ServerNode> getClusterNodes() {
		return this.clusterNodes;
	}

}
