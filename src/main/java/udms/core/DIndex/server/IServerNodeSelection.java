/*
 * Shard-to-node lookup behind the search node server. start() begins tracking, the middle methods
 * build node-to-shards maps from shard or index names and match shards by name prefix, and stop()
 * ends tracking.
 */
package udms.core.DIndex.server;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import udms.core.DIndex.protocol.ConnectedComponent;

/**
 * 
 *  server-node selection
 * 
 *   for the shard service management
*/

public interface IServerNodeSelection extends ConnectedComponent {

	public void start();

	public Map<String, List<String>> createNode2ShardsMap(Collection<String> shards, String... excludeNodes);
	public Map<String, List<String>> getNode2ShardsByIndexNames(String[] indexNames);
	public Collection<String> getShards(String shard, String indexName);
	
	public void stop();

}
