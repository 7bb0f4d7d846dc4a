package udms.core.DIndex.operation.node;

import java.io.Serializable;

/**
 * A node's reply to a {@link NodeOperation}: the node's name and the exception that ended the
 * operation, if one did.
 */
public class OperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _nodeName;
	private final Exception _unhandledException;

	public OperationResult(String nodeName) {
		this(nodeName, null);
	}

	public OperationResult(String nodeName, Exception unhandledException) {
		_nodeName = nodeName;
		_unhandledException = unhandledException;
	}

	public String getNodeName() {
		return _nodeName;
	}

	public Exception getUnhandledException() {
		return _unhandledException;
	}
}
