package udms.core.DIndex.node;

import java.io.File;

import udms.core.DIndex.server.IDIndexSearchServer;

/**
 * The server a search node runs to serve its shards; a node starts one per class named in an
 * index definition. The shard contract is the one of IDIndexSearchServer, and a shard can also be
 * replaced by a newer copy.
 */
@SuppressWarnings("deprecation")
public interface IContentServer extends IDIndexSearchServer {

	/**
	 * Serves the shard from the folder, in place of any copy served before.
	 */
	public void updateShard(String shardName, File shardDir) throws Exception;
}
