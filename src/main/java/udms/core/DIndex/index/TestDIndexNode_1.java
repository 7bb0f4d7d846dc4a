/*
 * Integration test that runs two DIndexNode instances against ZooKeeper, HDFS, HBase and a local
 * directory, then feeds them one create message per source file. Class initialization connects to
 * ZooKeeper, loads the configuration, obtains the log table and file system, and loads the index
 * definition. test1 first wipes old state, starts the nodes, registers all shard paths and the
 * first two shard-to-node links in ZooKeeper, and waits. It then distributes messages, polls until
 * every node's queue is empty, stops the nodes and prints the elapsed time.
 */
package udms.core.DIndex.index;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;
import org.junit.Test;

import udms.core.DIndex.DIndexMessage;
import udms.core.DIndex.MockConf;
import udms.core.DIndex.MockTaskModel;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.node.DIndexNode;
import udms.core.DIndex.node.TestDIndexNode;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.util.FileUtil;
import udms.core.DIndex.util.TimeCounter;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.taskproducer.impl.TaskOperation;
import udms.core.utils.HBaseTableFactory;

public class TestDIndexNode_1 {
	private static Logger logger = Logger.getLogger(TestDIndexNode.class);

	private static String[] indexNames;
	private static String[] shardNames;

	private static String hdfsRoot = "/DIndex";
	private static int port = 31111;

	private static String indexRoot = "D:\\DIndex\\DIndexTest\\";

	private static DIndexNode node;

	private static ZkClient zkClient;
	private static DIndexConfiguration dconf;
	private static InteractionProtocol protocol;
	private static TaskModel tmodel;

	private static DIndexDefinition def;

	private static HBaseTableFactory tableFactory;
	private static HTableInterface dIndexLogTable;
	private static String dIndexTableName = "DIndexLog";
	static int cdsid = 0;
	/**
	 * Divisor of the twelve shard names: 12 / 6 = 2 nodes, which sizes the nodes array and the
	 * random node pick.
	 */
	private static final int NODE_NUM = 6;

	private static FileSystem fs;

