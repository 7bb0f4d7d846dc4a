package udms.core.DIndex.operation;

import java.io.Serializable;

/**
 * Names one node operation: the node whose queue holds it and its element in that queue.
 */
public class OperationId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _nodeName;
	private final String _elementName;

	public OperationId(String nodeName, String elementName) {
		_nodeName = nodeName;
		_elementName = elementName;
	}

	public String getNodeName() {
		return _nodeName;
	}

	public String getElementName() {
		return _elementName;
	}

	@Override
	public String toString() {
		return _nodeName + "-" + _elementName;
	}
}
