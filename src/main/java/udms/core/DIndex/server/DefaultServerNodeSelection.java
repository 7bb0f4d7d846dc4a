/*
 * Keeps, for every shard of each searchable index, a circular list of the nodes serving it, fed by
 * ZooKeeper listeners through InteractionProtocol, and builds node-to-shards maps from those
 * lists. start() listens for indexes appearing under INDICES_METADATA and loads the ones already
 * there. A searchable index gets a child listener per shard under SHARD_TO_NODES_FOR_SEARCH, which
 * adds and removes nodes, plus a metadata listener that watches shards added later. An index with
 * a deploy error is only watched until its metadata becomes searchable. Each list is locked while
 * nodes are added, removed or walked.
 */
package udms.core.DIndex.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.I0Itec.zkclient.IZkDataListener;
import org.apache.log4j.Logger;

import udms.core.DIndex.protocol.IAddRemoveListener;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.DIndex.protocol.metadata.DIndexMetaData.Shard;
import udms.core.DIndex.util.CircularList;
import udms.core.DIndex.util.DIndexConfiguration.DIndexPath;

public class DefaultServerNodeSelection implements IServerNodeSelection {

	protected final static Logger logger = Logger.getLogger(DefaultServerNodeSelection.class);

	/**
	 * This map and _indexToShards with its shard sets are concurrent, and each CircularList is locked
	 * on its own. _indicesToWatch is a plain set that listener callbacks change.
	 */
	private Map<String, CircularList<String>> _shardsToNodeMap = new ConcurrentHashMap<String, CircularList<String>>();
	/**
	 * Used for every listener registration and metadata read, and to detach this component in
	 * disconnect().
	 */
	private InteractionProtocol _protocol;
	/**
	 * Holds shard names only for indexes that went through addIndexForSearching; removeIndex,
	 * getShards, the "#*" expansion and getNode2ShardsByIndexNames all read it.
	 */
	private final Map<String, Set<String>> _indexToShards = new ConcurrentHashMap<String, Set<String>>();
	/**
	 * Holds indexes registered through addIndexForWatching, so removeIndex can drop their metadata
	 * listener.
	 */
	protected final Set<String> _indicesToWatch = new HashSet<String>();

	public DefaultServerNodeSelection(InteractionProtocol protocol) {
		this._protocol = protocol;
	}

	/**
	 * 注册于INDICES_METADATA
	 */
	public void start() {
		// The call returns the index names present when the listener is registered; these are
		// loaded by useNewIndexes below, and later changes arrive through the callbacks.
		List<String> indexList = this._protocol.registerChildListener(this,
				DIndexPath.INDICES_METADATA, new IAddRemoveListener() {
					@Override
					public void removed(String name) {
						removeIndex(name);

					}

					@Override
					public void added(String name) {
						DIndexMetaData indexMD = _protocol.getIndexMD(name);
						if (isIndexSearchable(indexMD)) {
							addIndexForSearching(indexMD);
						} else {
							addIndexForWatching(name);
						}

					}

				});
		useNewIndexes(indexList);
	}

	private void removeIndex(String indexName) {
		// A null result means the index never became searchable, so only a watched index has a
		// listener to drop; anything else just logs a warning.
		Set<String> shards = _indexToShards.remove(indexName);
		if (shards != null) {
			for (final String shard : shards) {
				_shardsToNodeMap.remove(shard);
				
				_protocol.unregisterChildListener(this, DIndexPath.SHARD_TO_NODES_FOR_SEARCH, shard);
				_protocol.unregisterDataChanges(this, DIndexPath.INDICES_METADATA, indexName);
			}
		} else if (_indicesToWatch.contains(indexName)) {
			_protocol.unregisterDataChanges(this, DIndexPath.INDICES_METADATA, indexName);
		} else {
			logger.warn("got remove event for index '" + indexName + "' but have no shards for it");
		}
	}

	/**
	 * 
	 * 1. 注册于SHARD_TO_NODES_FOR_SEARCH,indexmd.getShards() 2. index shards 发生
	 * 变化，创建相应shard的watch -- addNewShardsWatch(List<String> newshardName)
	 * 
	 * @param indexMD
	 */

