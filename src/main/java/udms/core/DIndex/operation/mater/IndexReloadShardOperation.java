/*
 * Master-side operation that reloads one named shard of an index on every node that holds it.
 * Before running, it scans the running operations and cancels itself if a reload of the same index
 * and shard is already among them. execute checks that the index really has the shard, then queues
 * a single-shard ShardReLoadOperation with the shard's path for each holding node. When the nodes
 * finish, nodeOperationsComplete hands their results and the current index metadata to
 * handleDeploymentComplete.
 */
package udms.core.DIndex.operation.mater;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import udms.core.DIndex.master.MasterContext;
import udms.core.DIndex.operation.OperationId;
import udms.core.DIndex.operation.node.OperationResult;
import udms.core.DIndex.operation.node.ShardReLoadOperation;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;

public class IndexReloadShardOperation extends AbstractIndexOperation{
    static final Logger logger = Logger.getLogger(IndexReloadShardOperation.class);

    private String _indexName ;

    private String _shardName ;

    public IndexReloadShardOperation(String indexName, String shardName){
        _indexName = indexName;
        _shardName = shardName;
    }

    /**
     * Read through these getters by other instances in getExecutionInstruction to detect a
     * duplicate reload.
     */
    public String getIndexName() {
        return _indexName;
    }

    public String getShardName() {
        return _shardName;
    }

    @Override
    public ExecutionInstruction getExecutionInstruction(List<MasterOperation> runningOperations) throws Exception {
        // cancel if a reload of the same shard of the same index is already running
        for(MasterOperation operation:runningOperations){
            if(operation instanceof IndexReloadShardOperation){
                IndexReloadShardOperation op = (IndexReloadShardOperation) operation;
                // Both names must match: a reload of another shard of this index, or of a
                // same-named shard in another index, does not block this one.
                if(op.getIndexName().equals(_indexName) && op.getShardName().equals(_shardName)){
                    return ExecutionInstruction.CANCEL;
                }
            }
        }
        return ExecutionInstruction.EXECUTE;
    }

    @Override
    public List<OperationId> execute(MasterContext context, List<MasterOperation> runningOperations) throws Exception {
        List<OperationId> operationIds = new ArrayList<>();
        DIndexMetaData indexMD = context.getProtocol().getIndexMD(_indexName);
        // An unknown shard queues nothing and returns null rather than an empty list.
        if(!indexMD.getShardNames().contains(_shardName)) { // not have  this shard
            logger.error("the index:"+_indexName+" does not have the shard:"+_shardName);
            return null;
        }
        List<String> nodes = context.getProtocol().getShard2Nodes(_shardName);
        logger.info("The index: "+indexMD.getName()+" already has the shard: "+indexMD.getShardNames()+
                " so inform the search node:"+nodes+" to reload the shard");
        for(String node : nodes) {
            // Keeps only the text before the first colon, e.g. "search1:20000" becomes "search1",
            // which is the host the node operation is queued under.
            node = node.split(":")[0] ;
            logger.debug("shard : "+_shardName+" reload for node : " + node);
            // A fresh operation is built per node, each carrying only this shard and its path.
            ShardReLoadOperation operation = new ShardReLoadOperation(_indexName);
            operation.addShard(_shardName, indexMD.getShardPath(_shardName));
            OperationId id = context.getProtocol().addNodeOperation(node , operation);
            operationIds.add(id);
        }
        return operationIds;
    }

    @Override
    public void nodeOperationsComplete(MasterContext context, List<OperationResult> results) throws Exception {
        DIndexMetaData IndexMD = context.getProtocol().getIndexMD(_indexName);

        this.handleDeploymentComplete(context, results, IndexMD, false);
    }
}
