package udms.core.DIndex.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.log4j.Logger;

import udms.core.DIndex.master.DSearchNodeManager;
import udms.core.DIndex.node.DSearchNode;
import udms.core.DIndex.operation.OperationId;
import udms.core.DIndex.operation.mater.MasterOperation;
import udms.core.DIndex.operation.node.NodeOperation;
import udms.core.DIndex.operation.node.OperationResult;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.DIndex.util.CollectionUtil;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.util.DIndexConfiguration.DIndexPath;

/**
 * How the DIndex components meet in ZooKeeper: index metadata, the master and node operation
 * queues, live nodes, the shards each node serves, and the listeners of each component. Data is
 * stored through the ZkClient serializer, so what is stored is Serializable.
 *
 * Shards of the search side are kept below their index, the layout the shard-assignment master
 * (DIndexMaster) writes too: shard "orders#January_0" served by 127.0.0.1:20000 is
 * search/shard2nodes/orders/orders#January_0/127.0.0.1:20000.
 */
public class InteractionProtocol {

	private static final Logger logger = Logger.getLogger(InteractionProtocol.class);

	private static final String CHILD = "child:";
	private static final String DATA = "data:";

	private final ZkClient _zkClient;
	private final DIndexConfiguration _conf;
	private final Map<ConnectedComponent, Map<String, Object>> _listeners = new HashMap<ConnectedComponent, Map<String, Object>>();

	public InteractionProtocol(ZkClient zkClient, DIndexConfiguration conf) {
		_zkClient = zkClient;
		_conf = conf;
	}

	public ZkClient getZkClient() {
		return _zkClient;
	}

	private String getPath(DIndexPath path, String name) {
		if (name == null) {
			return _conf.getZkPath(path);
		}
		if (path == DIndexPath.SHARD_TO_NODES_FOR_SEARCH) {
			return _conf.getZkPath(path, name.split("#")[0], name);
		}
		return _conf.getZkPath(path, name);
	}

	private List<String> getChildren(String path) {
		try {
			return _zkClient.getChildren(path);
		} catch (ZkNoNodeException e) {
			return new ArrayList<String>();
		}
	}

	/*
	 * index metadata
	 */

	public DIndexMetaData getIndexMD(String indexName) {
		return (DIndexMetaData) _zkClient.readData(getPath(DIndexPath.INDICES_METADATA, indexName), true);
	}

	public void publishIndex(DIndexMetaData indexMD) {
		_zkClient.createPersistent(getPath(DIndexPath.INDICES_METADATA, null), true);
		_zkClient.createPersistent(getPath(DIndexPath.INDICES_METADATA, indexMD.getName()), indexMD);
	}

	public void updateIndexMD(DIndexMetaData indexMD) {
		_zkClient.writeData(getPath(DIndexPath.INDICES_METADATA, indexMD.getName()), indexMD);
	}

	public void unpublishIndex(String indexName) {
		_zkClient.delete(getPath(DIndexPath.INDICES_METADATA, indexName));
	}

	/*
	 * operation queues: the master's, and one per node below the node's queue path, holding
	 * "operations" and the nodes' "results" under the same names
	 */

	public void addMasterOperation(MasterOperation operation) {
		String queue = getPath(DIndexPath.MASTER_QUEUE, null);
		_zkClient.createPersistent(queue, true);
		_zkClient.createPersistentSequential(queue + "/operation-", operation);
	}

	/**
	 * Blocks until the master queue has an operation, and takes the oldest.
	 */
	public MasterOperation takeMasterOperation() throws InterruptedException {
		String path = awaitFirstChild(getPath(DIndexPath.MASTER_QUEUE, null));
		MasterOperation operation = (MasterOperation) _zkClient.readData(path);
		_zkClient.delete(path);
		return operation;
	}

	public OperationId addNodeOperation(String nodeName, NodeOperation operation) {
		String queue = _conf.getZKNodeQueuePath(nodeName) + "/operations";
		_zkClient.createPersistent(queue, true);
		String path = _zkClient.createPersistentSequential(queue + "/operation-", operation);
		return new OperationId(nodeName, DIndexConfiguration.getZKName(path));
	}

	/**
	 * Blocks until the node's queue has an operation, and returns the path of the oldest.
	 */
	public String awaitNodeOperation(String nodeName) throws InterruptedException {
		return awaitFirstChild(_conf.getZKNodeQueuePath(nodeName) + "/operations");
	}