	private void addIndexForSearching(DIndexMetaData indexMD) {
		if (logger.isDebugEnabled())
			logger.debug("add index for searching: " + indexMD);
		Set<Shard> shards = indexMD.getShards();
		List<String> shardNames = new ArrayList<String>();
		for (Shard shard : shards) {
			shardNames.add(shard.getName());
		}

		final String indexName = indexMD.getName();
		for (final String shardName : shardNames) {
			// Returns the nodes currently registered for the shard, while the listener keeps the
			// shard's list current afterwards.
			List<String> nodes = _protocol.registerChildListener(this, DIndexPath.SHARD_TO_NODES_FOR_SEARCH,
					shardName, new IAddRemoveListener() {
						@Override
						public void removed(String nodeName) {
							logger.info("shard '" + shardName + "' removed from node " + nodeName + "'");
							removeNode(shardName, nodeName);
						}

						@Override
						public void added(String nodeName) {
							logger.info("shard '" + shardName + "' added to node '" + nodeName + "'");
							addNode(shardName, nodeName);
						}
					});
			Collection<String> shardNodes = new ArrayList<String>();
			logger.info("nodes is for Index " + indexName + " " + shardName + " : " + shardNodes);
			for (String node : nodes) {
				shardNodes.add(node);
			}
			// Replaces any list already stored for this shard name.
			_shardsToNodeMap.put(shardName, new CircularList<String>(shardNodes));
		}
		// The set is concurrent because addNewShardsWatch adds to it from listener callbacks while
		// readers iterate over it.
		Set<String> shardSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		shardSet.addAll(shardNames);
		_indexToShards.put(indexName, shardSet);

		if (logger.isDebugEnabled()) {
			logger.debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			logger.debug("add new shard: " + shardNames + " to " + indexName);
			logger.debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		}
		
		// On each metadata change the new shard set is compared with the known set, and only
		// shards not yet known get watches. Shards that disappear from the metadata are not
		// removed here.
		_protocol.registerDataListener(this, DIndexPath.INDICES_METADATA, indexName, new IZkDataListener() {
			@Override
			public void handleDataDeleted(String dataPath) throws Exception {

			}

			@Override
			public void handleDataChange(String dataPath, Object data) throws Exception {
				DIndexMetaData newIndexMD = _protocol.getIndexMD(indexName);

				Set<Shard> newShards = newIndexMD.getShards();
				List<String> newshardNames = new ArrayList<String>();
				for (Shard shard : newShards) {
					newshardNames.add(shard.getName());
				}
				Set<String> oldShardNames = _indexToShards.get(indexName);
				// For example, known {a#0, a#1} and new {a#0, a#1, a#2} leave [a#2] to be watched.
				newshardNames.removeAll(oldShardNames);

				logger.info("new shards : " + newshardNames + " has been added to index : " + newIndexMD.getName());

				// create the watch for each new shard
				if (newshardNames.size() != 0) {
					addNewShardsWatch(newshardNames, indexName);
				}

			}

		});

	}

	/**
	 * Registers shards exactly as addIndexForSearching does, then appends them to the index's
	 * existing set. The index must already be in _indexToShards, or the get at the end returns
	 * null.
	 */
	private void addNewShardsWatch(List<String> shards, final String indexName) {
		for (final String shardName : shards) {
			List<String> nodes = _protocol.registerChildListener(this, DIndexPath.SHARD_TO_NODES_FOR_SEARCH,
					shardName, new IAddRemoveListener() {
						@Override
						public void removed(String nodeName) {
							logger.info("shard '" + shardName + "' removed from node " + nodeName + "'");
							removeNode(shardName, nodeName);
						}

						@Override
						public void added(String nodeName) {
							logger.info("shard '" + shardName + "' added to node '" + nodeName + "'");
							addNode(shardName, nodeName);
						}
					});
			Collection<String> shardNodes = new ArrayList<String>();
			logger.info("nodes for Index " + indexName + ", " + "new added shard : " + shardName + " : " + nodes);
			for (String node : nodes) {
				shardNodes.add(node);
			}
			_shardsToNodeMap.put(shardName, new CircularList<String>(shardNodes));
		}
		_indexToShards.get(indexName).addAll(shards);

	}

