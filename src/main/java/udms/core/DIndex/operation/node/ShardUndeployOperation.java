/*
 * Node-side operation that takes shards of an index out of service. For each shard, execute
 * unpublishes it under the search server's listener port and removes it from that server. It stops
 * the server once no shards remain, then uninstalls the shard's local copy. onException also calls
 * uninstallShard, so the local uninstall is attempted when a step fails too.
 */
package udms.core.DIndex.operation.node;

import java.util.List;

import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.node.IContentServer;
import udms.core.DIndex.node.NodeContext;

public class ShardUndeployOperation extends AbstractShardOperation {

	private static final long serialVersionUID = 1L;

	public ShardUndeployOperation(List<String> shards, String indexName) {
		super(indexName);
		for (String shard : shards) {
			addShard(shard);
		}
	}

	@Override
	protected String getOperationName() {
		return "undeploy";
	}

	@Override
	protected void execute(NodeContext context, String shardName,
			DeployResult deployResult) throws Exception {

		DIndexDefinition definition = (DIndexDefinition) context.getNode().getModel().getDefinition(this.indexName);

		// Unpublish the shard
		context.getProtocol().unpublishShard(
				context.getNode(),
				shardName,
				Integer.toString(context.getNode().getServer(definition.getSearcherServerName()).getListenerAddress().getPort()));

		// remove shard
		IContentServer contentServer = context.getNode().getContentServer(definition.getSearcherServerName());
		contentServer.removeShard(shardName);

		// Shutdown the node searcher server
		if (contentServer.getShards().size() == 0) {
			context.getNode().stopSearchServer(definition.getSearcherServerName());
		}

		// Uninstall shard
		context.getShardManager().uninstallShard(shardName);
	}

	@Override
	protected void onException(NodeContext context, String shardName,
			Exception error) {
		context.getShardManager().uninstallShard(shardName);
	}

    /**
     * Prints 4, then "abcd" and "adfe": the position of the last '#' in the text, and the parts
     * before and after it.
     */
    public static void main(String[] args) {
        String text = "abcd#adfe";

        int lastindex = text.lastIndexOf("#");

        System.out.println(lastindex);

        System.out.println(text.substring(0,lastindex));
		System.out.println(text.substring(lastindex+1, text.length()));
    }
}
