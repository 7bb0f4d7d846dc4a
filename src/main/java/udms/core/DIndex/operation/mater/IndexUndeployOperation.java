/*
 * The operation queues one undeploy per "host:port" entry that serves shards of the index, and
 * after the nodes answer it only logs completion.
 */
package udms.core.DIndex.operation.mater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import udms.core.DIndex.master.MasterContext;
import udms.core.DIndex.operation.OperationId;
import udms.core.DIndex.operation.node.OperationResult;
import udms.core.DIndex.operation.node.ShardUndeployOperation;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.DIndex.util.CollectionUtil;

/**
 * Removes an index: its metadata goes at once, so it is no longer searched, and each node serving
 * its shards gets an operation that undeploys them.
 */
public class IndexUndeployOperation implements MasterOperation {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(IndexUndeployOperation.class);

	private final String _indexName;

	public IndexUndeployOperation(String indexName) {
		_indexName = indexName;
	}

	@Override
	public ExecutionInstruction getExecutionInstruction(List<MasterOperation> runningOperations) {
		// It runs regardless of the operations still running.
		return ExecutionInstruction.EXECUTE;
	}

	@Override
	public List<OperationId> execute(MasterContext context, List<MasterOperation> runningOperations) {
		InteractionProtocol protocol = context.getProtocol();
		DIndexMetaData indexMD = protocol.getIndexMD(_indexName);
		if (indexMD == null) {
			logger.warn("index " + _indexName + " is not deployed");
			// Null tells the master there are no node answers to wait for.
			return null;
		}
		protocol.unpublishIndex(_indexName);
		Map<String, List<String>> shardsByNode = CollectionUtil.invertListMap(protocol.getShard2NodesMap(indexMD.getShardNames()));
		List<OperationId> operationIds = new ArrayList<OperationId>();
		for (Map.Entry<String, List<String>> entry : shardsByNode.entrySet()) {
			// shard entries name "host:port"; the node queue is named by host
			String node = entry.getKey().split(":")[0];
			// A host serving shards on two ports gets two operations in its one queue, one for
			// each port entry.
			operationIds.add(protocol.addNodeOperation(node, new ShardUndeployOperation(entry.getValue(), _indexName)));
		}
		return operationIds;
	}

	@Override
	public void nodeOperationsComplete(MasterContext context, List<OperationResult> results) {
		// The results are not inspected.
		logger.info("index " + _indexName + " undeployed");
	}
}
