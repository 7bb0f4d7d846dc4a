package udms.core.DIndex.client;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import udms.core.DIndex.dexception.ShardAccessException;

/**
 * 用于查询节点
 * 
 */
public interface IClientNodeSelection {

	/*
	 * 更新shard对应的nodes
	 */
	public void update(String shard, Collection<String> nodes);

	/*
	 * 获取shard对应的nodes
	 */
	public Collection<String> getShard2Nodes(String shard);

	/*
	 * 删除shard和node的对应关系
	 */
	public List<String> remove(String shard);
	
	/**
	 * Takes a node name rather than a shard name, and unlike remove(String) it returns nothing.
	 */
	public void removeNode(String node);

	/**
	 * Set up optimized query plan to minimize the number of nodes that have to
	 * be touched.
	 * 
	 * @throws ShardAccessException
	 */
	public Map<String, List<String>> createNode2ShardsMap(
			Collection<String> shards) throws ShardAccessException;
}
