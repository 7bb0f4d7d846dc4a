/*
 * Node-side operation that brings shards already installed on the node back into service. For each
 * shard it takes the existing local shard folder and starts the index's search server if none is
 * running. It loads the shard only when the server does not list it yet, then publishes it with
 * the server's listener port. If a shard fails, onException uninstalls that shard from the node's
 * shard manager.
 */
package udms.core.DIndex.operation.node;

import java.io.File;
import java.util.Collection;

import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.node.IContentServer;
import udms.core.DIndex.node.NodeContext;

public class ShardRedeployOperation extends AbstractShardOperation {

	private static final long serialVersionUID = 1L;

	public ShardRedeployOperation(Collection<String> installedShards,
			String indexName) {
		super(indexName);
		for (String shardName : installedShards) {
			addShard(shardName);
		}
	}

	@Override
	protected String getOperationName() {
		return "redeploy";
	}

	@Override
	protected void execute(NodeContext context, String shardName,
			DeployResult deployResult) throws Exception {
		File localShardFolder = context.getShardManager().getShardFolder(shardName);

		DIndexDefinition definition = (DIndexDefinition) context.getNode().getModel().getDefinition(this.indexName);

		// Start search server if not already running
		IContentServer contentServer = context.getNode().getContentServer(definition.getSearcherServerName());
		if (contentServer == null) {
			contentServer = context.getNode().startSearchServer(definition.getSearcherServerName());
		}

		// Deploy shard if not already deployed
		if (!contentServer.getShards().contains(shardName)) {
			contentServer.updateShard(shardName, localShardFolder);
		}

		// Make shard public
		publishShard(shardName, context, Integer.toString(context.getNode().getServer(definition.getSearcherServerName()).getListenerAddress().getPort()));
	}

	@Override
	protected void onException(NodeContext context, String shardName,
			Exception e) {
		context.getShardManager().uninstallShard(shardName);
	}
}
