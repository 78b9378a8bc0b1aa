/*
 * Holds the cluster settings as strings in availability.properties, applies defaults on read, and
 * loads them in the constructor. getStartedClusterNodes works independently of these fields. It
 * builds a new Config_Database, which loads the settings saved in database.properties, opens a
 * connection with them and lists the rows of the cluster node table whose state is started.
 */
package ch.dunes.vso.configuration.web.commons.availability;

import ch.dunes.vso.configuration.web.commons.ConfigElement;
import ch.dunes.vso.configuration.web.commons.database.Config_Database;

import com.vmware.o11n.model.server.ServerNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cluster settings of the Orchestrator server, kept in conf/availability.properties.
 */
public class Config_Availability extends ConfigElement {

	private static final long serialVersionUID = 1L;

	private static Logger log = LoggerFactory.getLogger(Config_Availability.class);

	private String serverMode;
	private String heartbeatInterval;
	private String failoverHeartbeats;
	private String activeNodes;

	public Config_Availability() {
		loadState();
	}

	@Override
	protected String getFileName() {
		return "availability.properties";
	}

	@Override
	protected void readProperties(Properties props) {
		// Defaults for missing keys are standalone mode, heartbeat interval 5000, 12 failover
		// heartbeats and 1 active node. The values stay strings and are not checked here.
		serverMode = props.getProperty("cluster.server.mode", "standalone");
		heartbeatInterval = props.getProperty("cluster.heartbeat.interval", "5000");
		failoverHeartbeats = props.getProperty("cluster.failover.heartbeats", "12");
		activeNodes = props.getProperty("cluster.active.nodes", "1");
	}

	@Override
	protected void writeProperties(Properties props) {
		props.setProperty("cluster.server.mode", serverMode);
		props.setProperty("cluster.heartbeat.interval", heartbeatInterval);
		props.setProperty("cluster.failover.heartbeats", failoverHeartbeats);
		props.setProperty("cluster.active.nodes", activeNodes);
	}

	/**
	 * @return the started nodes of the cluster node table of the saved database (none when it cannot be read)
	 */
	public List<ServerNode> getStartedClusterNodes() {
		List<ServerNode> nodes = new ArrayList<ServerNode>();
		// The fresh Config_Database reads the saved file, so a database chosen but not yet saved
		// elsewhere is not used. Try-with-resources closes the result set, the statement and the
		// connection in reverse order.
		try (Connection c = new Config_Database().getCurrentDB().getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT node_id, address, heartbeat FROM vmo_clusternode WHERE state = 'started' ORDER BY node_id")) {
			while (rs.next()) {
				// Reads the columns by position in SELECT order: node id, address, then last
				// heartbeat as a timestamp. ORDER BY node_id keeps the list sorted by id.
				nodes.add(new ServerNode(rs.getString(1), rs.getString(2), rs.getTimestamp(3)));
			}
		} catch (SQLException e) {
			// Only SQLException is caught. Nodes read before a failure stay in the returned list,
			// which is empty when the connection or the query fails.
			log.warn("Cannot read the cluster nodes: " + e.getMessage());
		}
		return nodes;
	}

	public String getServerMode() {
		return serverMode;
	}

	public void setServerMode(String serverMode) {
		this.serverMode = serverMode;
	}

	public String getHeartbeatInterval() {
		return heartbeatInterval;
	}

	public void setHeartbeatInterval(String heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}

	public String getFailoverHeartbeats() {
		return failoverHeartbeats;
	}

	public void setFailoverHeartbeats(String failoverHeartbeats) {
		this.failoverHeartbeats = failoverHeartbeats;
	}

	public String getActiveNodes() {
		return activeNodes;
	}

	public void setActiveNodes(String activeNodes) {
		this.activeNodes = activeNodes;
	}
}
