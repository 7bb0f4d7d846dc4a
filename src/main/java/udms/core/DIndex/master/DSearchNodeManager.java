/*
 * Runs master election and the master's work loop over ZooKeeper through the InteractionProtocol.
 * start registers a listener on the master path and tries to publish this manager as master.
 * Whenever that path is deleted, each running manager tries again, and a manager that succeeds
 * starts an OperationWorker thread. The worker takes master operations from the queue, runs them
 * one at a time, and hands each one the node results it waited for. stop, also called on
 * disconnect, ends the worker before giving up the master entry, and reconnect enters the election
 * anew.
 */
package udms.core.DIndex.master;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.exception.ZkInterruptedException;
import org.apache.log4j.Logger;

import udms.core.DIndex.operation.OperationId;
import udms.core.DIndex.operation.mater.MasterOperation;
import udms.core.DIndex.operation.mater.MasterOperation.ExecutionInstruction;
import udms.core.DIndex.operation.node.OperationResult;
import udms.core.DIndex.protocol.ConnectedComponent;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.ClassUtil;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.util.DIndexConfiguration.DIndexPath;
import udms.core.DIndex.util.DefaultNameSpaceImpl;

/**
 * The search master. One manager at a time is the master, published in ZooKeeper as
 * "<host>_<start time>"; the others wait until that node goes. The master runs the master
 * operations of its queue one after the other, waiting for the answers of the node operations an
 * operation hands out while their nodes are live.
 */
public class DSearchNodeManager implements ConnectedComponent {

	private static final Logger logger = Logger.getLogger(DSearchNodeManager.class);

	private final InteractionProtocol _protocol;
	private final boolean _createNameSpace;
	private final DIndexConfiguration _conf;
	private final MasterContext _context;
	private final String _name;
	/**
	 * True until start and after stop, so a listener event on a stopped manager cannot make it
	 * master.
	 */
	private volatile boolean _stopped = true;
	private Thread _worker;

	/**
	 * @param createNameSpace whether start() creates the DIndex folders in ZooKeeper first
	 */
	public DSearchNodeManager(InteractionProtocol protocol, boolean createNameSpace, DIndexConfiguration conf) {
		_protocol = protocol;
		_createNameSpace = createNameSpace;
		_conf = conf;
		// Loads and instantiates the deploy policy class named in the configuration once; every
		// operation reaches it through the context.
		_context = new MasterContext(protocol, ClassUtil.newInstance(ClassUtil.forName(conf.getDeployPolicy(), IDeployPolicy.class)));
		try {
			_name = InetAddress.getLocalHost().getHostAddress() + "_" + System.currentTimeMillis();
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	public String getName() {
		return _name;
	}

	public synchronized void start() {
		_stopped = false;
		if (_createNameSpace) {
			// Creates the default folders before anything registers or publishes under them.
			new DefaultNameSpaceImpl(_conf).createDefaultNameSpace(_protocol.getZkClient());
		}
		_protocol.registerDataListener(this, DIndexPath.MASTER, null, new IZkDataListener() {
			@Override
			public void handleDataChange(String dataPath, Object data) {
			}

			@Override
			public void handleDataDeleted(String dataPath) {
				// Every waiting manager reacts to the master node disappearing, as happens when
				// the current master stops.
				becomeMaster();
			}
		});
		// Tries at once as well, because the listener reacts only to a later deletion.
		becomeMaster();
	}

	private synchronized void becomeMaster() {
		// Checking the stopped flag and the worker under the lock means a manager starts at most
		// one worker, even when start and the listener race.
		if (!_stopped && _worker == null && _protocol.publishMaster(this)) {
			logger.info(_name + " is the search master");
			_worker = new OperationWorker();
			_worker.start();
		}
	}

	public void stop() {
		Thread worker;
		// Takes the worker out under the lock but joins it outside, so becomeMaster calls from the
		// listener are not held up meanwhile.
		synchronized (this) {
			_stopped = true;
			worker = _worker;
			_worker = null;
		}
		_protocol.unregisterComponent(this);
		if (worker != null) {
			worker.interrupt();
			try {
				worker.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The master entry is removed only after the worker has finished, and only if this
			// manager was master. Another manager therefore cannot become master while this one
			// still runs an operation.
			_protocol.unpublishMaster(this);
		}
	}

	@Override
	public void disconnect() {
		stop();
	}

	@Override
	public void reconnect() {
		start();
	}

	private List<OperationResult> waitForResults(List<OperationId> operationIds) throws InterruptedException {
		List<OperationResult> results = new ArrayList<OperationResult>();
		for (OperationId operationId : operationIds) {
			OperationResult result;
			// Polls every 100 ms until the node's result arrives or the node leaves the live set.
			// A node that went away contributes null, so the list keeps one entry per id, in
			// order.
			while ((result = _protocol.takeNodeOperationResult(operationId)) == null
					&& _protocol.getLiveNodes().contains(operationId.getNodeName())) {
				Thread.sleep(100);
			}
			results.add(result);
		}
		return results;
	}

	private class OperationWorker extends Thread {

		OperationWorker() {
			super("DSearchNodeManager " + _name + " operations");
		}

		@Override
		public void run() {
			// Operations run one at a time here, so the list of running operations passed to them
			// stays empty.
			List<MasterOperation> runningOperations = Collections.emptyList();
			try {
				while (!isInterrupted()) {
					MasterOperation operation = _protocol.takeMasterOperation();
					try {
						// A cancelled operation is dropped without running.
						if (operation.getExecutionInstruction(runningOperations) == ExecutionInstruction.CANCEL) {
							logger.info("cancelled master operation " + operation);
							continue;
						}
						List<OperationId> operationIds = operation.execute(_context, runningOperations);
						// An operation that hands out no node operations returns null and is
						// finished at once.
						if (operationIds != null) {
							operation.nodeOperationsComplete(_context, waitForResults(operationIds));
						}
					} catch (InterruptedException e) {
						// Interrupts go to the outer handler, which ends the loop; any other
						// failure is logged and the next operation is taken.
						throw e;
					} catch (ZkInterruptedException e) {
						throw e;
					} catch (Exception e) {
						logger.error("master operation " + operation + " failed", e);
					}
				}
			} catch (InterruptedException e) {
				// stopped
			} catch (ZkInterruptedException e) {
				// stopped
			}
		}
	}
}
