/*
 * Test launcher that starts one DSearchNode on its own NodeThread and then keeps the JVM alive for
 * an hour so the node stays available to a search server. The static block opens two ZooKeeper
 * connections, wipes the local index store directory and builds the shared InteractionProtocol
 * before any test runs. startSearchNode needs those statics, so it only works after class
 * initialization has completed.
 */
package udms.core.DIndex.search;

import java.io.File;
import java.io.IOException;

import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;
import org.apache.zookeeper.KeeperException;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.NodeThread;
import udms.core.DIndex.ThreadSleep;
import udms.core.DIndex.ThreadSleep.TimeType;
import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.node.DSearchNode;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.util.FileUtil;
import udms.core.DIndex.util.TimeCounter;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class StartSearchNode {
	
	private static Logger logger = Logger.getLogger(StartSearchNode.class);
	
	private static ZooKeeperItf zk;
	private static ZkClient zkClient;
	private static InteractionProtocol protocol;
	private static DIndexConfiguration dconf;

	private static MockTaskModel tmodel;
	
	static {
		try {
			zk = new ZooKeeperImpl(MockConf.ZK_IP + ":" + MockConf.ZK_PORT , 30000);
		} catch (IOException e) {
			logger.error("Initial failed");
		}
		zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
		// The local store is cleared before the protocol and node exist, so each run starts the
		// node with no leftover shard files.
		clean();
		tmodel = new MockTaskModel();
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		protocol = new InteractionProtocol(zkClient, dconf);
	}
	
	public NodeThread startSearchNode() throws KeeperException, InterruptedException{
		DSearchNode node = new DSearchNode(protocol, tmodel, dconf);
		NodeThread nodethread = new NodeThread();
		nodethread.setNode(node);
		nodethread.start();
		// The five-second pause gives the node thread time to start before the caller proceeds.
		ThreadSleep.sleep(5, TimeType.SECOND);
		return nodethread;
	}
	
	private static void clean() {
		//clean indexstore directory
		FileUtil.deleteDirectory(new File("D:/DIndex/SearchNode"));
	}
	
	@Test
	public void test() throws KeeperException, InterruptedException,
		DIndexException, ParseException {
		startSearchNode();
		
		TimeCounter.count(20);
		// The hour-long sleep keeps the test, and with it the node thread, running so a separately
		// started search server can use it.
		ThreadSleep.sleep(1, TimeType.HOUR);
	}
}
