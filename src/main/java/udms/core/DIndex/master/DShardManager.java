/*
 * Keeps the shard-to-node layout of one index subscription in step with the listener ids
 * registered as children of the subscription's ZooKeeper path. start loads the stored layout,
 * waits for the listener count to settle, locks each known shard for its listener, and reassigns
 * shards whose node has no live listener. After that, child-change events run the same
 * listeneridsChanged path. The three maps are shared state: changes to them run under changeLock,
 * and getShardName blocks on lock while initialization or a change is under way. Shard ownership
 * is an ephemeral lock node holding the listener id, and each assignment is mirrored by a node
 * under the live-nodes path.
 */
package udms.core.DIndex.master;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

import udms.core.DIndex.DIndexZkPath;
import udms.core.DIndex.model.ShardDecider;
import udms.core.process.taskpool.exception.TaskPoolException;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class DShardManager {
	/**
	 * The path of this manager's subscription, set by the constructor.
	 */
	private String WATCH_PATH;

	/**
	 * Full subscription id; the index name is this id with the "subscription_" prefix removed.
	 */
	private String _subscriptionId;

	private String _indexName;

	/**
	 * Listener ids already handled; a new child is one missing here, and a removed child is one
	 * here but not in the latest list.
	 */
	private Set<String> _localListenerids = new HashSet<String>();

	/**
	 * Shard name to node, the part of a listener id before the first ':'; for example "h1:7001"
	 * gives node "h1".
	 */
	private Map<String, String> _shard2node = new HashMap<String, String>();

	/**
	 * Reverse of _shard2node, per node; a node's set may be empty or missing.
	 */
	private Map<String, Set<String>> _node2shards = new HashMap<String, Set<String>>();

	/**
	 * Node to the full listener id now serving it; a shard whose node has no entry here is treated
	 * as unserved.
	 */
	private Map<String, String> _node2add = new HashMap<String, String>();

	private ZooKeeperItf _zk;

	private ZkClient _client;

	private SubscriptionListener _listener = new SubscriptionListener();

	private DIndexMaster _indexMaster;

	private ShardDecider _shardDecider;

	private volatile boolean stop = false;

	/**
	 * True while listeneridsChanged is running; getShardName waits until it is false.
	 */
	private volatile boolean changing = false;

	/**
	 * True during start; events are ignored and reAssginShards is deferred while it is set.
	 */
	private volatile boolean isInitializing = false;

	/**
	 * Monitor that getShardName waits on; notified whenever isInitializing or changing is cleared.
	 */
	private Object lock = new Object();

	/**
	 * Serializes listener changes with shard lookups and on-demand assignment in getShardName.
	 */
	private Object changeLock = new Object();

	/**
	 * Milliseconds the listener count must stay unchanged before start goes on.
	 */
	private long safeWaitingTime = 2000;

	private static final Logger logger = Logger.getLogger(DShardManager.class);

	public DShardManager(String subscriptionId, ZooKeeperItf zk,
			ShardDecider decider, DIndexMaster indexMaster, ZkClient client) {
		_subscriptionId = subscriptionId;
		// substring throws if the id is shorter than the prefix, so ids must start with
		// "subscription_"; "subscription_orders" gives "orders".
		_indexName = subscriptionId
				.substring("subscription_".length());
		_zk = zk;
		_indexMaster = indexMaster;
		_client = client;
		_shardDecider = decider;
		WATCH_PATH = new StringBuilder("/udms/dindex/subscription/").append(
				subscriptionId).toString();
	}

	public void start() throws KeeperException, InterruptedException,
			TaskPoolException {
		isInitializing = true;
		// Subscribes before reading state so no event is missed; events received during start are
		// dropped and covered by the second read below.
		registerListener();
		initShard2Node();

		// Waits for the listener set to settle so shards are not locked to listeners that are
		// still joining.
		runInSafeMode();

		List<String> childs = _zk.getChildren(WATCH_PATH, false);
		listeneridsChanged(childs);
		// Runs here rather than inside handleRemovedListener, which skips it while isInitializing
		// is set.
		reAssginShards();
		isInitializing = false;
		synchronized (lock) {
			// Wakes getShardName callers that blocked during initialization.
			lock.notifyAll();
		}
		// Picks up listener changes that arrived while child events were ignored.
		listeneridsChanged(_zk.getChildren(WATCH_PATH, false));
		_indexMaster.combine(_shard2node, _subscriptionId);
	}

	public void stop() {
		// Makes SubscriptionListener ignore any event still delivered after unsubscribing.
		stop = true;
		_client.unsubscribeChildChanges(WATCH_PATH, _listener);
		for (String node : _node2shards.keySet()) {
			System.out.println("deleting node2shards:");
			System.out.println("node : " + node);
			System.out.println("shards :" + _node2shards.get(node));
			// Removes only the live assignment nodes; the ephemeral lock nodes are left in place.
			for (String shard : _node2shards.get(node))
				unAssignNode2Shard(node, shard);
		}
	}

	public Map<String, String> getShard2Node() {
		// Returns the internal map itself, so callers see later reassignments.
		return _shard2node;
	}

	public String getShardName(byte[] data) {

		synchronized (lock) {
			// Waits while initialization or a listener change is running, so it does not read
			// half-updated maps.
			while (isInitializing || changing) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		synchronized (changeLock) {
			String shardName = _shardDecider.decide(data);
			// A null node means the shard has never been mapped; a null listener id means its node
			// has no live listener.
			String node = _shard2node.get(shardName);
			String listenerId = _node2add.get(node);
			if (node != null && listenerId != null) {
				logger.info("current shards : " + _shard2node.keySet());
				// Result is shard and listener id joined by '#', e.g. shard "s3" on "h1:7001"
				// gives "s3#h1:7001".
				return new StringBuilder(String.valueOf(shardName)).append(
						'#').append(listenerId)
						.toString();
			} else {
				// Lets the master choose a listener given the known node-to-listener map; the maps
				// are then updated here under changeLock.
				String newListenerId = _indexMaster.addShard(_subscriptionId,
						shardName, _node2add);
				// Returns this marker instead of a shard reference when no listener was available.
				if (newListenerId == null)
					return "unkownHost";
				node = newListenerId.split(":")[0];

				_shard2node.put(shardName, node);
				_node2add.put(node, newListenerId);
				Set<String> shardList = _node2shards.get(node);
				if (shardList == null)
					shardList = new HashSet<String>();

				shardList.add(shardName);
				_node2shards.put(node, shardList);

				logger.info("assgin shard : " + shardName + " to node : "
						+ newListenerId);
				logger.info("current shards after new assgin : "
						+ _shard2node.keySet());
				return new StringBuilder(String.valueOf(shardName)).append(
						'#').append(newListenerId)
						.toString();
			}
		}
	}

	// waits until the number of listeners has stayed unchanged for safeWaitingTime
	private void runInSafeMode() throws InterruptedException, KeeperException {
		long preTime = System.currentTimeMillis();

		int size = _zk.getChildren(WATCH_PATH, false).size();

		// Polls every safeWaitingTime/4 (500 ms) and restarts the window on any count change; a
		// change at 1500 ms pushes the exit to at least 3500 ms.
		while (preTime + safeWaitingTime > System.currentTimeMillis()) {
			synchronized (this) {
				this.wait(safeWaitingTime / 4);
			}
			int newsize = _zk.getChildren(WATCH_PATH, false).size();
			if (size != newsize) {
				preTime = System.currentTimeMillis();
				size = newsize;
			}
		}
	}

	private void reAssginShards() {
		logger.info("current shards : " + _shard2node.keySet());
		for (String shard : _shard2node.keySet()) {
			String node = _shard2node.get(shard);
			// Covers shards left behind by handleRemovedListener, which drops the node from
			// _node2add but keeps its _shard2node entries.
			if (node == null || _node2add.get(node) == null) {
				String newlistenerid = _indexMaster.addShard(_subscriptionId,
						shard, _node2add);
				logger.info("the shard : "
						+ shard
						+ " has no node to hold, must choose one,"
						+ newlistenerid
						+ (" has been chosen."));

				// A null result leaves the shard's old mapping, so a later call will try again.
				if (newlistenerid != null) {
					String newnode = newlistenerid.split(":")[0];
					_shard2node.put(shard, newnode);
					_node2add.put(newnode, newlistenerid);
					Set<String> nodeshards = _node2shards.get(newnode);
					if (nodeshards == null) {
						nodeshards = new HashSet<String>();
					}
					nodeshards.add(shard);
					_node2shards.put(newnode, nodeshards);
				} else
					logger.warn("there is no available listenerid....");
			}
		}
	}

	private void registerListener() {

		_client.subscribeChildChanges(WATCH_PATH, _listener);

	}

	private void initShard2Node() throws KeeperException, InterruptedException {
		String indexName = _subscriptionId
				.substring("subscription_".length());
		String indexPath = new StringBuilder("/udms/dindex/search/node2shards/")
				.append(indexName).toString();
		// Reads the stored layout: one child per node, each holding one child per shard.
		List<String> nodes = _zk.getChildren(indexPath, false);
		for (String node : nodes) {
			String nodePath = new StringBuilder(indexPath).append('/').append(
					node).toString();
			List<String> shards = _zk.getChildren(nodePath, false);
			// Nodes with no shards get no _node2shards entry.
			if (shards == null || shards.size() <= 0)
				continue;
			for (String shard : shards) {
				_shard2node.put(shard, node);
			}

			HashSet<String> nshards = new HashSet<String>(shards);
			_node2shards.put(node, nshards);
		}
	}

	public void showStructure() {
		System.out.println("shard2node : ");
		for (String key : _shard2node.keySet()) {
			logger.info("shard : " + key + ", node : " + _shard2node.get(key));
		}
		logger.info("node2shard : ");
		for (String node : _node2shards.keySet()) {
			logger.info("node : " + node + ", shards : "
					+ _node2shards.get(node));
		}
	}

	private void handleNewListener(List<String> listenerids) {
		for (String listenerid : listenerids) {
			if (!_localListenerids.contains(listenerid)) {
				// If the node's path cannot be created the id stays out of _localListenerids, so
				// the next change event retries it.
				boolean success = addListenerid(listenerid);
				if (!success)
					continue;

				_localListenerids.add(listenerid);

				String node = listenerid.split(":")[0];
				// The node's shards were loaded by initShard2Node; each is now locked for this
				// listener.
				_node2add.put(node, listenerid);
				Set<String> shards = _node2shards.get(node);
				List<String> delshards = new ArrayList<String>();
				if (shards == null || shards.size() == 0)
					logger.debug("no shard to be assigned!");
				else {
					for (String shard : shards) {
						try {
							String realListernid = lockShard(shard, listenerid);
							// lockShard returns the current holder, which may be another listener
							// if the lock node already existed.
							String realnode = realListernid.split(":")[0];
							// If another node holds the lock, the shard is moved to that node's
							// maps and no live assignment is written for this node.
							if (!realnode.equals(node)) {
								_node2add.put(realnode, realListernid);
								_shard2node.put(shard, realnode);
								delshards.add(shard);
								Set<String> realshards = _node2shards
										.get(realnode);
								if (realshards == null) {
									realshards = new HashSet<String>();
									realshards.add(shard);
									_node2shards.put(realnode, realshards);
								} else
									realshards.add(shard);
							} else {
								assignShard2Node(node, shard);
							}
						} catch (Throwable e) {
							// A shard that fails to lock is unmapped so that it is assigned again.
							logger.error("lock or assign the shard : " + shard
									+ " of index : " + _indexName + " failed", e);
							_shard2node.remove(shard);
							delshards.add(shard);
							continue;
						}
					}
					// Removal is deferred until after the loop because changing the set while
					// iterating it would throw ConcurrentModificationException.
					shards.removeAll(delshards);
				}
			}
		}
	}

	private void handleRemovedListener(List<String> listenerids) {

		List<String> delListenerids = new ArrayList<String>();
		// Ids are collected and removed after the loop because _localListenerids cannot change
		// while being iterated.
		for (String listenerid : _localListenerids) {
			if (!listenerids.contains(listenerid)) {
				deleteListenerid(listenerid);
				String node = listenerid.split(":")[0];
				Set<String> shards = _node2shards.get(node);
				if (shards != null) {
					for (String shard : shards) {
						try {
							logger.info("to unlock the shard : " + shard + 
									" of node : " + node);
							// Releases only locks this listener still holds; unlockShard checks
							// the lock content first.
							unlockShard(shard, listenerid);
						} catch (Throwable t) {
							logger
									.error("unlock the lock node for the shard : "
											+ shard
											+ " of index : "
											+ _indexName
											+ " failed");
						}
					}
				}
				delListenerids.add(listenerid);
				_node2add.remove(node);
				// The shard-to-node entries stay, so reAssginShards sees these shards as unserved
				// and gives them new listeners.
				_node2shards.remove(node);
			}
		}
		_localListenerids.removeAll(delListenerids);

		if (!isInitializing)
			reAssginShards();
	}

	private void listeneridsChanged(List<String> listenerids) {

		synchronized (changeLock) {
			// Holding changeLock while setting this flag keeps getShardName from mapping shards
			// during the update.
			changing = true;
			handleNewListener(listenerids);
			handleRemovedListener(listenerids);
			changing = false;
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	private void assignShard2Node(String node, String shardName)
			throws InterruptedException, KeeperException {
		String nodePath = new StringBuilder("/udms/dindex/nodes/live/").append(node)
				.toString();
		// Example: node "h1", index "orders", shard "s3" gives
		// "/udms/dindex/nodes/live/h1/orders#s3".
		String node2shard = new StringBuilder(nodePath).append('/').append(
				_indexName).append('#').append(shardName).toString();

		try {
			_indexMaster.createNodeOnZk(node2shard);
		} catch (KeeperException.NoNodeException e) {
			// The node's parent path may not exist yet; it is created and the child creation
			// retried once.
			_indexMaster.createNodeOnZk(nodePath);
			_indexMaster.createNodeOnZk(node2shard);
		}
	}

	private void unAssignNode2Shard(String node, String shardName) {
		String node2shard = new StringBuilder("/udms/dindex/nodes/live/").append(
				node).append('/').append(_indexName).append('#').append(
				shardName).toString();
		try {
			// Failures are logged and not rethrown, so stop goes on to the remaining shards.
			_indexMaster.deepDelete(node2shard);
			logger.info("delete the shard : " + _indexName + '#' + shardName
					+ "  of  lived node : " + node);
		} catch (Throwable t) {
			logger.info("delete the shard : " + shardName + " of lived node : "
					+ node + " failed.", t);
		}
	}

	private void unlockShard(String shard, String listenerid)
			throws InterruptedException, KeeperException {
		String lockPath = new StringBuilder("/udms/dindex/search/shard2nodes/")
				.append(_indexName).append('/').append(shard).append("/lock")
				.toString();
		try {
			String realListenerId = new String(_zk.getData(lockPath, false,
					new Stat()));
			// Deleting only on a match keeps one listener from releasing a lock another listener
			// took over.
			if (realListenerId.equals(listenerid)) {
				// Version -1 tells ZooKeeper to delete whatever the node's current version is.
				_zk.delete(lockPath, -1);
				_indexMaster.deepDelete(getIndexNodePath(shard, listenerid));
				unAssignNode2Shard(listenerid.split(":")[0], shard);
				logger.info("unlock on shard : " + shard + " the lockid  : "
						+ realListenerId + "successfully.");
			} else {
				logger.info("current lock on shard : " + shard + " is : "
						+ realListenerId + ", not " + listenerid);
			}
		} catch (KeeperException.NoNodeException e) {
			logger.warn(" the shard : " + shard + " of index : " + _indexName
					+ " has not been locked so far.");
		}
	}

	private String lockShard(String shard, String listenerid)
			throws KeeperException, InterruptedException {
		String lockPath = new StringBuilder("/udms/dindex/search/shard2nodes/")
				.append(_indexName).append('/').append(shard).append("/lock")
				.toString();
		try {
			// Ephemeral, so ZooKeeper drops the lock when the creating session ends; the data is
			// the holder's listener id.
			_zk.create(lockPath, listenerid.getBytes(),
					ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			ZkUtil.createPath(_zk, getIndexNodePath(shard, listenerid));
			return listenerid;
		} catch (KeeperException.NodeExistsException e) {

			// Returns the existing holder so the caller can record the shard under that listener's
			// node.
			String lockid = new String(_zk.getData(lockPath, false, new Stat()));
			logger.info("the shard : " + shard + " of  index : " + _indexName
					+ " has been locked by others, lockid is : " + lockid);
			logger.info("the listenerid locked is : " + lockid);
			return lockid;
		}
	}

	/**
	 * Where the index nodes read which listener holds the shard.
	 */
	private String getIndexNodePath(String shard, String listenerid) {
		return DIndexZkPath.Shard2NodeForIndex + '/' + _indexName + '/' + shard + '/' + listenerid;
	}

	private boolean addListenerid(String listenerid) {
		String node = listenerid.split(":")[0];
		String indexPath = new StringBuilder(
				"/udms/dindex/search/node2shards/").append(_indexName).append(
				'/').append(node).toString();
		try {
			_zk.create(indexPath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
					CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e) {
			logger.info(indexPath + " has been created by others");
			return true;
		} catch (Throwable t) {
			logger.info("created the " + indexPath + " failed");
			return false;
		}
		return true;
	}

	private boolean deleteListenerid(String listenerid) {
		String node = listenerid.split(":")[0];
		String nodePath = new StringBuilder(
				"/udms/dindex/search/node2shards/").append(_indexName).append(
				'/').append(node).toString();
		// The caller ignores this result and still unlocks the shards and clears the maps.
		return _indexMaster.deepDelete(nodePath);
	}

	private class SubscriptionListener implements IZkChildListener {
		public void handleChildChange(String parentPath,
				List<String> currentChilds) throws Exception {
			// Events are dropped during initialization; start reads the children itself
			// afterwards.
			if (stop || _indexMaster.isStop() || isInitializing)
				return;

			logger.debug("listernid number changed! current listenerids is : "
					+ currentChilds + ", old is :" + _localListenerids);

			// An empty child list is ignored, so removing every listener does not release their
			// shards here.
			if (currentChilds == null || currentChilds.size() <= 0)
				return;
			listeneridsChanged(currentChilds);
			synchronized (DShardManager.this) {
				// Wakes one thread waiting on the manager's own monitor.
				DShardManager.this.notify();
			}

		}
	}
}