	public NodeOperation getNodeOperation(String operationPath) {
		return (NodeOperation) _zkClient.readData(operationPath);
	}

	/**
	 * Stores the node's result of the operation and removes the operation from the queue.
	 */
	public void setNodeOperationResult(String operationPath, OperationResult result) {
		String results = DIndexConfiguration.getZkParent(DIndexConfiguration.getZkParent(operationPath)) + "/results";
		_zkClient.createPersistent(results, true);
		_zkClient.createPersistent(results + "/" + DIndexConfiguration.getZKName(operationPath), result);
		_zkClient.delete(operationPath);
	}

	/**
	 * Takes the result of the node operation, or returns null if the node has not answered yet.
	 */
	public OperationResult takeNodeOperationResult(OperationId operationId) {
		String path = _conf.getZKNodeQueuePath(operationId.getNodeName()) + "/results/" + operationId.getElementName();
		OperationResult result = (OperationResult) _zkClient.readData(path, true);
		if (result != null) {
			_zkClient.delete(path);
		}
		return result;
	}

	private String awaitFirstChild(String folder) throws InterruptedException {
		_zkClient.createPersistent(folder, true);
		while (true) {
			List<String> names = _zkClient.getChildren(folder);
			if (!names.isEmpty()) {
				Collections.sort(names);
				return folder + "/" + names.get(0);
			}
			Thread.sleep(100);
		}
	}

	/*
	 * master, nodes and shards
	 */

	/**
	 * @return true if the master became the master, false if another one is
	 */
	public boolean publishMaster(DSearchNodeManager master) {
		try {
			_zkClient.createEphemeral(getPath(DIndexPath.MASTER, null), master.getName());
			return true;
		} catch (ZkNodeExistsException e) {
			return false;
		}
	}

	public void unpublishMaster(DSearchNodeManager master) {
		if (master.getName().equals(_zkClient.readData(getPath(DIndexPath.MASTER, null), true))) {
			_zkClient.delete(getPath(DIndexPath.MASTER, null));
		}
	}

	/**
	 * Shows the node as live for as long as its ZooKeeper session lasts.
	 */
	public void publishNode(DSearchNode node) {
		_zkClient.createPersistent(getPath(DIndexPath.NODES_LIVE, null), true);
		try {
			_zkClient.createEphemeral(getPath(DIndexPath.NODES_LIVE, node.getName()));
		} catch (ZkNodeExistsException e) {
			logger.info("node " + node.getName() + " is already live");
		}
	}

	public void unpublishNode(DSearchNode node) {
		_zkClient.delete(getPath(DIndexPath.NODES_LIVE, node.getName()));
	}

	public List<String> getLiveNodes() {
		return getChildren(getPath(DIndexPath.NODES_LIVE, null));
	}

	/**
	 * Shows the shard as served by the node's content server on the port, for as long as the
	 * node's ZooKeeper session lasts.
	 */
	public void publishShard(DSearchNode node, String shardName, String port) {
		String path = getPath(DIndexPath.SHARD_TO_NODES_FOR_SEARCH, shardName);
		_zkClient.createPersistent(path, true);
		try {
			_zkClient.createEphemeral(path + "/" + node.getName() + ":" + port);
		} catch (ZkNodeExistsException e) {
			logger.debug("shard " + shardName + " is already published by " + node.getName());
		}
	}

	public void unpublishShard(DSearchNode node, String shardName, String port) {
		_zkClient.delete(getPath(DIndexPath.SHARD_TO_NODES_FOR_SEARCH, shardName) + "/" + node.getName() + ":" + port);
	}

	/**
	 * The nodes ("host:port") serving the shard.
	 */
	public List<String> getShard2Nodes(String shardName) {
		return getChildren(getPath(DIndexPath.SHARD_TO_NODES_FOR_SEARCH, shardName));
	}

	/**
	 * Each shard with the nodes serving it; a shard no node serves has an empty list.
	 */
	public Map<String, List<String>> getShard2NodesMap(Collection<String> shardNames) {
		Map<String, List<String>> shard2Nodes = new HashMap<String, List<String>>();
		for (String shardName : shardNames) {
			shard2Nodes.put(shardName, getShard2Nodes(shardName));
		}
		return shard2Nodes;
	}

