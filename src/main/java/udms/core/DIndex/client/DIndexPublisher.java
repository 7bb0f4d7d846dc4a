/*
 * Sends one reflective RPC method to every node that holds the wanted shards and collects the
 * answers into a ClientResult. broadcastToIndices asks the node selection for a node-to-shards
 * map, and singlecast builds a one-entry map. Both go through broadcast, which stamps a call time,
 * submits one task per node to a shared cached thread pool, and waits for all tasks against one
 * deadline. Tasks reach nodes through proxies that getProxy caches per node. close shuts the pool
 * down and stops every cached proxy.
 */
package udms.core.DIndex.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.VersionedProtocol;

import udms.core.DIndex.ThreadSleep;
import udms.core.DIndex.util.ConfigurationFactory;

/**
 * Calls one method of the nodes' RPC protocol on every node ("host:port") that serves the shards
 * wanted, in parallel, each call getting that node's shards as the argument at shardArgIdx, and
 * gathers the answers that come within the timeout.
 */
public class DIndexPublisher {

	private final DClientNodeSelection _selection;
	private final Class<? extends VersionedProtocol> _protocolClass;
	/**
	 * Proxies keyed by the "host:port" node string; getProxy and close guard the map with the lock
	 * on this publisher.
	 */
	private final Map<String, VersionedProtocol> _proxies = new HashMap<String, VersionedProtocol>();
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	/**
	 * Start times in milliseconds of recent broadcasts, oldest first. Both broadcast and
	 * getQueryPerMinute trim it to the last minute, each under this list's own lock.
	 */
	private final LinkedList<Long> _callTimes = new LinkedList<Long>();

	public DIndexPublisher(DClientNodeSelection selection, Class<? extends VersionedProtocol> protocolClass) {
		_selection = selection;
		_protocolClass = protocolClass;
	}

	public <T> ClientResult<T> broadcastToIndices(long timeout, Method method, int shardArgIdx, String[] indexNames,
			Object... args) {
		Map<String, List<String>> node2Shards = _selection.getNode2ShardsByIndexNames(indexNames);
		// A null map from the selection counts as no nodes, which gives an empty, closed result.
		return broadcast(timeout, method, shardArgIdx, node2Shards == null ? new HashMap<String, List<String>>() : node2Shards, args);
	}

	public <T> ClientResult<T> singlecast(long timeout, Method method, int shardArgIdx, String node, String shard,
			Object... args) {
		// Sends to exactly one node, with that single shard as the shard argument.
		return broadcast(timeout, method, shardArgIdx, Collections.singletonMap(node, Collections.singletonList(shard)), args);
	}

	private <T> ClientResult<T> broadcast(long timeout, final Method method, int shardArgIdx,
			Map<String, List<String>> node2Shards, Object... args) {
		synchronized (_callTimes) {
			long now = System.currentTimeMillis();
			// Stamps older than a minute are dropped before the new one is added, so the list
			// holds only recent calls.
			while (!_callTimes.isEmpty() && _callTimes.getFirst() < now - ThreadSleep.MINUTE) {
				_callTimes.removeFirst();
			}
			_callTimes.add(now);
		}
		final ClientResult<T> result = new ClientResult<T>();
		List<Future<?>> calls = new ArrayList<Future<?>>();
		for (final Map.Entry<String, List<String>> entry : node2Shards.entrySet()) {
			// Each node gets its own copy of the arguments because the slot at shardArgIdx is
			// overwritten with that node's shards. Example: args (query, null) with shardArgIdx 1
			// and node shards [a, b] become (query, [a, b]) for that node only.
			final Object[] nodeArgs = args.clone();
			nodeArgs[shardArgIdx] = entry.getValue().toArray(new String[entry.getValue().size()]);
			calls.add(_executor.submit(new Runnable() {
				@Override
				@SuppressWarnings("unchecked")
				public void run() {
					try {
						// Successes and failures both go to the shared result. An
						// InvocationTargetException is unwrapped, so the recorded error is the
						// exception the server call threw, not the reflection wrapper.
						result.addResult((T) method.invoke(getProxy(entry.getKey()), nodeArgs), entry.getValue());
					} catch (InvocationTargetException e) {
						result.addError(e.getCause(), entry.getValue());
					} catch (Exception e) {
						result.addError(e, entry.getValue());
					}
				}
			}));
		}
		// One deadline covers all calls, and each get waits only for the time left. With timeout
		// 10000 and a first node taking 7000 ms, the remaining nodes share 3000 ms; once the
		// deadline has passed, the wait is 0.
		long deadline = System.currentTimeMillis() + timeout;
		try {
			for (Future<?> call : calls) {
				call.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			}
		} catch (TimeoutException e) {
			// On the first timeout the remaining calls are no longer awaited. They keep running,
			// but the close below makes their late answers count for nothing.
			result.addError(e, Collections.<String>emptyList());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees it.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			result.addError(e.getCause(), Collections.<String>emptyList());
		}
		// Closing before returning fixes the result: tasks still running can no longer add to it.
		result.close();
		return result;
	}

	private synchronized VersionedProtocol getProxy(String node) throws IOException {
		VersionedProtocol proxy = _proxies.get(node);
		if (proxy == null) {
			// Node strings are "host:port"; for example, "node1:20000" gives host node1 and port
			// 20000.
			String[] hostAndPort = node.split(":");
			proxy = RPC.getProxy(_protocolClass, 0L, new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1])),
					ConfigurationFactory.getConf());
			_proxies.put(node, proxy);
		}
		return proxy;
	}

	/**
	 * The number of calls made in the last minute.
	 */
	public double getQueryPerMinute() {
		synchronized (_callTimes) {
			while (!_callTimes.isEmpty() && _callTimes.getFirst() < System.currentTimeMillis() - ThreadSleep.MINUTE) {
				_callTimes.removeFirst();
			}
			return _callTimes.size();
		}
	}

	public synchronized void close() {
		_executor.shutdownNow();
		for (VersionedProtocol proxy : _proxies.values()) {
			RPC.stopProxy(proxy);
		}
		_proxies.clear();
	}
}
