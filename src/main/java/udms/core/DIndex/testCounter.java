/*
 * Manual integration tests that run DIndexMaster instances against a live ZooKeeper, HBase and
 * HDFS setup, plus a few helpers that inspect Lucene index directories. The static initializer
 * builds the shared ZooKeeper clients, task model, task pool and InteractionProtocol that the
 * ZooKeeper scenarios use, so it must finish before any counterThread is built. Most scenarios
 * follow the same order: delete /katta and reset the tree with clearAll, add subscription and
 * listener nodes, start one or more counterThread wrappers, then sleep and print the tree with
 * showStructure so the masters' reactions can be read off the console. Several scenarios end in an
 * endless print loop and only finish when the process is stopped.
 */
package udms.core.DIndex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriter.MaxFieldLength;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.KeeperException.NodeExistsException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooDefs.Ids;
import org.junit.Test;

import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.master.DIndexMaster;
import udms.core.DIndex.master.DSearchNodeManager;
import udms.core.DIndex.node.DSearchNode;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.server.DSearchServer;
import udms.core.DIndex.server.DefaultSearchNodeServer;
import udms.core.DIndex.server.DefaultServerNodeSelection;
import udms.core.DIndex.server.IServerNodeSelection;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.util.DefaultNameSpaceImpl;
import udms.core.meta.MetaManager;
import udms.core.meta.MetaManagerImpl;
import udms.core.plugins.api.PluginPool;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.process.taskpool.impl.BaseTaskPool;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * Counter测试集
 * 
 */
public class testCounter extends TestCase {

