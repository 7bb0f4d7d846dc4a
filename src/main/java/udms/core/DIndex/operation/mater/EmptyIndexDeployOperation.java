/*
 * Master operation that publishes metadata for a new index with no shards, leaving shard loading
 * to later operations. The metadata is built from the constructor arguments, and execution is
 * cancelled while another operation of this type for the same index name is running.
 */
package udms.core.DIndex.operation.mater;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import udms.core.DIndex.master.MasterContext;
import udms.core.DIndex.operation.OperationId;
import udms.core.DIndex.operation.node.OperationResult;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;

public class EmptyIndexDeployOperation extends AbstractIndexOperation {

	private static Logger logger = Logger
			.getLogger(EmptyIndexDeployOperation.class);
	private String _indexName;
	private String _path;
	private int _replicationlevel;

	protected DIndexMetaData _indexMD;

	public EmptyIndexDeployOperation(String indexName, String path,
			int replicationlevel) {
		this._indexName = indexName;
		this._path = path;
		this._replicationlevel = replicationlevel;
		// The metadata is created once at construction, so the replication level passed in is
		// fixed for this operation.
		_indexMD = new DIndexMetaData(_indexName, _path, _replicationlevel);
	}

	@Override
	public MasterOperation.ExecutionInstruction getExecutionInstruction(
			List<MasterOperation> runningOperations) throws Exception {
		Iterator<MasterOperation> iterator = runningOperations.iterator();
		// Scans the running operations: a running deploy of the same index name cancels this one,
		// while operations of other types never block it.
		while (iterator.hasNext()) {
			MasterOperation operation = iterator.next();
			if (operation instanceof EmptyIndexDeployOperation) {
				EmptyIndexDeployOperation indexDeployOperation = (EmptyIndexDeployOperation) operation;
				if (indexDeployOperation.getInndexName().equals(_indexName)) {
					return MasterOperation.ExecutionInstruction.CANCEL;
				}
			}
		}
		return MasterOperation.ExecutionInstruction.EXECUTE;
	}

	public String getInndexName() {
		return _indexName;
	}

	public String getPath() {
		return _path;
	}

	/**
	 * 发布index
	 */
	@Override
	public List<OperationId> execute(MasterContext context,
			List<MasterOperation> runningOperations) throws Exception {
		InteractionProtocol protocol = context.getProtocol();

		// Clearing any earlier deploy error before publishing keeps a stale error out of the
		// published metadata.
		_indexMD.setDeployError(null);
		protocol.publishIndex(_indexMD);

		// Returning null means no node operations are dispatched, so nothing waits on nodes and
		// nodeOperationsComplete has no work.
		return null;

	}

	@Override
	public void nodeOperationsComplete(MasterContext context,
			List<OperationResult> results) throws Exception {

	}

}
