package udms.core.DIndex.operation.node;

import java.io.Serializable;

import udms.core.DIndex.node.NodeContext;

/**
 * Represents an operation executed on a remote node.
 *
 * The node responds to a {@link udms.core.DIndex.operation.node.NodeOperation} with
 * a {@link OperationResult} object.
 *
 */
public interface NodeOperation extends Serializable {

	/**
	 * Runs on the node. The returned result is the node's reply to the master. The call may be
	 * interrupted.
	 */
	public OperationResult execute(final NodeContext context) throws InterruptedException;

}