	public void setMetric(String nodeName, Serializable metric) {
		String path = getPath(DIndexPath.NODE_METRICS, nodeName);
		if (_zkClient.exists(path)) {
			_zkClient.writeData(path, metric);
		} else {
			_zkClient.createPersistent(getPath(DIndexPath.NODE_METRICS, null), true);
			_zkClient.createEphemeral(path, metric);
		}
	}

	/*
	 * listeners of components
	 */

	public List<String> registerChildListener(ConnectedComponent component, DIndexPath path, IAddRemoveListener listener) {
		return registerChildListener(component, path, null, listener);
	}

	/**
	 * Tells the listener of each child added to or removed from the folder, and returns the
	 * children the folder has now; the folder is created if it is missing.
	 */
	public List<String> registerChildListener(ConnectedComponent component, DIndexPath path, String name,
			final IAddRemoveListener listener) {
		String zkPath = getPath(path, name);
		_zkClient.createPersistent(zkPath, true);
		final Set<String> known = new HashSet<String>();
		IZkChildListener zkListener = new IZkChildListener() {
			@Override
			public synchronized void handleChildChange(String parentPath, List<String> children) {
				List<String> current = children == null ? new ArrayList<String>() : children;
				for (String added : CollectionUtil.getListOfAdded(known, current)) {
					listener.added(added);
				}
				for (String removed : CollectionUtil.getListOfRemoved(known, current)) {
					listener.removed(removed);
				}
				known.clear();
				known.addAll(current);
			}
		};
		List<String> children = _zkClient.subscribeChildChanges(zkPath, zkListener);
		synchronized (zkListener) {
			known.addAll(children);
		}
		addListener(component, CHILD + zkPath, zkListener);
		return children;
	}

	public void registerDataListener(ConnectedComponent component, DIndexPath path, String name, IZkDataListener listener) {
		String zkPath = getPath(path, name);
		_zkClient.subscribeDataChanges(zkPath, listener);
		addListener(component, DATA + zkPath, listener);
	}

	public void unregisterChildListener(ConnectedComponent component, DIndexPath path, String name) {
		String zkPath = getPath(path, name);
		IZkChildListener listener = (IZkChildListener) removeListener(component, CHILD + zkPath);
		if (listener != null) {
			_zkClient.unsubscribeChildChanges(zkPath, listener);
		}
	}

	public void unregisterDataChanges(ConnectedComponent component, DIndexPath path, String name) {
		unregisterDataChanges(component, getPath(path, name));
	}

	public void unregisterDataChanges(ConnectedComponent component, String path) {
		IZkDataListener listener = (IZkDataListener) removeListener(component, DATA + path);
		if (listener != null) {
			_zkClient.unsubscribeDataChanges(path, listener);
		}
	}

	public synchronized void unregisterComponent(ConnectedComponent component) {
		Map<String, Object> listeners = _listeners.remove(component);
		if (listeners == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : listeners.entrySet()) {
			if (entry.getKey().startsWith(CHILD)) {
				_zkClient.unsubscribeChildChanges(entry.getKey().substring(CHILD.length()), (IZkChildListener) entry.getValue());
			} else {
				_zkClient.unsubscribeDataChanges(entry.getKey().substring(DATA.length()), (IZkDataListener) entry.getValue());
			}
		}
	}

	private synchronized void addListener(ConnectedComponent component, String key, Object listener) {
		if (!_listeners.containsKey(component)) {
			_listeners.put(component, new HashMap<String, Object>());
		}
		_listeners.get(component).put(key, listener);
	}

	private synchronized Object removeListener(ConnectedComponent component, String key) {
		Map<String, Object> listeners = _listeners.get(component);
		return listeners == null ? null : listeners.remove(key);
	}

	/**
	 * Logs the DIndex tree in ZooKeeper, with the data of each node if asked.
	 */
	public void showStructure(boolean withData) {
		StringBuilder tree = new StringBuilder("DIndex in ZooKeeper:\n");
		showStructure(_conf.getZkRootPath(), "", withData, tree);
		logger.info(tree);
	}

	private void showStructure(String path, String indent, boolean withData, StringBuilder tree) {
		tree.append(indent).append(DIndexConfiguration.getZKName(path));
		if (withData) {
			try {
				Object data = _zkClient.readData(path, true);
				if (data != null) {
					tree.append(" = ").append(data);
				}
			} catch (RuntimeException e) {
				// data not written through the ZkClient serializer
			}
		}
		tree.append('\n');
		for (String child : getChildren(path)) {
			showStructure(path + "/" + child, indent + "  ", withData, tree);
		}
	}
}
