/*
 * Master-side operation that reloads every shard of one index across the cluster. It reads the
 * index metadata, finds which nodes hold each shard, and inverts that into a node-to-shards map.
 * It then queues one ShardReLoadOperation per node, carrying that node's shards and their paths.
 * The returned operation ids identify the queued node work, and nodeOperationsComplete passes the
 * node results, with freshly read metadata, to handleDeploymentComplete.
 */
package udms.core.DIndex.operation.mater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import udms.core.DIndex.master.MasterContext;
import udms.core.DIndex.operation.OperationId;
import udms.core.DIndex.operation.node.OperationResult;
import udms.core.DIndex.operation.node.ShardReLoadOperation;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.DIndex.util.CollectionUtil;

public class IndexReLoadOperation extends AbstractIndexOperation {

    private String indexName;

    public IndexReLoadOperation(String name){
        this.indexName = name;
    }

    @Override
    public ExecutionInstruction getExecutionInstruction(List<MasterOperation> runningOperations) throws Exception {
        // Never cancels or defers: the reload runs whatever else is running, including another
        // reload of the same index.
        return ExecutionInstruction.EXECUTE;
    }

    @Override
    public List<OperationId> execute(MasterContext context, List<MasterOperation> runningOperations) throws Exception {
        InteractionProtocol protocol = context.getProtocol();

        DIndexMetaData _indexMD = protocol.getIndexMD(this.indexName);

        // shardName -> Nodes
        Map<String, List<String>> shard2NodesMap = protocol.getShard2NodesMap(DIndexMetaData.Shard.getShardNames(_indexMD.getShards()));
        // Node -> shardNames
        Map<String, List<String>> node2ShardsMap = CollectionUtil.invertListMap(shard2NodesMap);

        // Keys are the nodes listed for any shard of the index; if none is listed, no node
        // operation is queued and an empty list is returned.
        Set<String> nodes = node2ShardsMap.keySet();

        // all the nodes related with the MetaData !
        List<OperationId> nodeOperationIds = new ArrayList<>(nodes.size());
        for (String node : nodes) {

            // The part after the last colon is cut off to get the host the operation is queued
            // under, e.g. "search1:20000" becomes "search1"; a name with no colon makes
            // lastIndexOf return -1 and substring throw.
            String nodehost = node.substring(0, node.lastIndexOf(":"));

            List<String> nodeShards = node2ShardsMap.get(node);
            // One operation bundles all of this node's shards, so each node gets a single request
            // however many shards it holds.
            ShardReLoadOperation operation = new ShardReLoadOperation(this.indexName);
            for (String shard : nodeShards) {
                System.out.println("Reload Index : sahrd " + shard + " : " + _indexMD.getShardPath(shard));
                operation.addShard(shard, _indexMD.getShardPath(shard));
            }

            OperationId operationId = protocol.addNodeOperation(nodehost, operation);
            nodeOperationIds.add(operationId);
        }
        return nodeOperationIds;
    }

    @Override
    public void nodeOperationsComplete(MasterContext context, List<OperationResult> results) throws Exception {
        // Metadata is read again here, not kept from execute, so the completion handling sees its
        // state at the time the nodes finish.
        DIndexMetaData IndexMD = context.getProtocol().getIndexMD(this.indexName);

        this.handleDeploymentComplete(context, results, IndexMD, false);
    }
}
