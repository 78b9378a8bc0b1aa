package com.vmware.o11n.model.server;

import java.io.Serializable;
import java.util.Date;

/**
 * One Orchestrator server node of a cluster: a row of the cluster node table.
 */
public class ServerNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String address;
	private final Date heartbeat;

	public ServerNode(String name, String address, Date heartbeat) {
		this.name = name;
		this.address = address;
		this.heartbeat = heartbeat;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	/** @return the time of the node's last heartbeat */
	public Date getHeartbeat() {
		return heartbeat;
	}
}
