/*
 * Test launcher that resets the /udms/dindex tree in ZooKeeper, starts a search server on its own
 * thread, and then deploys an index onto whatever search nodes are live. init deploys an empty
 * index through a master operation, reads shard names from the file system, assigns each shard to
 * a randomly chosen live node by writing both node-to-shard and shard-to-node paths directly into
 * ZooKeeper, and finally queues an add-shard operation. The test must call startSearchServer
 * before init, and a search node must register under the live-nodes path within the waiting
 * window.
 */
package udms.core.DIndex.search;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.I0Itec.zkclient.ZkClient;
import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;
import org.apache.zookeeper.KeeperException;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.SearchServerThread;
import udms.core.DIndex.ThreadSleep;
import udms.core.DIndex.ThreadSleep.TimeType;
import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.dexception.IndexDeployException;
import udms.core.DIndex.master.DSearchNodeManager;
import udms.core.DIndex.operation.mater.EmptyIndexDeployOperation;
import udms.core.DIndex.operation.mater.IndexAddShardOperation;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.DIndex.protocol.metadata.DIndexMetaData.Shard;
import udms.core.DIndex.server.DSearchServer;
import udms.core.DIndex.server.DefaultSearchNodeServer;
import udms.core.DIndex.server.DefaultServerNodeSelection;
import udms.core.DIndex.server.IServerNodeSelection;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.util.TimeCounter;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class StartSearchServer {
	
	private static Logger logger = Logger.getLogger(StartSearchServer.class);
	
	private static String[] indexNames = {"Index_1"};
	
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
		// Removing the whole tree discards earlier index, node and shard records, so each run
		// begins with no index metadata and init takes the deploy path.
		zkClient.deleteRecursive("/udms/dindex");
		tmodel = new MockTaskModel();
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		protocol = new InteractionProtocol(zkClient, dconf);
	}
	
	public static void init() {
		System.out.println("Warning: Please start search node in 60's or it will fail...");
		// This 60-second count is the window the warning above refers to for starting a search
		// node.
		TimeCounter.count(60);
		List<String> nodeList = zkClient.getChildren("/udms/dindex/nodes/live");
		// With no live nodes, nothing is deployed and init returns immediately.
		if (nodeList.size() == 0) {
			System.out.println("Sorry no nodes for server");
			return ;
		}

		// The fixed seed 47 makes shard placement repeat across runs when the live-node list comes
		// back in the same order.
		Random rand = new Random(47);
		for (String indexName : indexNames) {
			DIndexMetaData indexMD = protocol.getIndexMD(indexName);
			// Only a missing index is deployed; an existing one skips straight to the pause and
			// structure dump below.
			if (indexMD == null) {
				logger.info("index :" + indexName + " is null");
				protocol.addMasterOperation(new EmptyIndexDeployOperation(indexName, "/DIndex/" + indexName, 1));
				//wait for the empty index to be deployed
				ThreadSleep.sleep(20, TimeType.SECOND);
				// Metadata is re-read after the wait because the deploy runs asynchronously as a
				// queued master operation.
				indexMD = protocol.getIndexMD(indexName);
				IndexAddShardOperation operation = null;
				operation = new IndexAddShardOperation(indexName);
				try {
					List<Shard> shards = IndexAddShardOperation.readShardsFromFs(indexMD.getName(), indexMD.getPath());
					String ip = null;
					for (Shard shard : shards) {
						// Each shard picks a node independently, e.g. with 2 live nodes and 3
						// shards one node may receive all three and the other none.
						ip = nodeList.get(rand.nextInt(nodeList.size()));
						operation.addShard(shard.getName());
						// Node paths carry the ":6456" port suffix while the shard2nodes paths
						// below use the bare address from the live list.
						ZkUtil.createPath(zk, "/udms/dindex/search/node2shards/" + ip + ":6456/" + shard.getName());
						ZkUtil.createPath(zk, "/udms/dindex/search/shard2nodes/" + indexName + "/" + shard.getName() + "/" + ip);
					}
					ThreadSleep.sleep(10, TimeType.SECOND);
				}
				catch (IndexDeployException e) {
					e.printStackTrace();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				catch (KeeperException e) {
					e.printStackTrace();
				}
				// The operation is queued even after a caught exception, carrying only the shards
				// added before the failure.
				protocol.addMasterOperation(operation);
				
			}
			ThreadSleep.sleep(5, TimeType.SECOND);
			protocol.showStructure(true);
		}
	}
	
	/**
	 * Assembles the server from a node manager, a selection strategy shared by both the node
	 * server and DSearchServer, and a node server, then runs it on a SearchServerThread.
	 */
	public void startSearchServer() throws DIndexException, KeeperException, InterruptedException{
		DSearchNodeManager searchmaster = 
			new DSearchNodeManager(protocol, true, dconf);
		IServerNodeSelection selection = new DefaultServerNodeSelection(protocol);
		DefaultSearchNodeServer nodeServer = new DefaultSearchNodeServer(selection,tmodel);
		DSearchServer sserver = new DSearchServer(searchmaster, selection, nodeServer);
		SearchServerThread sthread = new SearchServerThread();
		sthread.setSearchServer(sserver);
		sthread.start();
		
		ThreadSleep.sleep(5, TimeType.SECOND);
	}
	
	@Test
	public void test() throws KeeperException, InterruptedException,
		DIndexException, ParseException {
		// The server starts before init so its components are already running when init queues
		// master operations; the hour-long sleep then keeps it alive.
		startSearchServer();
		init();	
		ThreadSleep.sleep(1, TimeType.HOUR);
	}
}
