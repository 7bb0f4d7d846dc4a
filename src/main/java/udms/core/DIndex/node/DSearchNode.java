/*
 * Runs one search node for its whole life. The constructor fixes the node name and builds the
 * context that operations use. start() publishes the node. On its first call it also redeploys the
 * shards already on disk and starts the monitor, and then it launches a worker thread. That worker
 * takes operations from the node's queue one at a time, runs each against the context and stores
 * the result back. disconnect() and start() switch only the worker and the live entry. shutdown()
 * also stops every content server and the monitor. _worker is guarded by the object's lock, and
 * the two server maps change only inside synchronized methods.
 */
package udms.core.DIndex.node;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.I0Itec.zkclient.exception.ZkInterruptedException;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.Server;
import org.apache.log4j.Logger;

import udms.core.DIndex.node.monitor.IMonitor;
import udms.core.DIndex.operation.node.NodeOperation;
import udms.core.DIndex.operation.node.OperationResult;
import udms.core.DIndex.operation.node.ShardRedeployOperation;
import udms.core.DIndex.protocol.ConnectedComponent;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.ClassUtil;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.process.model.api.TaskModel;

/**
 * A search node: it shows itself as live, runs the node operations the search master queues for
 * it, and serves its shards through content servers, each behind a Hadoop RPC server on the first
 * free port from the configured start port. The node is named by its host address, the name of
 * its operation queue; its shards are published as "host:port" of their content server.
 */
public class DSearchNode implements ConnectedComponent {

	private static final Logger logger = Logger.getLogger(DSearchNode.class);

	private final InteractionProtocol _protocol;
	private final TaskModel _model;
	private final DIndexConfiguration _conf;
	private final String _name;
	private final NodeContext _context;
	/**
	 * Both maps are keyed by content server class name, and startSearchServer and stopSearchServer
	 * fill and empty them together.
	 */
	private final Map<String, IContentServer> _contentServers = new HashMap<String, IContentServer>();
	private final Map<String, Server> _servers = new HashMap<String, Server>();
	/**
	 * Stays null until the first start, so a later start (reconnect) neither redeploys the local
	 * shards nor creates a second monitor.
	 */
	private IMonitor _monitor;
	/**
	 * Non-null exactly while the node takes operations, and read and written only under the
	 * object's lock.
	 */
	private Thread _worker;