	/**
	 * 注册于INDICES_METADATA
	 * 
	 * @param indexName
	 */
	private void addIndexForWatching(final String indexName) {
		_indicesToWatch.add(indexName);
		_protocol.registerDataListener(this, DIndexPath.INDICES_METADATA, indexName, new IZkDataListener() {
			@Override
			public void handleDataDeleted(String dataPath) throws Exception {
			}

			@Override
			public void handleDataChange(String dataPath, Object data) throws Exception {
				// Once the changed metadata is searchable, the index moves to searching and this
				// listener is unregistered by path, so it acts at most once.
				DIndexMetaData metaData = (DIndexMetaData) data;
				if (isIndexSearchable(metaData)) {
					addIndexForSearching(metaData);
					_protocol.unregisterDataChanges(DefaultServerNodeSelection.this, dataPath);
				}
			}
		});
	}

	/**
	 * Indexes whose metadata reads back as null are skipped entirely.
	 */
	private void useNewIndexes(List<String> indexNames) {
		for (String index : indexNames) {
			DIndexMetaData indexMD = _protocol.getIndexMD(index);
			if (indexMD != null) {
				if (isIndexSearchable(indexMD)) {
					addIndexForSearching(indexMD);
				} else {
					addIndexForWatching(index);
				}
			}
		}
	}

	/**
	 * An index counts as searchable exactly when its metadata reports no deploy error.
	 */
	protected boolean isIndexSearchable(DIndexMetaData indexMD) {
		if (indexMD.hasDeployError()) {
			return false;
		}

		return true;
	}

	/**
	 * Replaces the shard's whole node list, creating it if the shard was unknown.
	 */
	public void update(String shard, Collection<String> nodes) {
		_shardsToNodeMap.put(shard, new CircularList<String>(nodes));
	}

	public void addNode(String shard, String node) {
		CircularList<String> nodes = _shardsToNodeMap.get(shard);
		// Does nothing if the shard has no list in the map. Lists are created by
		// addIndexForSearching, addNewShardsWatch and update.
		if (nodes != null) {
			// The list is locked with the same lock that the map builders hold while walking it.
			synchronized (nodes) {
				nodes.addTop(node);
			}
		}
	}

	public void removeNode(String shard, String node) {
		CircularList<String> nodes = _shardsToNodeMap.get(shard);
		if (nodes != null) {
			synchronized (nodes) {
				nodes.remove(node);
			}
		}
	}

	/**
	 * Returns an empty list for an unknown shard.
	 */
	public Collection<String> getShardNodes(String shard) {
		CircularList<String> nodes = _shardsToNodeMap.get(shard);
		if (nodes == null)
			return Collections.EMPTY_LIST;
		return nodes.asList();
	}

	/**
	 * Does the same lookup as getShardNodes and leaves _shardsToNodeMap unchanged.
	 */
	public List<String> remove(String shard) {
		CircularList<String> nodes = _shardsToNodeMap.get(shard);
		if (nodes == null)
			return Collections.EMPTY_LIST;
		return nodes.asList();
	}

	/**
	 * Removes the node from every shard's list, one shard lock at a time.
	 */
	public void removeNode(String node) {
		for (String shard : _shardsToNodeMap.keySet()) {
			removeNode(shard, node);
		}
	}

	public Map<String, List<String>> createNode2ShardsMap(final String shard, String... excludeNodes) {
		// The shard id is the text after the last '#'. "orders#*" gives id "*" and expands to
		// every shard of index "orders", while "orders#2_0" is looked up directly.
		String shardId = shard.subSequence(shard.lastIndexOf('#') + 1, shard.length()).toString();
		// The "*" case delegates to the collection version with that index's current shard set.
		if (shardId.equals("*")) {
			String indexName = shard.substring(0, shard.lastIndexOf('#'));
			Set<String> shards = _indexToShards.get(indexName);
			return createNode2ShardsMap(shards, excludeNodes);
		}

		List<String> excludeNode = new ArrayList<String>();
		for (String snode : excludeNodes) {
			excludeNode.add(snode);
		}
		Map<String, List<String>> node2shards = new HashMap<String, List<String>>();

		// Any other shard name is looked up whole, and an unknown shard gives an empty map.
		CircularList<String> nodes = _shardsToNodeMap.get(shard);
		if (nodes == null) {
			return node2shards;
		}

		// walk the circular list once, skipping excluded nodes
		synchronized (nodes) {
			// The walk takes one node as the head and calls getNext until the same node object
			// comes round again, so each node in the list is visited once.
			String headNode = nodes.getNext();
			String node = null;
			List<String> subshards = null;
			do {
				node = nodes.getNext();
				// continue jumps to the while test, so an excluded head node still ends the walk.
				if (excludeNode.contains(node)) {
					continue;
				}

				subshards = node2shards.get(node);
				if (subshards == null) {
					subshards = new ArrayList<String>();
					subshards.add(shard);
					node2shards.put(node, subshards);
				} else {
					subshards.add(shard);
				}

			} while (node != headNode);
		}
		
		return node2shards;
	}

