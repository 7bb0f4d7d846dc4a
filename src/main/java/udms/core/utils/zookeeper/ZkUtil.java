package udms.core.utils.zookeeper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;

/**
 * Static helpers over {@link ZooKeeperItf}.
 */
public class ZkUtil {

	/**
	 * Opens a session and waits, at most sessionTimeout milliseconds, until it is connected.
	 */
	public static ZooKeeperItf connect(String connectString, int sessionTimeout)
			throws ZkConnectException {
		ZooKeeperImpl zk;
		try {
			zk = new ZooKeeperImpl(connectString, sessionTimeout);
		} catch (IOException e) {
			throw new ZkConnectException("Failed to connect to ZooKeeper "
					+ connectString, e);
		}

		final CountDownLatch connected = new CountDownLatch(1);
		Watcher connectWatcher = new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				if (event.getState() == Event.KeeperState.SyncConnected) {
					connected.countDown();
				}
			}
		};
		zk.addDefaultWatcher(connectWatcher);
		try {
			// The session may have connected before the watcher was added.
			if (!zk.isConnected()) {
				connected.await(sessionTimeout, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			zk.removeDefaultWatcher(connectWatcher);
		}

		if (!zk.isConnected()) {
			zk.close();
			throw new ZkConnectException("Failed to connect to ZooKeeper "
					+ connectString + " within " + sessionTimeout + " ms");
		}
		return zk;
	}

	/**
	 * Creates the node and each missing ancestor as empty PERSISTENT nodes. Nodes that already
	 * exist, or are created concurrently by someone else, are left as they are.
	 */
	public static void createPath(ZooKeeperItf zk, String path)
			throws KeeperException, InterruptedException {
		int pos = path.indexOf('/', 1);
		while (true) {
			String subPath = pos == -1 ? path : path.substring(0, pos);
			if (zk.exists(subPath, false) == null) {
				try {
					zk.create(subPath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
							CreateMode.PERSISTENT);
				} catch (KeeperException.NodeExistsException e) {
					// created concurrently
				}
			}
			if (pos == -1) {
				break;
			}
			pos = path.indexOf('/', pos + 1);
		}
	}
}
