/*
 * Registers this node in ZooKeeper and reacts to watched changes by starting or stopping the Avro
 * servers and by reporting master changes. The constructor makes sure the base paths exist, reads
 * the master node and notifies the MasterObserver; publish then creates an ephemeral entry for
 * this node under the node list. A single ServerWatcher receives all node events: a data change on
 * this node's entry is parsed as a semicolon-separated role list, and gaining or losing RESPONSER
 * starts or stops both Avro servers together with this host's ephemeral server entry. ZooKeeper
 * watches fire once, so each handler re-registers by passing the watcher again.
 */
package udms.core.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

import udms.core.process.manager.api.MasterObserver;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;
import udms.core.utils.zookeeper.ZooKeeperOperation;

/**
 * publish the server connection to the zookeeper
 * 
 */
public class ServerPublish {
	private ZooKeeperItf zk;
	private String hostAddress;

	/**
	 * Passed to every getData and exists call below, so each re-read also re-arms the one-shot
	 * watch.
	 */
	private ServerWatcher watcher = new ServerWatcher();
	private ConnectWatcher cwatcher = new ConnectWatcher();

	private String udmsPath = "/udms";
	private String nodeListPath = udmsPath + "/subscription/NodeList";
	private String serverNodesPath = udmsPath + "/udmsServerNodes";
	private String masterNodePath = udmsPath + "/role/Master";

	/**
	 * Set by publish; the watcher builds this node's entry path from it.
	 */
	private String nodeInfo;// 本节点的信息
	private String masterInfo;// master 的信息

	/**
	 * Roles from the last handled change; compared with the new list to detect RESPONSER being
	 * gained or lost.
	 */
	private List<NodeRoleCgy> role = new ArrayList<NodeRoleCgy>();

	private MasterObserver mo;

	private Logger log = Logger.getLogger(ServerPublish.class);

	public ServerPublish(ZooKeeperItf zk, MasterObserver mo) {
		this.zk = zk;
		this.mo = mo;
		try {
			hostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e1) {
			log.error(e1.getMessage());
		}
		try {
			// Failures here are only logged, and construction goes on to read the master.
			init();
		} catch (InterruptedException e) {
			log.error(e.getMessage());
		} catch (KeeperException e) {
			log.error(e.getMessage());
		}
		handleMasterChanged();
	}

	private void init() throws InterruptedException, KeeperException {
		zk.addDefaultWatcher(cwatcher);
		ZkUtil.createPath(zk, serverNodesPath);
		ZkUtil.createPath(zk, nodeListPath);
		ZkUtil.createPath(zk, "/udms/AuditConf");
		ZkUtil.createPath(zk, masterNodePath);
	}

	public String getMasterInfo() {
		return masterInfo;
	}

	private synchronized void handleMasterChanged() {
		byte[] data = null;
		try {
			// Passing the watcher re-arms the watch on the master node for its next data change.
			data = zk.getData(masterNodePath, watcher, new Stat());
		} catch (KeeperException e) {
			log.error(e.getMessage());
		} catch (InterruptedException e) {
			log.error(e.getMessage());
		}
		if (data != null) {
			masterInfo = new String(data);
			// When another node is master, watching its node-list entry lets that entry's deletion
			// trigger handleMasterDeleted.
			if (!masterInfo.equals(nodeInfo)) {
				try {
					zk.exists(new StringBuilder(nodeListPath).append("/")
							.append(masterInfo).toString(), watcher);
				} catch (KeeperException e) {
					log.error(e.getMessage());
				} catch (InterruptedException e) {
					log.error(e.getMessage());
				}
			}
			// The observer is called on every successful read, even when the master is this node
			// or has not changed.
			notifyObserver(masterInfo);
		}
	}

	private void notifyObserver(String info) {
		mo.masterChanged(info);
	}