	@Override
	public Map<String, List<String>> createNode2ShardsMap(Collection<String> shards, String... excludeNodes) {
		logger.info("Create the node2Shard for shards : " + shards);
		List<String> excludeNode = new ArrayList<String>();
		for (String snode : excludeNodes) {
			excludeNode.add(snode);
		}

		Map<String, List<String>> node2shards = new HashMap<String, List<String>>();
		for (String shard : shards) {
			CircularList<String> nodes = _shardsToNodeMap.get(shard);

			// Shards with no known node list, or no node, are left out of the result.
			if (nodes == null || nodes.size() == 0) {
				continue;
			}

			synchronized (nodes) {
				logger.debug(shard + " => nodes size is : " + nodes.size());
				// Works like the single-shard walk: every non-excluded node holding the shard gets
				// the shard appended to its list, so a shard on nodes n1 and n2 appears under both
				// keys.
				String headNode = nodes.getNext();
				String node = null;
				List<String> subshards = null;
				do {
					node = nodes.getNext();
					if (excludeNode.contains(node)) {
						continue;
					}

					subshards = node2shards.get(node);
					if (subshards == null) {
						subshards = new ArrayList<String>();
						subshards.add(shard);
						node2shards.put(node, subshards);
					} else {
						subshards.add(shard);
					}

				} while (node != headNode);
			}
		}
		logger.info("key is : " + node2shards.keySet());
		return node2shards;

	}

	@Override
	public Map<String, List<String>> getNode2ShardsByIndexNames(String[] indexNames) {
		Map<String, List<String>> res = new HashMap<String, List<String>>();

		List<String> shards = new ArrayList<String>();
		for (String indexName : indexNames) {
			// Any name ending in '*', such as "ord*", gathers the shards of all indexes and stops
			// reading the remaining names.
			if (indexName.endsWith("*")) { // if the index == "*"
				Collection<Set<String>> indexShards = _indexToShards.values();
				for (Set<String> subshards : indexShards) {
					shards.addAll(subshards);
				}
				break;
			}

			// Names of indexes that are unknown or not yet searchable contribute no shards.
			Set<String> subshards = _indexToShards.get(indexName);
			if (subshards != null) {
				shards.addAll(_indexToShards.get(indexName));
				logger.debug(" indexName :" + indexName + " shards is : " + _indexToShards.get(indexName));
			}
		}
		logger.info("the index " + indexNames + " exist in: " + shards);
		// Nodes are excluded from none of the shards in this call.
		res = createNode2ShardsMap(shards);

		return res;

	}

	@Override
	public Collection<String> getShards(String shard, String indexName) {
		Set<String> subshards = new HashSet<String>();
		Set<String> shards = _indexToShards.get(indexName);
		// An unknown indexName gives an empty result.
		if (shards == null) {
			return subshards;
		}
		for (String s : shards) {
			if (s.startsWith(shard)) {
				subshards.add(s);
			}
		}
		return subshards;
	}

	/**
	 * 主动断开同Zookeeper的联机状态，用于本身管理程序，比如udms
	 * 注意：调用本方法后此Component就不能再和Zookeeaper通信，请慎用！
	 * 
	 */
	@Override
	public void stop() {
		this.disconnect();
	}

	/**
	 * 非service不需要重连功能， dummy reconnect
	 * 用于实现
	 * 
	 */
	@Override
	public void reconnect() {
		
	}

	/**
	 * 断开同Zookeeper的联机状态，不会去注销注册的事件
	 * 
	 */
	@Override
	public void disconnect() {
		// Only detaches this component from the protocol; the registered listeners are not
		// unregistered one by one.
		_protocol.unregisterComponent(this);
		
	}

}