	private static BaseTaskPool taskpool;// 任务池
	private static BaseTaskModel model;// 任务模型
	private static PluginPool pluginpool;
	private static ZooKeeperItf zk;
	private static HBaseTableFactory tablefactory;
	private static MetaManager metamanager;
	/**
	 * ZooKeeper and HBase endpoints come from MockConf and are joined as "host:port" when the
	 * clients are built below.
	 */
	private static String zkips = MockConf.ZK_IP;
	private static String zkport = MockConf.ZK_PORT;
	private static String hbaseips = MockConf.HBASE_IP;
	private static String hbaseport = MockConf.HBASE_PORT;
	/**
	 * Watched by the BaseTaskPool and also the root that showStructure lists as "subscription".
	 */
	private static String taskpoolwatchpath = "/udms/TestDIndex";// 监控路径
	private static String taskDefinitionDirectory = "/udms/TestmodelBySample";// 任务定义文件目录
	private static String pluginDirectory = "/udms/TestBySamplePlugins";// 插件更文件记录目录
	/**
	 * Each id becomes a node named "subscription_" plus the id, so a count of 2 covers both
	 * Index_Id1 and Index_Id2.
	 */
	private static String[] definitionIds = { "Index_Id1", "Index_Id2" };// 订阅ID
	/**
	 * Used as child node names under each subscription node; the add and delete helpers take the
	 * first num entries in this order.
	 */
	private static String listenerids[] = { "listenerids1:5555",
			"listenerids2:5555", "listenerids3:5555", "listenerids4:5555",
			"listenerids5:5555" };
	/**
	 * Only createNodeFoeWriterManger uses these, as child names under
	 * /udms/DIndexShardPre/definition.
	 */
	private static String[] shards = { "shard1", "shard2", "shard3", "shard4",
			"shard5" };
	/**
	 * HDFS prefix; the writer-manager helpers build their paths as this prefix plus "/definition".
	 */
	private static String writerpre = "/Dindex";
	private static Logger logger = Logger.getLogger(testCounter.class);
	private static Configuration conf;
	private static DIndexConfiguration dconf;
	static String nodeproperties = "D:\\DIndex\\DIndexConf\\katta.node.properties";
	static String masterproperties = "D:\\DIndex\\DIndexConf\\katta.master.properties";
	static String zkproperties = "D:\\DIndex\\DIndexConf\\katta.zk.properties";
	static String dindexproperties = "D:\\DIndex\\DIndexConf\\DIndex.properties";
	static ZkClient client;
	static InteractionProtocol protocol;
	static DIndexMaster counter;
	/**
	 * The static block runs when the class is first used, and every counterThread builds its
	 * DIndexMaster from these static fields.
	 */
	static TaskModel tmodel;
	static {
		// Everything up to the catch shares one handler, so if any step fails, the remaining steps
		// in this part are skipped and the stack trace is printed. The configuration and clients
		// after the catch are still built.
		try {
			conf = ConfigurationFactory.getConf();
			zk = new ZooKeeperImpl(zkips + ":" + zkport, 30000);
			// 初始化数据到这里
			if (zk.exists(taskDefinitionDirectory, false) == null) {
				zk.create(taskDefinitionDirectory, null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zk.create(taskDefinitionDirectory + "/Index", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zk.create(taskDefinitionDirectory + "/Analysis", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zk.create(taskDefinitionDirectory + "/Search", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
			// Same pattern as the definition directory: the three plugin children are created only
			// when the parent is absent.
			if (zk.exists(pluginDirectory, false) == null) {
				zk.create(pluginDirectory, null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
				zk.create(pluginDirectory + "/" + "index", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zk.create(pluginDirectory + "/" + "analysis", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				zk.create(pluginDirectory + "/" + "search", null,
						ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}

			tablefactory = new HBaseTableFactory(hbaseips, hbaseport);
			taskpool = new BaseTaskPool(zk, taskpoolwatchpath);// 生成监控路径
			metamanager = new MetaManagerImpl(tablefactory);// 生成hbase的元信息管理对象

			// The task model is started before the task pool, following the order of these calls.
			model = new BaseTaskModel(zk, metamanager);
			model.start();

			taskpool.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
		new File(nodeproperties);
		new File(masterproperties);
		new File(zkproperties);
		File dindex = new File(dindexproperties);
		// Only the DIndex properties file feeds a configuration object; the protocol below and
		// every DSearchNode and server take it.
		dconf = new DIndexConfiguration(dindex);
		// A second ZooKeeper client on the same address. The helpers use it for deleteRecursive,
		// while zk does create, exists and getChildren.
		client = new ZkClient(zkips + ":" + zkport);
		protocol = new InteractionProtocol(client, dconf);

		tmodel = new MockTaskModel();
	}

	/**
	 * 添加zookeeper订阅事务
	 * 
	 * @param num
	 *            用户添加订阅的个数
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	private static void addSubscription(int num) throws KeeperException,
			InterruptedException {
		// Creates subscription nodes for the first num definition ids. For example, num=1 creates
		// only subscription_Index_Id1, and num of 2 or more creates both. The parent
		// /udms/dindex/subscription must already exist, which clearAll ensures.
		int count = 0;
		for (String definitionname : definitionIds) {
			if (count >= num) {
				break;
			}
			count++;
			String node = "/udms/dindex/subscription/subscription_"
					+ definitionname;
			System.out.println("node path : " + node);
			// An existing node is silently kept, so calling with 1 and then 2 only adds Index_Id2
			// the second time.
			try {
				zk.create(node, null, Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
			} catch (NodeExistsException ex) {
			}
		}
		// The child count includes every subscription node present, not just the ones this call
		// created.
		List<String> childs = zk.getChildren(
				"/udms/dindex/subscription", false);
		System.out.println("size of WATCH_PATH is :" + childs.size());
	}

	/**
	 * 删除订阅事务
	 * 
	 * @param num
	 *            删除订阅的个数
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	private static void delSubscription(int num) throws KeeperException,
			InterruptedException {
		// Removes the first num subscription nodes with all their listener children. Unlike the
		// add helper, count is raised after the path is built, but the same first num ids are
		// still chosen.
		int count = 0;
		for (String definitionname : definitionIds) {
			if (count >= num) {
				break;
			}
			String node = "/udms/dindex/subscription/subscription_"
					+ definitionname;
			// Any failure, such as a missing node, is swallowed so the scenario keeps going.
			try {
				client.deleteRecursive(node);
			} catch (Throwable e) {
			}
			count++;
		}
	}

	/**
	 * 添加listernids目录
	 * 
	 * @param num
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	private static void addListernids(int num) throws KeeperException,
			InterruptedException {
		// For each existing subscription, creates the first num listener ids as children. For
		// example, num=2 under subscription_Index_Id1 creates listenerids1:5555 and
		// listenerids2:5555.
		int count = 0;
		List<String> childs = zk.getChildren(
				"/udms/dindex/subscription", false);
		for (String subscription : childs) {
			// The counter is reset per subscription so each one gets the same num listeners.
			count = 0;
			for (String listernid : listenerids) {
				if (count >= num) {
					break;
				}
				count++;
				String node = "/udms/dindex/subscription/" + subscription + "/"
						+ listernid;
				try {
					// The parent is checked again because the child list was read once before the
					// loop.
					if (zk.exists("/udms/dindex/subscription/" + subscription,
							false) != null) {
						zk.create(node, null, Ids.OPEN_ACL_UNSAFE,
								CreateMode.PERSISTENT);
					}
				} catch (NodeExistsException ex) {
				}
			}
		}
	}

	/**
	 * 删除listernids节点
	 * 
	 * @param num
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	private static void delListernids(int num) throws KeeperException,
			InterruptedException {
		// Mirror of addListernids: deletes the first num listener nodes under every subscription.
		// Version -1 matches any node version.
		int count = 0;
		List<String> childs = zk.getChildren(
				"/udms/dindex/subscription", false);
		for (String subscription : childs) {
			count = 0;
			for (String listernid : listenerids) {
				if (count >= num) {
					break;
				}
				count++;
				String node = "/udms/dindex/subscription/" + subscription + "/"
						+ listernid;
				// Only NoNodeException is swallowed, so a listener already gone is skipped.
				try {
					if (zk.exists("/udms/dindex/subscription/" + subscription,
							false) != null) {
						zk.delete(node, -1);
					}
				} catch (NoNodeException ex) {
				}
			}
		}
	}

	/**
	 * 清除所有节点
	 * 
	 * @throws InterruptedException
	 * @throws KeeperException
	 */
	public static void clearAll() throws InterruptedException, KeeperException {
		// Each tree is deleted and then recreated empty, leaving the four parents in place for the
		// helpers that create children directly under them. /udms/dindex/subscription has to exist
		// before addSubscription can create its children.
		client.deleteRecursive("/udms/dindex/search/node2shards");
		client.deleteRecursive("/udms/dindex/search/shard2nodes");
		client.deleteRecursive("/udms/dindex/nodes/live");
		client.deleteRecursive("/udms/dindex/subscription");

		ZkUtil.createPath(zk, "/udms/dindex/search/node2shards");
		ZkUtil.createPath(zk, "/udms/dindex/search/shard2nodes");
		ZkUtil.createPath(zk, "/udms/dindex/nodes/live");
		ZkUtil.createPath(zk, "/udms/dindex/subscription");
	}

	/**
	 * 测试添加订阅
	 * 
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public static void testAddSubscription() throws KeeperException,
			InterruptedException {

		// Scenario with one master: after it starts, one subscription is added, then a second,
		// then the first is removed, with a three-second pause and a printout after each step.
		client.deleteRecursive("/katta");
		clearAll();
		addSubscription(1);
		counterThread counterthreader = new counterThread();

		counterthreader.start();
		Thread.sleep(3000);
		showStructure();
		addSubscription(2);
		Thread.sleep(3000);
		showStructure();
		delSubscription(1);
		Thread.sleep(3000);
		showStructure();
		counterthreader.stop();

	}

	/**
	 * 测试多个计算节点添加订阅
	 * 
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	@Test
	public static void testMutlitAddSubscription() throws KeeperException,
			InterruptedException {
		// Same steps as testAddSubscription but with five masters sharing the same ZooKeeper
		// clients, to see how they split the subscriptions.
		List<counterThread> threads = new ArrayList<counterThread>();
		client.deleteRecursive("/katta");
		clearAll();
		addSubscription(1);

		for (int i = 0; i < 5; i++) {
			counterThread counterthreader = new counterThread();
			counterthreader.start();
			threads.add(counterthreader);
		}

		Thread.sleep(5000);
		showStructure();
		addSubscription(2);
		Thread.sleep(5000);
		showStructure();
		delSubscription(1);
		Thread.sleep(10000);
		showStructure();
		for (counterThread thread : threads) {
			thread.stop();
		}
		// The method never returns; it prints the tree every five seconds until the process is
		// stopped.
		while (true) {
			Thread.sleep(5000);
			showStructure();
		}

	}

	/**
	 * 测试添加订阅和添加listernids
	 * 
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public static void testAddSubscriptionAndListenerid()
			throws KeeperException, InterruptedException {
		// The listeners are added before the master starts, and then more subscriptions and
		// listeners are added and removed while it runs. addListernids(2) only touches
		// subscriptions that exist at that moment.
		client.deleteRecursive("/katta");
		clearAll();
		addSubscription(1);
		addListernids(1);
		counterThread counterthread = new counterThread();

		counterthread.start();
		Thread.sleep(5000);
		showStructure();
		addSubscription(2);
		Thread.sleep(5000);
		showStructure();
		addListernids(2);
		Thread.sleep(5000);
		showStructure();
		delListernids(1);
		Thread.sleep(5000);
		showStructure();
		delSubscription(1);
		Thread.sleep(5000);
		showStructure();
		counterthread.stop();
		while (true) {
			Thread.sleep(5000);
			showStructure();
		}
	}

	/**
	 * 测试多个节点添加订阅和listernids
	 * 
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	@Test
	public static void testMultiAddSubscriptionAndListenerid()
			throws KeeperException, InterruptedException {
		// Five-master version of the listener scenario, with longer waits (up to 30 s) between
		// steps.
		List<counterThread> threads = new ArrayList<counterThread>();
		client.deleteRecursive("/katta");
		clearAll();
		addSubscription(1);
		addListernids(1);
		for (int i = 0; i < 5; i++) {
			counterThread counterthread = new counterThread();

			counterthread.start();
			threads.add(counterthread);
		}

		Thread.sleep(5000);
		showStructure();
		addSubscription(2);
		Thread.sleep(30000);
		showStructure();
		addListernids(2);
		Thread.sleep(20000);
		showStructure();
		delListernids(1);
		Thread.sleep(20000);
		showStructure();
		delSubscription(1);
		Thread.sleep(20000);
		showStructure();
		for (counterThread thread : threads) {
			thread.stop();
		}
		while (true) {
			Thread.sleep(5000);
			showStructure();
		}
	}

	/**
	 * 测试zkcounter分发求索引结果shard到各个zknodelist
	 * 
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public static void testAddSubscriptionAndListeneridAndShard()
			throws KeeperException, InterruptedException {
		// Five listeners are placed under Index_Id1 before the master starts. getShard is then
		// called 20 times with the same bytes to show which shard names the master returns for
		// that index.
		client.deleteRecursive("/katta");
		clearAll();
		addSubscription(1);
		addListernids(5);
		counterThread counterthread = new counterThread();

		counterthread.start();
		for (int i = 0; i < 20; i++) {
			counterthread.getShard(definitionIds[0], "abc".getBytes());
		}
		Thread.sleep(3000);
		showStructure();
		addSubscription(2);
		Thread.sleep(5000);
		showStructure();
		delListernids(1);
		Thread.sleep(5000);
		showStructure();
		delSubscription(1);
		Thread.sleep(5000);
		showStructure();
		counterthread.stop();
		while (true) {
			Thread.sleep(5000);
			showStructure();
		}
	}

	/**
	 * 测试多个计算节点分发求索引结果shard到各个zknodelist
	 * 
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	@Test
	public static void testMultiAddSubscriptionAndListeneridAndShard()
			throws KeeperException, InterruptedException {
		// Five masters over the same subscription and five listeners. After 15 s each master is
		// asked 10 times for the shard of the same bytes. After listenerids1:5555 is removed, each
		// is asked 20 more times so the two sets of answers can be compared.
		List<counterThread> threads = new ArrayList<counterThread>();
		client.deleteRecursive("/katta");
		clearAll();
		addSubscription(1);
		addListernids(5);
		for (int i = 0; i < 5; i++) {
			counterThread counterthread = new counterThread();

			counterthread.start();
			threads.add(counterthread);
		}

		Thread.sleep(15000);
		for (counterThread thread : threads) {
			for (int i = 0; i < 10; i++) {
				String shardname = thread.getShard(definitionIds[0],
						"abc".getBytes());
				System.out.println(shardname);
			}
			System.out.println("==================================");
		}
		Thread.sleep(10000);
		showStructure();
		delListernids(1);
		Thread.sleep(15000);
		showStructure();

		for (counterThread thread : threads) {
			System.out.println("=================");
			for (int i = 0; i < 20; i++) {
				String result = thread.getShard(definitionIds[0],
						"abc".getBytes());
				System.out.println(result);
			}
		}

		for (counterThread thread : threads) {
			thread.stop();
		}
		while (true) {
			showStructure();
			Thread.sleep(5000);
		}

	}

	/**
	 * 综合测试发布订阅，索引，检索这是和函数
	 * 
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public static void testCombleCounterAndSearch() throws InterruptedException,
			KeeperException, DIndexException {
		// Full setup: the ZooKeeper trees are reset, the default namespace is created through
		// ZkClient, then a search node and a search server each run in an elementThread before the
		// master is added.
		clearAll();
		client.deleteRecursive("/katta");
		new DefaultNameSpaceImpl(dconf).createDefaultNameSpace(client);
		// 启动search节点
		DSearchNode node = new DSearchNode(protocol, tmodel, dconf);
		elementThread nodethread = new elementThread();
		nodethread.setObject(node);
		nodethread.start();

		// The manager gets its own InteractionProtocol on the shared ZkClient, while the selection
		// and the node server share the static protocol.
		DSearchNodeManager master = new DSearchNodeManager(
				new InteractionProtocol(client, dconf), true, dconf);
		IServerNodeSelection selection = new DefaultServerNodeSelection(protocol);
		DefaultSearchNodeServer nodeserver = new DefaultSearchNodeServer(
				selection, tmodel);
		// 启动server节点
		DSearchServer sserver = new DSearchServer(master, selection, nodeserver);
		elementThread serverthread = new elementThread();
		serverthread.setObject(sserver);
		serverthread.start();

		// Fifteen seconds for the node and server to register before the first printout.
		Thread.sleep(15000);

		showStructure();
		protocol.showStructure(true);
		addSubscription(1);
		counterThread counterthread = new counterThread();
		counterthread.start();
		Thread.sleep(5000);
		showStructure();
		protocol.showStructure(true);
		addSubscription(2);
		Thread.sleep(5000);
		showStructure();
		protocol.showStructure(true);
		// With a count of 2 this removes both subscriptions added above.
		delSubscription(2);
		Thread.sleep(5000);
		showStructure();
		protocol.showStructure(true);
		// Prints the DIndex tree and the protocol's own structure view after each 30-second pause.
		while (true) {
			Thread.sleep(30000);
			System.out.println("================");
			showStructure();
			System.out.println("================");
			protocol.showStructure(true);
			nodethread.stop();
			serverthread.stop();
			counterthread.stop();
		}
	}

	public static void testCombleIndexAndSearch() throws InterruptedException,
			KeeperException, DIndexException, IOException,
			DefinitionNotFoundException, DefinitionException, ParseException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor IndexWriterExecutor(String, DIndexDefinition, String, ZkClient, File, InteractionProtocol) is undefined\n\tThe constructor DLuceneClient(DIndexConfiguration) is undefined\n");
	}

	@Test
	public static void testMultiCombleIndexAndSearch()
			throws InterruptedException, KeeperException, DIndexException,
			IOException, DefinitionNotFoundException, DefinitionException,
			ParseException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor IndexWriterExecutor(String, DIndexDefinition, String, ZkClient, File, InteractionProtocol) is undefined\n\tThe constructor DLuceneClient(DIndexConfiguration) is undefined\n");
	}

	/**
	 * Keeps either one DSearchNode or one DSearchServer running next to a thread that stays alive
	 * until stop is called. setObject must come before start, or only the idle thread starts.
	 */
	private static class elementThread implements Runnable {

		private Thread thread = null;
		private DSearchNode node;
		private DSearchServer server;

		public elementThread() throws KeeperException, InterruptedException {
			thread = new Thread(this);
			stop = false;
		}

		/**
		 * Any other type leaves both fields unchanged. If both a node and a server are set, start
		 * and stop act on the node only.
		 */
		public void setObject(Object ob) {
			if (ob instanceof DSearchNode) {
				node = (DSearchNode) ob;

			} else if (ob instanceof DSearchServer) {
				server = (DSearchServer) ob;
			}
		}

		/**
		 * The wrapped component is shut down first. The flag, interrupt and join then end the idle
		 * thread, and join blocks until run has seen the flag.
		 */
		public void stop() throws InterruptedException {
			if (node != null) {
				node.shutdown();
			} else if (server != null) {
				server.stop();
			}
			stop = true;
			thread.interrupt();
			thread.join();
		}

		public void start() {
			if (node != null) {
				node.start();
			} else if (server != null) {
				server.start();
			}
			thread.start();
		}

		/**
		 * Volatile so the flag set by stop on the calling thread is seen by the loop in run.
		 */
		private volatile boolean stop = false;

		@Override
		public void run() {
			while (!stop) {

			}
		}

	}

	/**
	 * Owns one DIndexMaster and an idle thread that lives until stop. The scenarios start several
	 * of these to imitate several masters sharing one ZooKeeper.
	 */
	private static class counterThread implements Runnable {
		/**
		 * Built in the field initializer from the static zk, protocol, client and tmodel, so every
		 * instance gets a fresh master over the same shared clients.
		 */
		private DIndexMaster tcounter = new DIndexMaster(zk, protocol, client,
				tmodel);
		private Thread thread;

		public counterThread() throws KeeperException, InterruptedException {
			thread = new Thread(this);
			stop = false;
		}

		/**
		 * A KeeperException from the master is printed and does not stop the idle thread from
		 * being ended and joined.
		 */
		public void stop() throws InterruptedException {
			try {
				tcounter.stop();
			} catch (KeeperException e) {
				e.printStackTrace();
			}
			stop = true;
			thread.interrupt();
			thread.join();
			System.out.println("stop the counterThread.");
		}

		public void start() {
			thread.start();
		}

		public void showStructure() {
			tcounter.showStructure();
		}

		public void showShardStructure(String indexName) {
			tcounter.showShardStructure(indexName);
		}

		/**
		 * Passes the index name and raw key bytes to the master's getShardName, which returns the
		 * shard name.
		 */
		public String getShard(String indexName, byte[] data) {
			return tcounter.getShardName(indexName, data);
		}

		private volatile boolean stop = false;

		@Override
		public void run() {
			while (!stop) {

			}
		}

	}

	/**
	 * Prints three ZooKeeper trees to standard output: the children of the task-pool path with
	 * their children, then shard2nodes two levels deep, node2shards three levels deep, and the
	 * live nodes with their children.
	 */
	public static void showStructure() throws KeeperException,
			InterruptedException {

		System.out.println("==================================");
		System.out.println("subscription :");
		// Subscriptions are listed from taskpoolwatchpath, not from /udms/dindex/subscription
		// where the helpers create them.
		List<String> subscriptions = zk.getChildren(
				taskpoolwatchpath, false);
		for (String subscription : subscriptions) {
			System.out.println("\t" + subscription);
			String subscriptionpath = taskpoolwatchpath + "/" + subscription;
			List<String> listernids = zk.getChildren(subscriptionpath,
					false);
			for (String listernid : listernids) {
				System.out.println("\t\t" + listernid);
			}
		}

		List<String> indexs = zk.getChildren(
				"/udms/dindex/search/shard2nodes", false);
		System.out.println("/udms/dindex/search/shard2nodes----");
		for (String index : indexs) {
			System.out.println("\t" + index);
			String shardspath = "/udms/dindex/search/shard2nodes/" + index;
			List<String> shards = zk.getChildren(shardspath, false);
			for (String shard : shards) {
				System.out.println("\t\t" + shard);
			}
		}
		System.out.println("/udms/dindex/search/node2shards----");
		indexs = zk.getChildren("/udms/dindex/search/node2shards",
				false);
		for (String index : indexs) {
			System.out.println("\t" + index);
			String nodespath = "/udms/dindex/search/node2shards/" + index;
			List<String> nodes = zk.getChildren(nodespath, false);
			for (String node : nodes) {
				System.out.println("\t\t" + node);
				String shardpath = nodespath + "/" + node;
				List<String> shards = zk.getChildren(shardpath, false);
				for (String shard : shards) {
					System.out.println("\t\t\t" + shard);
				}
			}
		}
		System.out.println("/udms/dindex/nodes/live----");
		List<String> nodes = new ArrayList<String>();
		nodes = zk.getChildren("/udms/dindex/nodes/live", false);
		for (String node : nodes) {
			System.out.println("\t" + node);
			String shardpath = "/udms/dindex/nodes/live/" + node;
			List<String> shards = zk.getChildren(shardpath, false);
			for (String shard : shards) {
				System.out.println("\t\t" + shard);
			}
		}
		System.out.println("==================================");

	}

	/**
	 * 创建writermanager 测试节点目录
	 * 
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public static void createNodeFoeWriterManger() throws KeeperException,
			InterruptedException {
		// Creates one node per entry in shards under this path. ZkUtil.createPath builds the path,
		// and NodeExistsException is ignored so reruns keep going.
		String path = "/udms/DIndexShardPre/definition";
		for (String shard : shards) {
			String shardPath = path + "/" + shard;
			try {
				ZkUtil.createPath(zk, shardPath);
			} catch (NodeExistsException ex) {
				;
			}
		}
		List<String> childs = zk.getChildren(path, false);
		for (String shard : childs) {
			System.out.println(shard);
		}
	}

	/**
	 * 清除测试目录下的数据
	 * 
	 * @throws IOException
	 */
	public static void clearFileOnHDFSForWriterManager() throws IOException {
		// Deletes the HDFS directory "/Dindex/definition" through the FileSystem named by the
		// shared Hadoop configuration.
		String path = writerpre + "/definition";
		FileSystem fs = FileSystem.get(conf);
		fs.delete(new Path(path));
	}

	/**
	 * 从HDFS中获取shard数据文件
	 * 
	 * @throws IOException
	 */
	public static void getIndexFileFromHDFS() throws IOException {
		// Copies HDFS shard10 into a local "testIndex" directory under the working directory,
		// opens each entry as a Lucene index to print its document count, and then deletes the
		// local copy.
		String path = writerpre + "/definition/shard10";
		FileSystem fs = FileSystem.get(conf);
		File file = new File("testIndex");
		fs.copyToLocalFile(false, new Path(path), new Path(file
				.getAbsolutePath()));
		for (File subfile : file.listFiles()) {
			IndexReader reader = IndexReader.open(FSDirectory.open(subfile));
			System.out.println(reader.maxDoc());
			reader.close();
		}
		;
		FileUtil.fullyDelete(file);
	}

	public static void testWriterManager() throws IOException,
			DefinitionNotFoundException, DefinitionException,
			InterruptedException, KeeperException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor IndexWriterExecutor(String, DIndexDefinition, String, ZkClient, File, InteractionProtocol) is undefined\n");
	}

	public static void testDIndexMessageConsumerAndSearch()
			throws KeeperException, InterruptedException, DIndexException,
			IOException, DefinitionNotFoundException, DefinitionException,
			ParseException {
		throw new Error("Unresolved compilation problems: \n\tDIndexMessageConsumer cannot be resolved to a type\n\tDIndexMessageConsumer cannot be resolved to a type\n\tThe constructor MockTaskMessage() is undefined\n\tThe constructor DLuceneClient(DIndexConfiguration) is undefined\n");
	}

	public static void testDIndexMessageConsumer() throws DefinitionNotFoundException, DefinitionException, InterruptedException, KeeperException, IOException, DIndexException{
		throw new Error("Unresolved compilation problems: \n\tDIndexMessageConsumer cannot be resolved to a type\n\tDIndexMessageConsumer cannot be resolved to a type\n\tThe constructor MockTaskMessage() is undefined\n");
	}
	
	
	public static void testIndexFile() throws CorruptIndexException,
			LockObtainFailedException, IOException {
		// Merges every subdirectory of shard2 into one index at shard2 itself. Plain files are
		// skipped because they belong to the index being written.
		File file = new File("D:\\DIndex\\DIndexTest\\shard2");
		List<IndexReader> readers = new ArrayList<IndexReader>();
		IndexWriter writer = new IndexWriter(FSDirectory.open(file),
				new SimpleAnalyzer(), MaxFieldLength.UNLIMITED);
		for (File subfile : file.listFiles()) {
			if (subfile.isFile()) {
				continue;
			}
			IndexReader reader = IndexReader.open(FSDirectory.open(subfile));
			System.out.println(reader.maxDoc());
			for (String name : reader.directory().listAll()) {
				System.out.println(name);
			}
			System.out.println("====================");
			// Each reader stays open until after the writer is closed and the merged index has
			// been searched.
			writer.addIndexes(new IndexReader[] { reader });
			readers.add(reader);
		}
		writer.close();

		// The searcher opens the merged directory after writer.close, so it sees the added
		// documents.
		IndexSearcher searcher = new IndexSearcher(FSDirectory.open(file));
		System.out.println(searcher.maxDoc());
		System.out.println("Complete!");
		searcher.close();
		for (IndexReader r : readers) {
			r.close();
		}
	}

	public static void testIndexReader() throws CorruptIndexException,
			LockObtainFailedException, IOException {
		// Read-only variant: opens each subdirectory as a reader and searches them together
		// through one MultiReader without writing anything.
		File file = new File("D:\\workspace\\DIndexTest\\shard2");
		List<IndexReader> readers = new ArrayList<IndexReader>();
		for (File subfile : file.listFiles()) {
			if (subfile.isFile()) {
				continue;
			}
			IndexReader reader = IndexReader.open(FSDirectory.open(subfile));
			System.out.println(reader.maxDoc());
			for (String name : reader.directory().listAll()) {
				System.out.println(name);
			}
			System.out.println("====================");
			readers.add(reader);
		}
		// The sub-readers are not closed one by one here; they are handed to the MultiReader,
		// which is closed last.
		MultiReader mreader = new MultiReader(readers
				.toArray(new IndexReader[readers.size()]));
		IndexSearcher searcher = new IndexSearcher(mreader);
		System.out.println(searcher.maxDoc());
		System.out.println("Complete!");
		searcher.close();
		mreader.close();
	}

	/**
	 * 将从HDFS上获取的目录
	 * 
	 * @param src
	 * @param dest
	 * @throws IOException
	 */
	public static void copyFromHDFS(String src, String dest) throws IOException {
		// The second argument is the HDFS source and the first is the local target. The copy is
		// opened as one Lucene index, its document count is printed, and the local copy is then
		// deleted.
		File indexfile = new File(src);
		FileSystem fs = FileSystem.get(conf);
		fs.copyToLocalFile(false, new Path(dest), new Path(indexfile
				.getAbsolutePath()));
		IndexReader reader = IndexReader.open(FSDirectory.open(indexfile));
		System.out.println(reader.maxDoc());
		reader.close();
		FileUtil.fullyDelete(indexfile);
		System.out.println("complete!");
	}

	/**
	 * The entry point runs only testWriterManager; the other scenarios are run by calling them by
	 * name.
	 */
	public static void main(String[] args) throws Exception {

		testWriterManager();
	}

}
