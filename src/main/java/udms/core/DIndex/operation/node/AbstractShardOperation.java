package udms.core.DIndex.operation.node;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import udms.core.DIndex.node.NodeContext;

/**
 * A node operation on some shards of one index. It runs execute(context, shard, result) for each
 * shard, and onException for a shard that fails, so one bad shard does not stop the others.
 */
public abstract class AbstractShardOperation implements NodeOperation {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(AbstractShardOperation.class);

	protected String indexName;

	private final Map<String, String> _shardPathsByName = new LinkedHashMap<String, String>();

	public AbstractShardOperation(String indexName) {
		this.indexName = indexName;
	}

	public void addShard(String shardName) {
		addShard(shardName, null);
	}

	public void addShard(String shardName, String shardPath) {
		_shardPathsByName.put(shardName, shardPath);
	}

	protected String getShardPath(String shardName) {
		return _shardPathsByName.get(shardName);
	}

	@Override
	public DeployResult execute(NodeContext context) throws InterruptedException {
		DeployResult result = new DeployResult(context.getNode().getName());
		for (String shardName : _shardPathsByName.keySet()) {
			logger.info(getOperationName() + " shard '" + shardName + "' of index " + indexName);
			try {
				execute(context, shardName, result);
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				logger.error("failed to " + getOperationName() + " shard '" + shardName + "'", e);
				result.addShardException(shardName, e);
				onException(context, shardName, e);
			}
		}
		return result;
	}

	/**
	 * Makes the shard searchable on this node: its content server listens on the given port.
	 */
	protected void publishShard(String shardName, NodeContext context, String port) {
		context.getProtocol().publishShard(context.getNode(), shardName, port);
	}

	protected abstract String getOperationName();

	protected abstract void execute(NodeContext context, String shardName, DeployResult result) throws Exception;

	protected abstract void onException(NodeContext context, String shardName, Exception e);

	@Override
	public String toString() {
		return getOperationName() + " " + _shardPathsByName.keySet();
	}
}
