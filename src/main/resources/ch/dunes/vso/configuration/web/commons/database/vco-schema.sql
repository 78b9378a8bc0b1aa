-- The Orchestrator tables the configurator reads: the schema version (1) and the cluster nodes.
CREATE TABLE vmo_version (version INTEGER NOT NULL);
INSERT INTO vmo_version (version) VALUES (1);
CREATE TABLE vmo_clusternode (
  node_id VARCHAR(64) NOT NULL PRIMARY KEY,
  address VARCHAR(255),
  state VARCHAR(16) NOT NULL,
  heartbeat TIMESTAMP
);
