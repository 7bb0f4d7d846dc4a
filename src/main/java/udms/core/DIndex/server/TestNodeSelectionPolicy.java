/*
 * JUnit test that builds a ZooKeeper-backed node selector against the address in MockConf, starts
 * it, queries it once and stops it. Setup connects a ZooKeeperImpl and a ZkClient and loads
 * DIndexConfiguration from a file. It then prepares the ZooKeeper tree through
 * MockTestEnvironment. Only after that does it create the selection, passing it the protocol built
 * on that client.
 */
package udms.core.DIndex.server;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTestEnvironment;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestNodeSelectionPolicy {

	private static Logger logger = Logger.getLogger(TestNodeSelectionPolicy.class);
	/**
	 * These fields are static, yet init reassigns them before each test, so each test gets fresh
	 * instances.
	 */
	private static ZooKeeperItf zk;
	private static ZkClient zkClient;
	private static InteractionProtocol protocol;
	private static DIndexConfiguration dconf;
	private static IServerNodeSelection selection;

	/**
	 * Runs before every test and opens new ZooKeeper connections each time. Setup failures are
	 * logged or printed and then abort the test.
	 */
	@Before
	public void init() {
		//初始化zk
		try {
			zk = new ZooKeeperImpl(MockConf.ZK_IP+":"+MockConf.ZK_PORT, 30000);
		} catch (IOException e) {
			logger.error("Initial zookeeper failed");
			throw new IllegalStateException("Initial zookeeper failed", e);
		}
		zkClient = new ZkClient(MockConf.ZK_IP+":"+MockConf.ZK_PORT);
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		protocol = new InteractionProtocol(zkClient,dconf);
		try {
			MockTestEnvironment.createDIndexZkEnvironment(zk,zkClient);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Create test environment interrupted", e);
		} catch (KeeperException e) {
			e.printStackTrace();
			throw new IllegalStateException("Create test environment failed", e);
		}
		selection = new DefaultServerNodeSelection(protocol);
		selection.start();
	}

	@Test
	public void test() {
		// There are no assertions: the test passes unless a call throws, and a null result is only
		// logged.
		Map<String,List<String>> map = selection.getNode2ShardsByIndexNames(new String[]{""});
		if(map == null){logger.info("null");}
	}

	@After
	public void destroy() {
		// Stops the selection before closing the ZkClient that its protocol was built on.
		selection.stop();
		if (zkClient != null) {
			zkClient.close();
		}
	}

}
