package udms.core.DIndex.operation.node;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply to a shard operation: the metadata of each shard it served and the exception of each
 * shard it failed on.
 */
public class DeployResult extends OperationResult {

	private static final long serialVersionUID = 1L;

	private final Map<String, Map<String, String>> _metadataMapsByShard = new HashMap<String, Map<String, String>>();
	private final Map<String, Exception> _exceptionsByShard = new HashMap<String, Exception>();

	public DeployResult(String nodeName) {
		super(nodeName);
	}

	public void addShardMetaDataMap(String shardName, Map<String, String> shardMetaData) {
		_metadataMapsByShard.put(shardName, shardMetaData);
	}

	public void addShardException(String shardName, Exception exception) {
		_exceptionsByShard.put(shardName, exception);
	}

	public Map<String, Map<String, String>> getShardMetaDataMaps() {
		return _metadataMapsByShard;
	}

	public Map<String, Exception> getShardExceptions() {
		return _exceptionsByShard;
	}
}
