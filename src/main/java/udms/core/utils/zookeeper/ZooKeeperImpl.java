/*
 * Puts one ZooKeeper client session behind ZooKeeperItf, and most calls go straight through to it,
 * so their results and exceptions are the session's own. The session is built with an internal
 * watcher that hands each event to whatever watchers are registered at that moment, which is how
 * ZkUtil.connect learns of SyncConnected. retryOperation runs a caller's operation again after a
 * lost connection, and close ends the session.
 */
package udms.core.utils.zookeeper;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

/**
 * {@link ZooKeeperItf} over one org.apache.zookeeper.ZooKeeper session. The events of the
 * session's default watcher are handed to every registered default watcher.
 */
public class ZooKeeperImpl implements ZooKeeperItf {
	private static Logger log = Logger.getLogger(ZooKeeperImpl.class);

	/** Attempts made by retryOperation before a ConnectionLossException is thrown. */
	private static final int MAX_ATTEMPTS = 5;

	/** Pause between two attempts of retryOperation, in milliseconds. */
	private static final long RETRY_SLEEP = 500;

	/**
	 * The copy-on-write set lets watchers be added or removed from other threads while the
	 * dispatcher iterates. Each pass sees a snapshot, and a watcher added twice is kept once, so
	 * it gets each event once.
	 */
	private final Set<Watcher> defaultWatchers = new CopyOnWriteArraySet<Watcher>();

	private final ZooKeeper delegate;

	public ZooKeeperImpl(String connectString, int sessionTimeout)
			throws IOException {
		// The field initialiser fills defaultWatchers before this body runs, so events that arrive
		// as soon as the session starts find the set ready. The session connects in the
		// background, so this constructor returns before it is connected.
		delegate = new ZooKeeper(connectString, sessionTimeout,
				new DefaultWatcherDispatcher());
	}

	/** Whether the session is currently connected. */
	public boolean isConnected() {
		return delegate.getState().isConnected();
	}

	@Override
	public String create(String path, byte[] data, List<ACL> acl,
			CreateMode createMode) throws KeeperException, InterruptedException {
		return delegate.create(path, data, acl, createMode);
	}

	@Override
	public void delete(String path, int version) throws KeeperException,
			InterruptedException {
		delegate.delete(path, version);
	}

	@Override
	public Stat exists(String path, boolean watch) throws KeeperException,
			InterruptedException {
		return delegate.exists(path, watch);
	}

	@Override
	public Stat exists(String path, Watcher watcher) throws KeeperException,
			InterruptedException {
		return delegate.exists(path, watcher);
	}

	@Override
	public List<String> getChildren(String path, boolean watch)
			throws KeeperException, InterruptedException {
		return delegate.getChildren(path, watch);
	}

	@Override
	public List<String> getChildren(String path, Watcher watcher)
			throws KeeperException, InterruptedException {
		return delegate.getChildren(path, watcher);
	}

	@Override
	public List<String> getChildren(String path, Watcher watcher, Stat stat)
			throws KeeperException, InterruptedException {
		return delegate.getChildren(path, watcher, stat);
	}

	@Override
	public byte[] getData(String path, boolean watch, Stat stat)
			throws KeeperException, InterruptedException {
		return delegate.getData(path, watch, stat);
	}

	@Override
	public byte[] getData(String path, Watcher watcher, Stat stat)
			throws KeeperException, InterruptedException {
		return delegate.getData(path, watcher, stat);
	}

	@Override
	public Stat setData(String path, byte[] data, int version)
			throws KeeperException, InterruptedException {
		return delegate.setData(path, data, version);
	}

	@Override
	public <T> T retryOperation(ZooKeeperOperation<T> operation)
			throws KeeperException, InterruptedException {
		// Only ConnectionLossException is retried. Any other KeeperException, or an
		// InterruptedException from the sleep, leaves at once. Example: if attempts 1 to 3 lose
		// the connection and attempt 4 succeeds, the sleeps total 1500 ms.
		KeeperException.ConnectionLossException lastException = null;
		for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
			try {
				return operation.execute();
			} catch (KeeperException.ConnectionLossException e) {
				lastException = e;
				log.warn("ZooKeeper connection lost, attempt " + attempt
						+ " of " + MAX_ATTEMPTS);
				// There is no pause after the fifth attempt. Five losses in a row sleep 4 × 500 =
				// 2000 ms and then throw the fifth exception.
				if (attempt < MAX_ATTEMPTS) {
					Thread.sleep(RETRY_SLEEP);
				}
			}
		}
		// This is reached only when all attempts have failed, and each failure set lastException,
		// so it is never null here.
		throw lastException;
	}

	@Override
	public void addDefaultWatcher(Watcher watcher) {
		defaultWatchers.add(watcher);
	}

	@Override
	public void removeDefaultWatcher(Watcher watcher) {
		defaultWatchers.remove(watcher);
	}

	@Override
	public void close() {
		try {
			delegate.close();
		} catch (InterruptedException e) {
			log.error("Interrupted while closing the ZooKeeper session.");
			// close declares no exception, so the interrupt flag is set again for the caller to
			// see.
			Thread.currentThread().interrupt();
		}
	}

	/** Hands every event of the session's default watcher to the registered watchers. */
	private class DefaultWatcherDispatcher implements Watcher {
		@Override
		public void process(WatchedEvent event) {
			for (Watcher watcher : defaultWatchers) {
				// Each watcher is guarded on its own, so one that throws does not keep the event
				// from the rest or send the error into the client's event thread.
				try {
					watcher.process(event);
				} catch (Throwable t) {
					log.error("Default watcher failed on event " + event, t);
				}
			}
		}
	}
}