	static {

		zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		indexNames = new String[] { "Index_1" };
		shardNames = new String[] { "January", "Feburary", "March", "April",
				"May", "June", "July", "August", "Setember", "October",
				"November", "December" };
		tmodel = new MockTaskModel();
		// Describes the log table with two column families before the factory obtains it.
		HTableDescriptor dlTableDescriptor = new HTableDescriptor(
				dIndexTableName.getBytes());
		dlTableDescriptor.addFamily(new HColumnDescriptor("DIndexLogFamily"));
		dlTableDescriptor.addFamily(new HColumnDescriptor("ShardFamily"));
		// IOExceptions here abort class initialization, so the table factory, the table and fs are
		// set for the rest of the run.
		try {
			tableFactory = new HBaseTableFactory(MockConf.ZK_IP,
					MockConf.ZK_PORT);
			dIndexLogTable = tableFactory.getTable(dlTableDescriptor);
			fs = FileSystem.get(ConfigurationFactory.getConf());
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}

		// Wraps the checked definition exceptions, so a missing or bad Index_1 definition fails
		// class initialization.
		try {
			def = (DIndexDefinition) tmodel.getDefinition(indexNames[0]);
		} catch (DefinitionNotFoundException e) {
			throw new RuntimeException(e);
		} catch (DefinitionException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Removes the ZooKeeper subtree, the HDFS root (recursively) and the local test directory so
	 * each run starts empty. An HDFS IOException is printed and not rethrown.
	 */
	private static void clean() {
		logger.info("delete directory on zk: /udms/dindex");
		zkClient.deleteRecursive("/udms/dindex");
		try {
			fs.delete(new Path(hdfsRoot), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileUtil.deleteDirectory(new File("D:/DIndex/DIndexTest"));
	}

	/**
	 * Walks the directory tree recursively. Each file becomes a payload "shardName#absolutePath"
	 * with a random shard and an id of "cdsid" plus a running counter. The Random is seeded with
	 * 47 on every call, so each subdirectory draws the same sequence.
	 */
	private void distributeMessage(DIndexNode[] nodes, File dir) {
		Random rand = new Random(47);
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				distributeMessage(nodes, file);
			} else {
				byte[] data = (shardNames[rand.nextInt(shardNames.length)]
						+ "#" + file.getAbsolutePath()).getBytes();
				DIndexMessage message = new DIndexMessage("cdsid"
						+ cdsid++, TaskOperation.CREATE, data);
				logger.debug("add cdsid" + cdsid);

				// nextInt(12 / 6) = nextInt(2) yields 0 or 1, matching the two elements of nodes.
				nodes[rand.nextInt(shardNames.length / NODE_NUM)]
						.processMessage(message);
			}
		}
	}

	@Test
	public void test1() throws InterruptedException, UnknownHostException {
		clean();// delete data on zk, hdfs and local files

		protocol = new InteractionProtocol(zkClient, dconf);
		zkClient.createPersistent("/udms/dindex/index/shard2nodes/"
				+ indexNames[0]);
		Thread.sleep(1000);

		DIndexNode[] nodes = new DIndexNode[shardNames.length / NODE_NUM];
		File indexFile = new File(indexRoot + "/" + indexNames[0]);
		if (!indexFile.exists())
			indexFile.mkdirs();

		List<String> ips = new ArrayList<String>();
		// 12 / 6 = 2, so this starts the same two nodes that nodes has room for.
		for (int i = 0; i < shardNames.length / 6; i++) {
			try {
				logger.info(def.getInputFeatures());

				// Node i listens on port 31111 + i (31111 and 31112). All nodes share the
				// ZooKeeper client, definition, HDFS path, local index directory, protocol and log
				// table.
				nodes[i] = new DIndexNode(port + i, zkClient, def, hdfsRoot
						+ "/" + indexNames[0], indexFile, protocol,
						dIndexLogTable, indexNames[0]);
				// The "hostAddress:port" string becomes the child name that links a shard to this
				// node in ZooKeeper.
				String ip = InetAddress.getLocalHost().getHostAddress() + ":"
						+ (port + i);
				ips.add(ip);
				nodes[i].start();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		// Creates a persistent path for each of the twelve shards, with parents, and pauses one
		// second after each.
		for (int i = 0; i < shardNames.length; i++) {
			String shardPath = "/udms/dindex" + "/index/shard2nodes/"
					+ indexNames[0] + "/" + shardNames[i];
			zkClient.createPersistent(shardPath, true);
			Thread.sleep(1000);
		}
		// Links only the first two shard names, giving shard i to node i's address and printing
		// node 0's structure after each link.
		for (int i = 0; i < shardNames.length / 6; i++) {
			String shardPath = "/udms/dindex" + "/index/shard2nodes/"
					+ indexNames[0] + "/" + shardNames[i];
			String ip = ips.get(i);
			logger.debug("create path : " + shardPath + "/" + ip);
			zkClient.createPersistent(shardPath + "/" + ip);
			Thread.sleep(500);

			nodes[0].printStructure();
		}
		// add message
		TimeCounter.count(3 * 60);

		long startTime = System.currentTimeMillis();
		File dir = new File("D:\\DIndex\\Source\\Sogou100W");
		distributeMessage(nodes, dir);
		boolean flag = true;
		int size = 0;
		// Repeats until one pass sees a queue size of 0 on every node. The 60-second sleep also
		// runs after the final pass, adding a minute to the timing.
		while (flag) {
			flag = false;
			for (DIndexNode node : nodes) {
				if ((size = node.getQueueSize()) != 0) {
					System.out.println("queue size: " + size);
					flag = true;
				} else {
					System.out.println(node + " process queue is empty");
				}
			}
			Thread.sleep(60000);
		}
		// Elapsed time counts from just before distribution, so it includes the polling minutes.
		for (int i = 0; i < shardNames.length / 6; i++) {
			nodes[i].stop();
		}
		System.out.println("cost time: "
				+ (System.currentTimeMillis() - startTime));
	}

}
