package udms.core.DIndex.operation.mater;

import java.io.Serializable;
import java.util.List;

import udms.core.DIndex.master.MasterContext;
import udms.core.DIndex.operation.OperationId;
import udms.core.DIndex.operation.node.OperationResult;

/**
 * An operation the search master takes from its queue. It may hand node operations to the nodes;
 * once the nodes have answered them, the master calls nodeOperationsComplete with the answers.
 */
public interface MasterOperation extends Serializable {

	enum ExecutionInstruction {
		EXECUTE, CANCEL
	}

	/**
	 * Decides, from the operations still running, whether this one runs or is dropped.
	 */
	ExecutionInstruction getExecutionInstruction(List<MasterOperation> runningOperations) throws Exception;

	/**
	 * @return the node operations handed out, or null when there are none to wait for
	 */
	List<OperationId> execute(MasterContext context, List<MasterOperation> runningOperations) throws Exception;

	/**
	 * The results come in the order of the ids; a node that left before answering gives null.
	 */
	void nodeOperationsComplete(MasterContext context, List<OperationResult> results) throws Exception;
}
