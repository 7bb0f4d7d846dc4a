/*
 * Drives an end-to-end run of a search node, a search server and an index deployment against a
 * live ZooKeeper, using fixed sleeps rather than readiness checks to order the steps. Class
 * initialisation wipes the /udms/dindex tree and the local shard folder, then builds the ZooKeeper
 * clients, configuration and protocol that every method shares. The test starts the node thread,
 * then the server thread, then init. init queues master operations that deploy an empty index and
 * add the shards read from its path, and it writes node-to-shard and shard-to-node entries for
 * this host. query can then count and fetch hits through the master's client port.
 */
package udms.core.DIndex.node;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;
import org.apache.zookeeper.KeeperException;
import org.junit.Test;

import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.NodeThread;
import udms.core.DIndex.SearchServerThread;
import udms.core.DIndex.ThreadSleep;
import udms.core.DIndex.ThreadSleep.TimeType;
import udms.core.DIndex.client.DClientNodeSelection;
import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.dexception.IndexDeployException;
import udms.core.DIndex.index.impl.lucene.DLuceneClient;
import udms.core.DIndex.index.impl.lucene.Hit;
import udms.core.DIndex.index.impl.lucene.Hits;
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
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.util.FileUtil;
import udms.core.DIndex.util.TimeCounter;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestSearchNode {

	private static Logger logger = Logger.getLogger(TestSearchNode.class);
	/**
	 * Only one index is deployed, so every loop over indexes in init runs once.
	 */
	private static String[] indexNames = new String[] { "Index_1" };
	/**
	 * These twelve names are used only to build the shard2nodes paths in init; they are not the
	 * shard names read from the file system.
	 */
	private static String[] shardNames = new String[] { "January", "Feburary",
			"March", "April", "May", "June", "July", "August", "Setember",
			"October", "November", "December" };

	private static ZooKeeperItf zk;
	private static ZkClient zkClient;
	private static InteractionProtocol protocol;
	private static Configuration conf;
	private static DIndexConfiguration dconf;
	private static MockTaskModel tmodel;
	/**
	 * Every static field is set once when the class loads and is shared by all methods, so each
	 * test method sees the same protocol and clients.
	 */
	private static String localIP;
	static {
		// If the ZooKeeper connection or the local address lookup throws, only an error is logged
		// and the remaining setup still runs, leaving zk or localIP unset.
		try {
			zk = new ZooKeeperImpl(MockConf.ZK_IP + ":" + MockConf.ZK_PORT,
					30000);
			localIP = InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			logger.error("Initial failed");
		}
		zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
		// clean runs before the protocol is built, so the protocol starts on an empty /udms/dindex
		// tree.
		clean();
		tmodel = new MockTaskModel();
		conf = ConfigurationFactory.getConf();
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		protocol = new InteractionProtocol(zkClient, dconf);
	}
	
	/**
	 * 初始化索引，主要是模拟了假数据在初始化中
	 */
	public static void init() {

		for (String indexName : indexNames) {
			String path = "/DIndex/" + indexName;
			DIndexMetaData indexMD = protocol.getIndexMD(indexName);
			// Deployment happens only when the index has no metadata yet; if metadata already
			// exists, the shard operations are skipped and only the shard2nodes paths are written.
			if (indexMD == null) {
				logger.info("index :" + indexName + " is null");
				protocol.addMasterOperation(new EmptyIndexDeployOperation(
						indexName, "/DIndex/" + indexName, 1));
				// The fixed 20-second wait gives the master time to run the deploy operation and
				// publish the metadata that the next line reads back.
				ThreadSleep.sleep(20, TimeType.SECOND);
				indexMD = protocol.getIndexMD(indexName);
				IndexAddShardOperation operation = null;
				operation = new IndexAddShardOperation(indexName);

				try {
					List<Shard> shards = IndexAddShardOperation
							.readShardsFromFs(indexMD.getName(),
									indexMD.getPath());
					// Every shard found under the index path is both requested on the operation
					// and registered in node2shards under this host at port 12345.
					for (Shard shard : shards) {
						operation.addShard(shard.getName());

						ZkUtil.createPath(
								zk,
								"/udms/dindex/search/node2shards/" + localIP
										+ ":" + 12345 + "/" + shard.getName());
					}
					ThreadSleep.sleep(10, TimeType.SECOND);
				} catch (IndexDeployException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (KeeperException e) {
					e.printStackTrace();
				}

				// The add-shard operation is queued even when reading shards threw, and it then
				// carries only the shards added before the exception.
				protocol.addMasterOperation(operation);

			}
			ThreadSleep.sleep(5, TimeType.SECOND);
			protocol.showStructure(true);
			// Registers this host under each listed shard name in shard2nodes, whether or not the
			// index was deployed in this call.
			for (String shardName : shardNames) {
				try {
					ZkUtil.createPath(zk,
							"/udms/dindex/search/shard2nodes/" + indexName
									+ "/" + shardName + "/" + localIP);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (KeeperException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 启动SearchServer(也就是DSearchServer)
	 * @throws DIndexException
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void startSearchServer() throws DIndexException, KeeperException,
			InterruptedException {
		// Builds the server stack from the shared protocol and task model; the node server and the
		// DSearchServer both receive the same selection object.
		DSearchNodeManager searchmaster = new DSearchNodeManager(protocol,
				true, dconf);
		IServerNodeSelection selection = new DefaultServerNodeSelection(
				protocol);
		DefaultSearchNodeServer nodeServer = new DefaultSearchNodeServer(
				selection, tmodel);
		DSearchServer sserver = new DSearchServer(searchmaster, selection,
				nodeServer);

		SearchServerThread sthread = new SearchServerThread();
		sthread.setSearchServer(sserver);
		sthread.start();
		// The 5-second pause gives the server thread time to start before the caller goes on;
		// nothing checks that it did.
		ThreadSleep.sleep(5, TimeType.SECOND);
	}

	/**
	 * 执行的方法，启动了一个搜索节点（DSearchNode）
	 * @return
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public NodeThread startSearchNode() throws KeeperException,
			InterruptedException {
		DSearchNode node = new DSearchNode(protocol, tmodel, dconf);
		// The node runs on its own thread, and the thread is returned so a caller can keep a
		// handle on it; the 5-second pause only gives it time to start.
		NodeThread nodethread = new NodeThread();
		nodethread.setNode(node);
		nodethread.start();
		ThreadSleep.sleep(5, TimeType.SECOND);
		return nodethread;
	}

	/**
	 * 查询的方法
	 * @param times
	 * @throws ParseException
	 * @throws DIndexException
	 */
	public void query(int times) throws ParseException, DIndexException {
		logger.debug("=====================================");
		logger.debug("           start query(" + times + ") ");
		logger.debug("=====================================");
		// The master entry's data holds the host before the first underscore, so a value like
		// host_suffix yields host, which is then dialled on port 6456.
		String ip = zkClient.readData("/udms/dindex/master").toString();
		ip = ip.split("_")[0];
		//构造查询客户端
		DClientNodeSelection selection = new DClientNodeSelection(ip, 6456);
		DLuceneClient client = new DLuceneClient(selection, dconf);
		// The default field is empty, so the query names its field explicitly; KeywordAnalyzer
		// keeps the term as a single token.
		Query query = new QueryParser(Version.LUCENE_30, "",
				new KeywordAnalyzer()).parse("content:爱");
		// The timing covers both the count and the top-50 search; dividing by 1000.0 turns, for
		// example, 1500 ms into 1.5 sec.
		long start = System.currentTimeMillis();
		int hitsSize = client.count(query, indexNames);
		Hits hits = client.search(query, indexNames, 50);
		long end = System.currentTimeMillis();
		logger.info(hitsSize + " Hits found in " + ((end - start) / 1000.0)
				+ "sec.");

		for (Hit hit : hits.getHits()) {
			logger.info(hit.getDocId() + " , " + hit.getNode() + " , "
					+ hit.getScore() + " , " + hit.getShard() + ", "
					+ hit.getCdsId());
		}
	}

	private static void clean() {
		logger.info("delete directory on zk: /udms/dindex");
		// Removes the whole /udms/dindex tree and the local search-node shard directory, so each
		// run starts from nothing.
		zkClient.deleteRecursive("/udms/dindex");
		FileUtil.deleteDirectory(new File("D:/DIndex/SearchNode"));
	}

	/**
	 * 测试，一开始启动搜索节点，之后启动搜索服务
	 * 最后再开始初始化索引
	 * @throws KeeperException
	 * @throws InterruptedException
	 * @throws DIndexException
	 * @throws ParseException
	 */
	@Test
	public void test() throws KeeperException, InterruptedException,
			DIndexException, ParseException {
		// The node and the server are up before init queues operations, so the master can hand the
		// new shards to a running node; query is not called here.
		startSearchNode();
		startSearchServer();
		init();
		TimeCounter.count(20);
		// Sleeps for an hour to keep the background threads running so the deployment can be
		// watched.
		ThreadSleep.sleep(1, TimeType.HOUR);
	}
}
