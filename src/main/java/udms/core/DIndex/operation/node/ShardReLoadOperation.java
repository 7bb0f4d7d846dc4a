package udms.core.DIndex.operation.node;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.node.IContentServer;
import udms.core.DIndex.node.NodeContext;
import udms.core.DIndex.node.NodeShardManager;

/**
 * Reloads shards on a node: removes the old shard from the search server and installs the updated one.
 */
public class ShardReLoadOperation extends AbstractShardOperation {


    protected static final Logger logger = Logger.getLogger(ShardReLoadOperation.class);

    public ShardReLoadOperation(String indexName){
        super(indexName);
    }

    @Override
    protected String getOperationName() {
        return "reload shard";
    }

    /**
     * Runs once per shard. The old copy is removed before the new one is fetched, so the shard is
     * not served while it updates.
     */
    @Override
    protected void execute(NodeContext context, String shardName, DeployResult result) throws Exception {
        DIndexDefinition definition = (DIndexDefinition) context.getNode().getModel().getDefinition(this.indexName);

        // Check if a search server is already running on the node
        IContentServer contentServer = context.getNode().getContentServer(definition.getSearcherServerName());
        // Starting the searcher server on demand lets a reload also work on a node where it is not
        // yet running.
        if (contentServer == null) {
            contentServer = context.getNode().startSearchServer(definition.getSearcherServerName());
        }

        NodeShardManager shardManager = context.getShardManager();

        // debug info>
        if(logger.isDebugEnabled()){
            // Old metadata is read only when debug logging is on, so this lookup costs nothing
            // otherwise.
            Map<String, String> smdMap = contentServer.getShardMetaData(shardName);
            logger.debug("old shard: " + smdMap);
        }

        // remove the old shard
        contentServer.removeShard(shardName);
        // update the new Shard
        File localShardFolder = shardManager.updateShard(shardName, getShardPath(shardName));
        contentServer.updateShard(shardName,localShardFolder);

        Map<String, String> shardMetaData = contentServer.getShardMetaData(shardName);
        // debug info>
        if(logger.isDebugEnabled()){
            logger.debug("new shard: " + shardMetaData);
        }

        // check if nothing is found
        if (shardMetaData == null) {
            throw new IllegalStateException("node managed '" + context.getContentServer() + "' does return NULL as shard metadata");
        }

        // Prepare result
        result.addShardMetaDataMap(shardName, shardMetaData );

        // Make shard public, for a node that did not serve it before
        publishShard(shardName, context, Integer.toString(context.getNode().getServer(definition.getSearcherServerName()).getListenerAddress().getPort()));
    }

    @Override
    protected void onException(NodeContext context, String shardName, Exception e) {
        // On any failure the shard is uninstalled from the node's shard manager. If the failure
        // came after removeShard, the search server no longer holds it either.
        context.getShardManager().uninstallShard(shardName);
    }
}
