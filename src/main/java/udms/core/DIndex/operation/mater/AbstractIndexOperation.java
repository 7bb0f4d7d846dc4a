package udms.core.DIndex.operation.mater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import udms.core.DIndex.master.MasterContext;
import udms.core.DIndex.operation.OperationId;
import udms.core.DIndex.operation.node.DeployResult;
import udms.core.DIndex.operation.node.OperationResult;
import udms.core.DIndex.operation.node.ShardReLoadOperation;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.DIndex.util.CollectionUtil;
import udms.core.DIndex.util.DIndexSeparator;

/**
 * Base of the master operations on one index: names shards, hands shards to search nodes and
 * reads the nodes' answers.
 */
public abstract class AbstractIndexOperation implements MasterOperation {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(AbstractIndexOperation.class);

	/**
	 * The index name and the last segment of the shard path: "orders" and
	 * "file:/data/orders/January_0" give "orders#January_0".
	 */
	public static String createShardName(String indexName, String shardPath) {
		String name = shardPath.substring(shardPath.lastIndexOf('/') + 1);
		if (name.endsWith(".zip")) {
			name = name.substring(0, name.length() - ".zip".length());
		}
		return indexName + DIndexSeparator.INDEX_SHARD_SEPARATOR + name;
	}

	/**
	 * Plans, with the deploy policy, which live nodes serve each shard of the index, and sends each
	 * node one operation that deploys the shards it does not serve yet. Shard entries name nodes
	 * as "host:port"; live nodes and node queues are named by host.
	 */
	protected List<OperationId> distributeIndexShards(MasterContext context, DIndexMetaData indexMD,
			List<String> liveNodes, List<MasterOperation> runningOperations) {
		InteractionProtocol protocol = context.getProtocol();
		Map<String, List<String>> currentPlan = new HashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> entry : protocol.getShard2NodesMap(indexMD.getShardNames()).entrySet()) {
			List<String> hosts = new ArrayList<String>();
			for (String node : entry.getValue()) {
				hosts.add(node.split(":")[0]);
			}
			currentPlan.put(entry.getKey(), hosts);
		}
		Map<String, List<String>> newPlan = context.getDeployPolicy().createDistributionPlan(currentPlan, currentPlan,
				liveNodes, indexMD.getReplicationLevel());

		Map<String, List<String>> newShardsByNode = new HashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> entry : CollectionUtil.invertListMap(newPlan).entrySet()) {
			for (String shard : entry.getValue()) {
				List<String> current = currentPlan.get(shard);
				if (current == null || !current.contains(entry.getKey())) {
					if (!newShardsByNode.containsKey(entry.getKey())) {
						newShardsByNode.put(entry.getKey(), new ArrayList<String>());
					}
					newShardsByNode.get(entry.getKey()).add(shard);
				}
			}
		}

		List<OperationId> operationIds = new ArrayList<OperationId>();
		for (Map.Entry<String, List<String>> entry : newShardsByNode.entrySet()) {
			ShardReLoadOperation operation = new ShardReLoadOperation(indexMD.getName());
			for (String shard : entry.getValue()) {
				operation.addShard(shard, indexMD.getShardPath(shard));
			}
			logger.info("deploy shards " + entry.getValue() + " of index " + indexMD.getName() + " on node " + entry.getKey());
			operationIds.add(protocol.addNodeOperation(entry.getKey(), operation));
		}
		return operationIds;
	}

	/**
	 * Logs what the nodes could not deploy.
	 */
	protected void handleDeploymentComplete(MasterContext context, List<OperationResult> results,
			DIndexMetaData indexMD, boolean newIndex) {
		for (OperationResult result : results) {
			if (result == null) {
				continue;
			}
			if (result.getUnhandledException() != null) {
				logger.error("node " + result.getNodeName() + " failed on index " + indexMD.getName(),
						result.getUnhandledException());
			}
			if (result instanceof DeployResult) {
				DeployResult deployResult = (DeployResult) result;
				for (Map.Entry<String, Exception> entry : deployResult.getShardExceptions().entrySet()) {
					logger.error("node " + result.getNodeName() + " failed on shard " + entry.getKey(), entry.getValue());
				}
			}
		}
	}
}
