/*
 * Exercises DIndexNode instances against a live ZooKeeper, an HBase table and a Hadoop file system
 * that the static initializer connects to once, when the class loads. Before the shared
 * InteractionProtocol is built, the initializer wipes the "/udms/dindex" znode subtree, the HDFS
 * root and the local test directory. Each test starts nodes on consecutive ports, creates shard
 * znodes under the index's shard2nodes path, then adds "host:port" children that assign shards to
 * nodes. It then feeds messages to the nodes or prints their structure, and stops them. Fixed
 * sleeps give the nodes time to react to each znode change. Only test() carries @Test; the other
 * two run only when called.
 */
package udms.core.DIndex.node;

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
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.util.FileUtil;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.taskproducer.impl.TaskOperation;
import udms.core.utils.HBaseTableFactory;

public class TestDIndexNode {
	private static Logger logger = Logger.getLogger(TestDIndexNode.class);
	private static String[] indexNames = new String[] { "Index_1" };
	/**
	 * Each name becomes one shard znode; the listener tests also start one node and one local
	 * subdirectory per name, so the array length sets how many nodes they run.
	 */
	private static String[] shardNames = new String[] { "January", "Feburary", "March", "April", "May", "June",
			"July", "August", "Setember", "October", "November", "December" };

	private static String hdfsRoot = "/DIndex";
	/**
	 * Base port: node i listens on port + i, and the same number forms its "host:port" child
	 * znode, so a node and its znode name stay paired only while both use this sum.
	 */
	private static int port = 17777;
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
	private static FileSystem fs;

