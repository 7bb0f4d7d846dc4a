package udms.core.utils.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Needs a ZooKeeper server on 127.0.0.1:2181.
 */
public class TestZooKeeperImpl {
	private static final String ZK = "127.0.0.1:2181";
	private static final String ROOT = "/udms_test_zkutil";

	private ZooKeeperItf zk;

	@Before
	public void setUp() throws Exception {
		zk = ZkUtil.connect(ZK, 30000);
	}

	@After
	public void tearDown() throws Exception {
		deleteRecursive(ROOT);
		zk.close();
	}

	@Test
	public void createPathCreatesDeepPath() throws Exception {
		String path = ROOT + "/a/b/c";
		ZkUtil.createPath(zk, path);
		assertNotNull(zk.exists(ROOT + "/a", false));
		assertNotNull(zk.exists(path, false));
		// A second call on an existing path is a no-op.
		ZkUtil.createPath(zk, path);
		assertNotNull(zk.exists(path, false));
	}

	@Test
	public void defaultWatcherSeesEvent() throws Exception {
		final CountDownLatch created = new CountDownLatch(1);
		Watcher watcher = new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				if (event.getType() == Event.EventType.NodeCreated
						&& (ROOT + "/watched").equals(event.getPath())) {
					created.countDown();
				}
			}
		};
		zk.addDefaultWatcher(watcher);
		try {
			ZkUtil.createPath(zk, ROOT);
			// exists(path, true) leaves the watch on the default watchers.
			zk.exists(ROOT + "/watched", true);
			ZkUtil.createPath(zk, ROOT + "/watched");
			assertTrue(created.await(10, TimeUnit.SECONDS));
		} finally {
			zk.removeDefaultWatcher(watcher);
		}
	}

	@Test
	public void retryOperationReturnsValue() throws Exception {
		ZkUtil.createPath(zk, ROOT + "/retry");
		Integer children = zk.retryOperation(new ZooKeeperOperation<Integer>() {
			@Override
			public Integer execute() throws KeeperException, InterruptedException {
				return zk.getChildren(ROOT, false).size();
			}
		});
		assertEquals(Integer.valueOf(1), children);
	}

	private void deleteRecursive(String path) throws Exception {
		if (zk.exists(path, false) == null) {
			return;
		}
		for (String child : zk.getChildren(path, false)) {
			deleteRecursive(path + "/" + child);
		}
		zk.delete(path, -1);
	}
}