	/**
	 * The entry is ephemeral, so it vanishes when the session ends; an existing entry is only
	 * logged. The create runs inside zk.retryOperation, and the exists call afterwards arms the
	 * watch for role data written to the entry.
	 */
	public void publish(final String node) {
		nodeInfo = node;
		try {
			zk.retryOperation(new ZooKeeperOperation<Object>() {
				@Override
				public Object execute() throws KeeperException,
						InterruptedException {
					try {
						zk.create(new StringBuilder(nodeListPath).append("/")
								.append(node).toString(), null,
								ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
					} catch (KeeperException.NodeExistsException e) {
						log.info("node already present in zookeeper");
					}
					return null;
				}
			});
			zk.exists(new StringBuilder(nodeListPath).append("/").append(node)
					.toString(), watcher);
		} catch (InterruptedException e) {
			log.error("error publishing the node in zookeeper!");
			log.error(e.getMessage());
		} catch (KeeperException e) {
			log.error("error publishing the node in zookeeper!");
			log.error(e.getMessage());
		}
	}

	private void startServer() {
		/* 启动avro客户端服务器 */
		ServerBeansContainer.waitForInitial();
		AvroConnectionServer.instance.start();
		AvroUDBCServer.instance.start();
		try {
			try {
				// Advertises this host as serving clients through an ephemeral entry named by its
				// IP address; the exists call then watches for that entry's deletion.
				zk.create(
						new StringBuilder(serverNodesPath).append("/")
								.append(hostAddress).toString(), null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			} catch (KeeperException.NodeExistsException e) {
				log.info("server node already present in zookeeper");
			}
			zk.exists(
					new StringBuilder(serverNodesPath).append("/")
							.append(hostAddress).toString(), watcher);
		} catch (InterruptedException e) {
			log.error(e.getMessage());
		} catch (KeeperException e) {
			log.error(e.getMessage());
		}
	}

	private void stopServer() {
		try {
			// Version -1 deletes the entry whatever its current version.
			zk.delete(
					new StringBuilder(serverNodesPath).append("/")
							.append(hostAddress).toString(), -1);
		} catch (InterruptedException e) {
			log.error(e.getMessage());
		} catch (KeeperException e) {
			log.error(e.getMessage());
		}
		AvroConnectionServer.instance.stop();
		AvroUDBCServer.instance.stop();
	}

	/**
	 * Example: with role empty and data RESPONSER, both servers start; a later empty value yields
	 * an empty list and stops them. Each token must match a NodeRoleCgy constant name exactly, or
	 * valueOf throws IllegalArgumentException and role is left unchanged.
	 */
	private synchronized void handleRoleChange(String path) {
		byte[] a = null;
		try {
			a = zk.getData(path, watcher, new Stat());
		} catch (KeeperException e) {
			log.error(e.getMessage());
		} catch (InterruptedException e) {
			log.error(e.getMessage());
		}
		// A failed read leaves roles as they were, and no new watch was set by it.
		if (a == null) return;
		List<NodeRoleCgy> nc = new ArrayList<NodeRoleCgy>();
		// Empty data means no roles, instead of a single empty token that valueOf would reject.
		if (!new String(a).equals("")) {
			String[] d = new String(a).split(";");
			for (String s : d) {
				nc.add(NodeRoleCgy.valueOf(s));
			}
		}
		log.info("Node Role Changed!");
		if (nc.contains(NodeRoleCgy.RESPONSER)
				&& !role.contains(NodeRoleCgy.RESPONSER)) {
			startServer();
		}
		if (role.contains(NodeRoleCgy.RESPONSER)
				&& !nc.contains(NodeRoleCgy.RESPONSER)) {
			stopServer();
		}
		// Replaced only after the start/stop decision, which must compare against the previous
		// list.
		role = nc;
	}

	private synchronized void handleNodeDeleted() {
		log.info("delete node from ServerList");
	}

	private synchronized void handleMasterDeleted() {
		mo.masterDown();
	}

	/**
	 * Clears roles and republishes the node entry so roles can be assigned again; stopping the
	 * servers first lets a later RESPONSER assignment start them afresh.
	 */
	private void recovery() {
		if (role.contains(NodeRoleCgy.RESPONSER)) {
			AvroConnectionServer.instance.stop();
			AvroUDBCServer.instance.stop();
		}
		role.clear();
		publish(nodeInfo);
	}

	private class ServerWatcher implements Watcher {

		@Override
		public void process(WatchedEvent event) {
			log.debug("process in ServerPublish!");
			// Only NodeDataChanged and NodeDeleted are handled; connection-state events have type
			// None and fall through.
			if (event.getType() != Event.EventType.None
					&& event.getType() == Event.EventType.NodeDataChanged) {
				if (event.getPath().equals(
						new StringBuilder(nodeListPath).append("/")
								.append(nodeInfo).toString())) {
					handleRoleChange(event.getPath());
				} else if (event.getPath().equals(masterNodePath)) {
					handleMasterChanged();
				}
			} else if (event.getType() != Event.EventType.None
					&& event.getType() == Event.EventType.NodeDeleted) {
				// Deletion of this host's server entry is only logged; the entry is not recreated.
				if (event.getPath().equals(
						new StringBuilder(serverNodesPath).append("/")
								.append(hostAddress).toString())) {
					handleNodeDeleted();
				} else if (event.getPath().equals(
						new StringBuilder(nodeListPath).append("/")
								.append(masterInfo).toString())) {
					// masterInfo holds the value from the last master read, so this matches the
					// current master's node-list entry.
					handleMasterDeleted();
				}
			}
		}

	}

	/**
	 * Registered as the default watcher for session events; on expiry it only logs.
	 */
	private class ConnectWatcher implements Watcher {

		@Override
		public void process(WatchedEvent event) {
			if (event.getType() == Event.EventType.None
					&& event.getState() == Event.KeeperState.Expired) {
				log.info(new StringBuilder("ZooKeeper Expired at : ").append(
						new Date()).toString());
				log.info("Waiting to RePublish node");
			}
		}
	}
}
