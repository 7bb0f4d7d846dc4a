/*
 * Starts a DSearchServer on its own thread against a live ZooKeeper and, after a pause, calls
 * showStructure on the protocol. The static block opens the connections, builds the protocol and
 * creates the DIndex ZooKeeper environment before any test runs; failures there are only logged or
 * printed. In the test, one DefaultServerNodeSelection instance is passed to both the node server
 * and the DSearchServer, so both go through the same selection over the shared protocol. Nothing
 * is asserted; the result is checked by inspection only.
 */
package udms.core.DIndex.master;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.MockTestEnvironment;
import udms.core.DIndex.SearchServerThread;
import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.server.DSearchServer;
import udms.core.DIndex.server.DefaultSearchNodeServer;
import udms.core.DIndex.server.DefaultServerNodeSelection;
import udms.core.DIndex.server.IServerNodeSelection;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.writer.IndexWriterExecutor;
import udms.core.DIndex.writer.TestIndexWriterExecutor_2;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestDSearchServer {
	public static String INDEX_DIR = "D:\\DIndex\\DIndexTest";
	private static Logger logger = Logger
			.getLogger(TestIndexWriterExecutor_2.class);
	private static ZooKeeperItf zk;

	private static ZkClient zkClient;
	private static InteractionProtocol protocol;
	private static DIndexConfiguration dconf;
	private static MockTaskModel tmodel;

	private static String[] definitionIds = { "Index_Id1", "Index_Id2",
			"Index_Id3", "Index_Id4", "Index_Id5" };

	private static String[] shards = { "shard1", "shard2", "shard3", "shard4",
			"shard5" };

	private static List<IndexWriterExecutor> executors;
	private static Random rand = new Random(47);

	static {
		try {
			zk = new ZooKeeperImpl(MockConf.ZK_IP + ":" + MockConf.ZK_PORT,
					30000);
		} catch (IOException e) {
			logger.error("Initial zookeeper failed");
		}
		zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		tmodel = new MockTaskModel();
		protocol = new InteractionProtocol(zkClient, dconf);
		try {
			// Interrupt and KeeperException failures are printed and the class still loads, so the
			// test can run against an incomplete environment.
			MockTestEnvironment.createDIndexZkEnvironment(zk, zkClient);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (KeeperException e) {
			e.printStackTrace();
		}
	}

	@Test
	public void testDSearchServer() throws DIndexException, KeeperException,
			InterruptedException {
		DSearchNodeManager master = new DSearchNodeManager(protocol, true,
				dconf);

		IServerNodeSelection selection = new DefaultServerNodeSelection(
				protocol);
		DefaultSearchNodeServer nodeServer = new DefaultSearchNodeServer(
				selection, tmodel);
		// The manager, the shared selection and the node server are combined into the search
		// server, which the thread then runs.
		DSearchServer sserver = new DSearchServer(master, selection, nodeServer);

		SearchServerThread serverthread = new SearchServerThread();
		serverthread.setSearchServer(sserver);
		serverthread.start();
		// Gives the server thread 15 seconds to run before showStructure is called; the thread is
		// not stopped by this test.
		Thread.sleep(15000);

		protocol.showStructure(true);
	}
}
