package udms.core.DIndex.protocol.metadata;

import java.io.Serializable;

/**
 * Why an index could not be deployed. An index with a deploy error is not searched.
 */
public class IndexDeployError implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ErrorType {
		INDEX_NOT_ACCESSIBLE
	}

	private final String _indexName;
	private final ErrorType _errorType;

	public IndexDeployError(String indexName, ErrorType errorType) {
		_indexName = indexName;
		_errorType = errorType;
	}

	@Override
	public String toString() {
		return "deploy error of index " + _indexName + ": " + _errorType;
	}
}