	public DSearchNode(InteractionProtocol protocol, TaskModel model, DIndexConfiguration conf) {
		_protocol = protocol;
		_model = model;
		_conf = conf;
		try {
			// This address is the node name, the name of its operation queue and the host part of
			// every "host:port" shard entry; if it cannot be resolved, construction fails.
			_name = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
		// The context looks up the content server by the configured class name on each call, so it
		// yields null until startSearchServer has run for that class.
		_context = new NodeContext(this, protocol, new NodeShardManager(conf.getShardFolder()), conf.getServerClassName());
	}

	/**
	 * On the first start the shards installed before are served again and the monitor starts.
	 */
	public synchronized void start() {
		// A second start while the worker runs does nothing.
		if (_worker != null) {
			return;
		}
		_protocol.publishNode(this);
		if (_monitor == null) {
			Map<String, Collection<String>> installedShards = _context.getShardManager().getInstalledShards();
			if (installedShards == null) {
				logger.warn("the shards folder " + _conf.getShardFolder() + " could not be listed");
			} else {
				for (Map.Entry<String, Collection<String>> entry : installedShards.entrySet()) {
					try {
						// Runs one redeploy per index with that index's folder names, so folders
						// "orders#a" and "orders#b" give one operation for "orders"; its result is
						// dropped, and after an interrupt the flag is restored and the remaining
						// indices are still tried.
						new ShardRedeployOperation(entry.getValue(), entry.getKey()).execute(_context);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			_monitor = ClassUtil.newInstance(ClassUtil.forName(_conf.getMonitorClass(), IMonitor.class));
			_monitor.startMonitoring(_name, _protocol);
		}
		// The worker starts last, so queued operations run only after the local shards have been
		// redeployed.
		_worker = new OperationWorker();
		_worker.start();
		logger.info("search node " + _name + " started");
	}

	/**
	 * Stops taking operations and leaves the live nodes; the content servers keep serving.
	 */
	public void disconnect() {
		Thread worker;
		// The worker is detached under the lock but joined outside it, because a running operation
		// may call synchronized node methods such as getContentServer and would deadlock against a
		// join made under the lock.
		synchronized (this) {
			worker = _worker;
			_worker = null;
		}
		// Only the call that detached the worker unpublishes, so a repeated disconnect is a no-op.
		if (worker != null) {
			worker.interrupt();
			try {
				worker.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Unpublishing after the join keeps the node live until its current operation's result
			// is stored.
			_protocol.unpublishNode(this);
		}
	}

	public void reconnect() {
		start();
	}

	public void shutdown() {
		disconnect();
		// The keys are copied because stopSearchServer removes entries from the map, and a server
		// that fails to stop does not keep the others running.
		for (String serverClassName : _servers.keySet().toArray(new String[0])) {
			try {
				stopSearchServer(serverClassName);
			} catch (Exception e) {
				logger.warn("could not stop the content server " + serverClassName, e);
			}
		}
		if (_monitor != null) {
			_monitor.stopMonitoring();
		}
	}

	public synchronized boolean isRunning() {
		return _worker != null;
	}

	public String getName() {
		return _name;
	}

	public NodeContext getContext() {
		return _context;
	}

	public TaskModel getModel() {
		return _model;
	}

	public InteractionProtocol getProtocol() {
		return _protocol;
	}

	/**
	 * The RPC server of the content server of the configured class.
	 */
	public Server getRpcServer() {
		return getServer(_conf.getServerClassName());
	}

	/**
	 * Starts a content server of the class, unless one runs already, and returns it.
	 */
	public synchronized IContentServer startSearchServer(String serverClassName) throws Exception {
		IContentServer contentServer = _contentServers.get(serverClassName);
		if (contentServer == null) {
			contentServer = ClassUtil.newInstance(ClassUtil.forName(serverClassName, IContentServer.class));
			Server server = startRpcServer(contentServer);
			contentServer.init(_name + ":" + server.getListenerAddress().getPort());
			_servers.put(serverClassName, server);
			_contentServers.put(serverClassName, contentServer);
		}
		return contentServer;
	}

	private Server startRpcServer(Object instance) throws IOException {
		// There is no upper bound on the port. With start port 20000 already taken, the next try
		// is 20001, and only a BindException moves on to the next port.
		for (int port = _conf.getStartPort();; port++) {
			try {
				Server server = RPC.getServer(instance, _name, port, _conf.getRpcHandlerCount(), false,
						ConfigurationFactory.getConf());
				server.start();
				logger.info(instance.getClass().getSimpleName() + " serves on " + _name + ":" + port);
				return server;
			} catch (BindException e) {
				logger.debug("port " + port + " is taken");
			}
		}
	}

	public synchronized void stopSearchServer(String serverClassName) throws Exception {
		Server server = _servers.remove(serverClassName);
		IContentServer contentServer = _contentServers.remove(serverClassName);
		// For a class with no running server nothing is stopped.
		if (server != null) {
			server.stop();
			contentServer.shutdown();
		}
	}

	public synchronized Server getServer(String serverClassName) {
		return _servers.get(serverClassName);
	}

	public synchronized IContentServer getContentServer(String serverClassName) {
		return _contentServers.get(serverClassName);
	}

	@Override
	public String toString() {
		return "search node " + _name + " serving " + _contentServers.keySet();
	}

	private class OperationWorker extends Thread {

		OperationWorker() {
			super("DSearchNode " + _name + " operations");
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					String operationPath = _protocol.awaitNodeOperation(_name);
					// A RuntimeException becomes a failed result, so the master still gets an
					// answer. An InterruptedException instead ends the loop without storing a
					// result, which leaves the operation in the queue.
					NodeOperation operation = _protocol.getNodeOperation(operationPath);
					OperationResult result;
					try {
						result = operation.execute(_context);
					} catch (RuntimeException e) {
						logger.error("node operation " + operation + " failed", e);
						result = new OperationResult(_name, e);
					}
					// This also deletes the operation, so the next await finds the following one.
					_protocol.setNodeOperationResult(operationPath, result);
				}
			} catch (InterruptedException e) {
				// disconnected
			} catch (ZkInterruptedException e) {
				// disconnected
			}
		}
	}
}
