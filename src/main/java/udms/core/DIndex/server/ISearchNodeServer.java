/*
 * Hadoop RPC protocol that DSearchServer exposes. Clients ask which nodes hold which shards by an
 * optimization request, by shard names (optionally excluding some nodes), or by index names, and
 * each answer comes back as an OptimizationRes.
 */
package udms.core.DIndex.server;

import org.apache.hadoop.ipc.VersionedProtocol;

/**
 *              ISearchNodeServer
 * 
 *             public interface
 * 
 * Intro:
 * 
 *   For the hadoop rpc
 * 
 *   （必须）继承VersionedProtocol
 *   （可选）可以根据需求，在本接口里添加必要的抽象
 * 
 */
public interface ISearchNodeServer extends VersionedProtocol{
	
	public OptimizationRes get(OptimizationInfo optInfo);

	public OptimizationRes getNode2Shards(String[] shards);
	
	public OptimizationRes getNode2Shards(String[] shards, String[] extNodes);
	
	public OptimizationRes getNode2ShardsByIndexNames(String[] indexNames);
	
}
