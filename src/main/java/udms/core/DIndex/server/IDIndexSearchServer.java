/*
 * Deprecated contract for a search server. The server is initialised with an index definition
 * class name, adds and removes shards backed by local paths, reports its shards and their
 * metadata, and shuts down.
 */
package udms.core.DIndex.server;

import java.io.File;
import java.util.Collection;
import java.util.Map;

@Deprecated
public interface IDIndexSearchServer {

	public void init(String indexDefinitionClass);

	public void addShard(String shard, File path) throws Exception;

	public void removeShard(String shard) throws Exception;

	public Collection<String> getShards();

	public Map<String, String> getShardMetaData(String shardName) throws Exception;

	public void shutdown() throws Exception;

}
