package udms.core.DIndex.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.model.DefaultShardDecider;
import udms.core.DIndex.model.ShardDecider;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;

/**
 * 
 *	server-end response for client-end OptimizationRequest 
 * 
 */
public class DefaultSearchNodeServer implements ISearchNodeServer {

	private static Logger logger = Logger.getLogger(DefaultSearchNodeServer.class);

	private IServerNodeSelection _nodeSelection;

	// used to look up the index definition
	private TaskModel _model;

	/*
	 * cache of shard deciders by their class name
	 */
	private Map<String, ShardDecider> _deciderByName = new ConcurrentHashMap<String, ShardDecider>();

	/**
	 * Deciders are created by reflection on first use and then reused from _deciderByName, keyed
	 * by class name.
	 */
	public DefaultSearchNodeServer(IServerNodeSelection nodeSelection,
			TaskModel taskModel) {
		_nodeSelection = nodeSelection;
		_model = taskModel;
	}

	/*
	 * ***********************************
	 * Common Methods
	 */

	@Override
	public long getProtocolVersion(String arg0, long arg1) throws IOException {
		// Reports version 0 whatever version the client asks for.
		return 0;
	}

	/*
	 * ***********************************
	 * DSearchNodeServer public Methods :
	 * 
	 * 
	 * ===============================================
	 * Response for Client Application
	 * ===============================================
	 */
	@Override
	public OptimizationRes get(OptimizationInfo optInfo) {
		// A definition that is missing or fails to load falls back to DefaultShardDecider. A found
		// definition uses the decider class named by getShardDeciderName.
		DIndexDefinition def = null;
		try {
			def = (DIndexDefinition) _model.getDefinition(optInfo.getIndexName());
		} catch (DefinitionNotFoundException e1) {
			logger.warn("Definition " + optInfo.getIndexName() + " was not found!");
		}catch (DefinitionException e1) {
			logger.warn("Get definition " + optInfo.getIndexName() + " error!");
		}
		
		ShardDecider decider = null;
		if (def != null) {
			decider = _deciderByName.get(def.getShardDeciderName());
		}
		else {
			logger.info("Use Default Shard Decider instead!");
			decider = new DefaultShardDecider();
		}
		
		// Only reached when the definition exists but no decider is cached yet. The class needs a
		// public no-arg constructor. A failed load leaves decider null and caches nothing, so the
		// next call tries the load again.
		if (decider == null && def != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<ShardDecider> cls = (Class<ShardDecider>) Class.forName(def.getShardDeciderName());
				decider = cls.newInstance();
				_deciderByName.put(def.getShardDeciderName(), decider);
			} catch (ClassNotFoundException e) {
				logger.error("Class" + def.getShardDeciderName() + " was not found!");
				logger.error(e);
			} catch (InstantiationException e) {
				logger.error("Instantiate " + def.getShardDeciderName() + " error!", e);
			} catch (IllegalAccessException e) {
				logger.error("Illegal Access Exception!");
			}
		}
	
		// The prefix is indexName + '#' + the decided suffix, or indexName + '#' alone (all shards) when there is no decider. For
		// index "orders" with a decider returning "3", the prefix is "orders#3".
		String shard = null;
		if (decider == null) {
			shard = optInfo.getIndexName() + '#';
		}
		else {
			shard = optInfo.getIndexName() + '#' + decider.decide(optInfo.getValue());
		}
		
		// getShards matches by name prefix within this index's shards, so "orders#3" picks up its
		// sub-shards "orders#3_0", "orders#3_1" (and also "orders#31_0").
		Collection<String> shards = _nodeSelection.getShards(shard, optInfo.getIndexName());
		Map<String, List<String>> node2shards = _nodeSelection.createNode2ShardsMap(shards); 
		OptimizationRes res = new OptimizationRes();
		res.setNode2Shard(node2shards);
		return res;
	}

	/*
	 * ========================================================
	 * response for Client Application for shard list
	 * 
	 * <String,List<String>> nodeToShards map
	 * ========================================================
	 */

	@Override
	public OptimizationRes getNode2Shards(String[] shards) {
		// Copied into a list because createNode2ShardsMap takes a Collection.
		List<String> askShards = new ArrayList<String>();
		for (String shard : shards) {
			askShards.add(shard);
		}

		Map<String, List<String>> node2shards = _nodeSelection.createNode2ShardsMap(askShards);
		OptimizationRes res = new OptimizationRes();
		res.setNode2Shard(node2shards);
		return res;
	}

	@Override
	public OptimizationRes getNode2Shards(String[] shards,
			String[] excludeNodes) {
		List<String> askShards = new ArrayList<String>();
		for (String shard : shards) {
			askShards.add(shard);
		}
		
		// Nodes named in excludeNodes get no shards in the result.
		Map<String, List<String>> node2shards = _nodeSelection.createNode2ShardsMap(askShards, excludeNodes);
		OptimizationRes res = new OptimizationRes();
		res.setNode2Shard(node2shards);
		return res;
	}

	/*
	 * *
	 * response for client-end getting 
	 * <String,List<String>> map by indexNames
	 * 
	 */
	@Override
	public OptimizationRes getNode2ShardsByIndexNames(String[] indexNames) {
		Map<String, List<String>> node2shards = _nodeSelection.getNode2ShardsByIndexNames(indexNames);
		OptimizationRes res = new OptimizationRes();
		res.setNode2Shard(node2shards);
		return res;
	}
	
}