	static {
		zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));
		tmodel = new MockTaskModel();
		// The descriptor names two column families, "DIndexLogFamily" and "ShardFamily", and is
		// handed to getTable to obtain the log table passed to every node.
		HTableDescriptor dlTableDescriptor = new HTableDescriptor(dIndexTableName.getBytes());
		dlTableDescriptor.addFamily(new HColumnDescriptor("DIndexLogFamily"));
		dlTableDescriptor.addFamily(new HColumnDescriptor("ShardFamily"));
		try {
			tableFactory = new HBaseTableFactory(MockConf.ZK_IP, MockConf.ZK_PORT);
			dIndexLogTable = tableFactory.getTable(dlTableDescriptor);
			fs = FileSystem.get(ConfigurationFactory.getConf());
		} catch (IOException e) {
			// An IOException here is printed and not rethrown, so class loading still completes.
			e.printStackTrace();
		}

		try {
			// Loads the definition for "Index_1" from the mock task model; if either exception is
			// caught, def stays null and that null is what every node receives.
			def = (DIndexDefinition) tmodel.getDefinition(indexNames[0]);
		} catch (DefinitionNotFoundException e) {
			e.printStackTrace();
		} catch (DefinitionException e) {
			e.printStackTrace();
		}
		// Cleaning runs before the protocol is constructed, so the protocol is built over an
		// emptied "/udms/dindex" subtree.
		clean();
		protocol = new InteractionProtocol(zkClient, dconf);
	}

	/**
	 * Clears three stores in turn: the ZooKeeper subtree, the HDFS root (deleted recursively
	 * because of the true flag) and the local test directory.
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
	 * Starts twelve nodes, each with its own subdirectory under the index directory, and registers
	 * one shard per node. After each registration it prints node 0's structure, then removes one
	 * shard and prints every node's view.
	 */
	@SuppressWarnings("deprecation")
	public void testListener() throws InterruptedException, UnknownHostException {
		zkClient.createPersistent("/udms/dindex/index/shard2nodes/" + indexNames[0]);
		Thread.sleep(1000);
		DIndexNode[] nodes = new DIndexNode[shardNames.length];
		File rootFile = new File(indexRoot + "/" + indexNames[0]);
		if (!rootFile.exists()) {
			rootFile.mkdirs();
		}
		for (int i = 0; i < shardNames.length; i++) {
			try {
				nodes[i] = new DIndexNode(port + i, zkClient, def, hdfsRoot, new File(rootFile, shardNames[i]),
						protocol, dIndexLogTable, indexNames[0]);
				nodes[i].start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < shardNames.length; i++) {
			String shardPath = "/udms/dindex/index/shard2nodes/" + indexNames[0] + "/" + shardNames[i];
			String ip = InetAddress.getLocalHost().getHostAddress() + ":" + (port + i);
			// The shard znode is created before its "host:port" child, with a pause after each, so
			// watchers see the shard appear and then the assignment as separate events.
			zkClient.createPersistent(shardPath);
			Thread.sleep(1000);
			logger.debug("create path : " + shardPath + "/" + ip);
			zkClient.createPersistent(shardPath + "/" + ip);
			Thread.sleep(1000);
			nodes[0].printStructure();
		}

		// Recursively deletes the znode for shardNames[1] together with its node child, which
		// should show as a removal in the structures printed next.
		zkClient.deleteRecursive("/udms/dindex/index/shard2nodes/" + indexNames[0] + "/" + shardNames[1]);
		Thread.sleep(1000);
		nodes[1].printStructure();
		for (int i = 0; i < shardNames.length; i++) {
			nodes[i].printStructure();
		}
		for (int i = 0; i < shardNames.length; i++) {
			nodes[i].stop();
		}
	}

	/**
	 * Same setup as testListener, but with the index name appended to the HDFS root; it then sends
	 * one CREATE message per file in a local directory, all to node 0.
	 */
	@SuppressWarnings("deprecation")
	public void testProcessMessage() throws InterruptedException, UnknownHostException {
		zkClient.createPersistent("/udms/dindex/index/shard2nodes/" + indexNames[0]);
		Thread.sleep(1000);
		DIndexNode[] nodes = new DIndexNode[shardNames.length];
		File rootFile = new File(indexRoot + "/" + indexNames[0]);
		if (!rootFile.exists()) {
			rootFile.mkdirs();
		}
		for (int i = 0; i < shardNames.length; i++) {
			try {
				nodes[i] = new DIndexNode(port + i, zkClient, def, hdfsRoot + "/" + indexNames[0],
						new File(rootFile, shardNames[i]), protocol, dIndexLogTable, indexNames[0]);
				nodes[i].start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < shardNames.length; i++) {
			String shardPath = "/udms/dindex/index/shard2nodes/" + indexNames[0] + "/" + shardNames[i];
			String ip = InetAddress.getLocalHost().getHostAddress() + ":" + (port + i);
			zkClient.createPersistent(shardPath);
			Thread.sleep(1000);
			logger.debug("create path : " + shardPath + "/" + ip);
			zkClient.createPersistent(shardPath + "/" + ip);
			Thread.sleep(1000);
			nodes[0].printStructure();
		}

		File dir = new File("D:\\DIndex\\abc");
		int cdsid = 0;
		// Seed 47 makes the shard chosen for each file the same on every run.
		Random rand = new Random(47);

		for (File file : dir.listFiles()) {
			// The payload is "<shard>#<absolute path>": if nextInt(12) returns 2, the payload
			// reads "March#" followed by the file's path.
			byte[] data = (shardNames[rand.nextInt(shardNames.length)] + "#" + file.getAbsolutePath()).getBytes();
			// Post-increment makes the first id "cdsid0", the second "cdsid1", and so on.
			DIndexMessage message = new DIndexMessage("cdsid" + (cdsid++), TaskOperation.CREATE, data);
			nodes[0].processMessage(message);
		}

		// A fixed one-minute wait before stopping; nothing checks whether processing has finished.
		Thread.sleep(60000);

		for (int i = 0; i < shardNames.length; i++) {
			nodes[i].stop();
		}
	}

	/**
	 * Starts six nodes (12 / 2) that all share one index directory. It spreads the twelve shards
	 * over them at random, sends a CREATE message per source file to random nodes, and waits until
	 * every node's queue is empty.
	 */
	@SuppressWarnings("deprecation")
	@Test
	public void test() throws InterruptedException, UnknownHostException {
		zkClient.createPersistent("/udms/dindex/index/shard2nodes/" + indexNames[0]);
		Thread.sleep(1000);
		DIndexNode[] nodes = new DIndexNode[shardNames.length / 2];
		File indexFile = new File(indexRoot + "/" + indexNames[0]);
		if (!indexFile.exists()) {
			indexFile.mkdirs();
		}
		List<String> ips = new ArrayList<String>();
		for (int i = 0; i < shardNames.length / 2; i++) {
			try {
				logger.info(def.getInputFeatures());
				nodes[i] = new DIndexNode(port + i, zkClient, def, hdfsRoot + "/" + indexNames[0], indexFile, protocol,
						dIndexLogTable, indexNames[0]);
				// ips holds the address each started node listens on, in start order, so the list
				// indices line up with the nodes array.
				String ip = InetAddress.getLocalHost().getHostAddress() + ":" + (port + i);
				ips.add(ip);
				nodes[i].start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Random rand = new Random(47);

		// All twelve shard znodes exist before any assignment child is added under them.
		for (int i = 0; i < shardNames.length; i++) {
			String shardPath = "/udms/dindex/index/shard2nodes/" + indexNames[0] + "/" + shardNames[i];
			zkClient.createPersistent(shardPath);
			Thread.sleep(1000);
		}

		for (int i = 0; i < shardNames.length; i++) {
			String shardPath = "/udms/dindex/index/shard2nodes/" + indexNames[0] + "/" + shardNames[i];
			// nextInt(6) yields 0 to 5, so each shard goes to one of the six node addresses. The
			// same seeded Random then also picks payload shards and target nodes, so the whole
			// sequence repeats across runs.
			String ip = ips.get(rand.nextInt(shardNames.length / 2));
			logger.debug("create path : " + shardPath + "/" + ip);
			zkClient.createPersistent(shardPath + "/" + ip);
			Thread.sleep(500);
			nodes[0].printStructure();
		}

		File dir = new File("D:\\DIndex\\Source\\Sogou");
		int cdsid = 0;

		for (File file : dir.listFiles()) {
			byte[] data = (shardNames[rand.nextInt(shardNames.length)] + "#" + file.getAbsolutePath()).getBytes();
			DIndexMessage message = new DIndexMessage("cdsid" + (cdsid++), TaskOperation.CREATE, data);
			// cdsid has already been incremented here, so the message "cdsid0" is logged as "add
			// cdsid1".
			logger.debug("add cdsid" + cdsid);
			nodes[rand.nextInt(shardNames.length / 2)].processMessage(message);
		}
		// poll every node until all processing queues are drained
		boolean flag = true;
		// flag is reset at the start of each pass and set again by any node with a non-empty
		// queue. The 60-second sleep also follows the pass that finds all queues empty, so at
		// least a minute passes before the nodes stop.
		while (flag) {
			flag = false;
			for (DIndexNode node : nodes) {

				int size = node.getQueueSize();
				if (size != 0) {
					System.out.println("queue size: " + size);
					flag = true;
				} else {
					System.out.println(node + " process queue is empty");
				}
			}
			Thread.sleep(60000);
		}

		for (int i = 0; i < shardNames.length / 2; i++) {
			nodes[i].stop();
		}
	}
}
