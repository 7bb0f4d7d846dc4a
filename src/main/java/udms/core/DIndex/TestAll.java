/*
 * End-to-end test that runs a search server, a search node and per-shard index writers together
 * and drives them through indexing, querying and updating. The static block connects to ZooKeeper,
 * HDFS and an HBase log table, then wipes earlier ZooKeeper, HDFS and local index state. The test
 * starts the server and node threads, builds one writer per definition and shard pair, and routes
 * each document to a writer by its numeric id modulo the writer count. Steps are ordered by fixed
 * sleeps, not by waiting for completion.
 */
package udms.core.DIndex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;
import org.apache.zookeeper.KeeperException;
import org.junit.Test;

import udms.core.DIndex.client.DClientNodeSelection;
import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.index.impl.lucene.DLuceneClient;
import udms.core.DIndex.index.impl.lucene.Hit;
import udms.core.DIndex.index.impl.lucene.Hits;
import udms.core.DIndex.master.DSearchNodeManager;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.node.DSearchNode;
import udms.core.DIndex.operation.mater.EmptyIndexDeployOperation;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.DIndex.server.DSearchServer;
import udms.core.DIndex.server.DefaultSearchNodeServer;
import udms.core.DIndex.server.DefaultServerNodeSelection;
import udms.core.DIndex.server.IServerNodeSelection;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.writer.IndexWriterExecutor;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestAll {
	private static Logger							logger				= Logger.getLogger(TestAll.class);

	private static ZooKeeperItf						zk;

	private static ZkClient							zkClient;
	private static InteractionProtocol				protocol;

	private static Configuration					conf;

	private static DIndexConfiguration				dconf;

	private static MockTaskModel					tmodel;
	private static HBaseTableFactory				tableFactory;

	private static HTableInterface					dIndexLogTable;
	private static String							dIndexTableName		= "DIndexLog";

	private static FileSystem						fs;

	/**
	 * One slot per definition and shard pair, here 1 × 5 = 5; a document numbered n always goes to
	 * slot n % 5.
	 */
	private static IndexWriterExecutor[]			executors;

	/**
	 * Next numeric document id; each written document is keyed as "cdsid" plus this value, then it
	 * is incremented.
	 */
	private static int								cdsId				= 0;

	/**
	 * Maps each written document key to its writer slot; it is filled here but never read back.
	 */
	private static Map<String, Integer>				cdsid2shard			= new HashMap<String, Integer>();

	private static String[] definitionIds = new String[] { "Index_Id1" };
	private static String[] shards = new String[] {
			"shard1",
			"shard2",
			"shard3",
			"shard4",
			"shard5"
	};

	static {
		// An IOException here is only logged and the block continues, so later steps run even if
		// part of this setup did not finish.
		try {
			zk = new ZooKeeperImpl(MockConf.ZK_IP + ":" + MockConf.ZK_PORT, 30000);
			fs = FileSystem.get(ConfigurationFactory.getConf());

			tableFactory = new HBaseTableFactory(MockConf.ZK_IP, MockConf.ZK_PORT);
			logger.debug("tableFactory initialized.");

			// Log table with two column families, DIndexLogFamily and ShardFamily; the same table
			// handle is given to every writer.
			HTableDescriptor dlTableDescriptor = new HTableDescriptor(dIndexTableName.getBytes());
			HColumnDescriptor logFamilyDescriptor = new HColumnDescriptor("DIndexLogFamily");
			dlTableDescriptor.addFamily(logFamilyDescriptor);
			logFamilyDescriptor = new HColumnDescriptor("ShardFamily");
			dlTableDescriptor.addFamily(logFamilyDescriptor);

			dIndexLogTable = tableFactory.getTable(dlTableDescriptor);
		} catch (IOException e) {
			logger.error("Initial failed");
		}
		// Only allocated here; initExecutor fills the slots later.
		executors = new IndexWriterExecutor[definitionIds.length * shards.length];

		zkClient = new ZkClient(MockConf.ZK_IP + ":" + MockConf.ZK_PORT);
		// Runs before the protocol and models are built, so each run starts without leftover
		// ZooKeeper nodes, HDFS index files or local index folders.
		clean();

		tmodel = new MockTaskModel();
		conf = ConfigurationFactory.getConf();
		dconf = new DIndexConfiguration(new File(MockConf.DINDEX_PROP));

		protocol = new InteractionProtocol(zkClient, dconf);
	}

	/**
	 * For each definition, queues an empty-index deploy if no metadata exists, waits for the
	 * master, then creates the shard's ZooKeeper path and a writer for every shard. Slots fill in
	 * definition-major order, so with one definition slot i belongs to shards[i]; a writer that
	 * fails to build leaves its slot null and moves later writers down one slot.
	 */
	public static void initExecutor() {
		int count = 0;
		for (String definitionId : definitionIds) {

			String hdfsPath = "/DIndex/" + definitionId;

			DIndexMetaData indexMD = protocol.getIndexMD(definitionId);
			if (indexMD == null) {
				logger.info("index :" + definitionId + " is null");
				EmptyIndexDeployOperation operation = new EmptyIndexDeployOperation(definitionId, "/DIndex/" + definitionId, 1);
				protocol.addMasterOperation(operation);
			}

			// Gives the master time to act on the queued deploy before the structure is printed
			// and writers are created.
			ThreadSleep.sleep(5, ThreadSleep.TimeType.SECOND);
			protocol.showStructure(true);

			DIndexDefinition definition = null;
			try {
				definition = (DIndexDefinition) tmodel.getDefinition(definitionId);
			} catch (DefinitionNotFoundException e) {
				e.printStackTrace();
			} catch (DefinitionException e) {
				e.printStackTrace();
			}

			// mkdir creates only the last directory level, so the parent folder must already
			// exist.
			File rootfile = new File("D:\\DIndex\\DIndexTest\\" + definitionId);
			if (!rootfile.exists()) {
				rootfile.mkdir();
			}

			for (String shard : shards) {
				File localFile = new File(rootfile, shard);

				try {
					ZkUtil.createPath(zk, "/udms/dindex/search/shard2nodes/" + definitionId + "/" + shard);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (KeeperException e) {
					e.printStackTrace();
				}

				IndexWriterExecutor executor;
				try {
					executor = new IndexWriterExecutor(shard, definition, hdfsPath, localFile, protocol, dIndexLogTable);
					// count advances only when construction succeeds.
					executors[count++] = executor;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Sizes the buffer from available() and does a single read, then decodes with the platform
	 * default charset; returns null if the file cannot be opened or read.
	 */
	private String readContent(File file) {
		try {
			InputStream in = new FileInputStream(file);
			byte[] b = new byte[in.available()];
			in.read(b);
			in.close();

			return new String(b);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each file in the source folder becomes one document, with the file name as title and the
	 * file text as content. Example: with 5 writers, the document with id 7 goes to slot 7 % 5 =
	 * 2, which is shard3. If the path is not a directory, nothing is written.
	 */
	public void createIndex() throws IOException, InterruptedException {
		File dir = new File("D:\\DIndex\\abc");
		if (dir.isDirectory()) {

			ArrayList<String> fieldNames = new ArrayList<String>();
			fieldNames.add("content");
			fieldNames.add("title");
			fieldNames.add("month");

			for (File file : dir.listFiles()) {

				MockUnit unit = new MockUnit();
				unit.setFields(fieldNames);

				String title = file.getName();
				String content = readContent(file);
				unit.setContent(content);
				unit.setTitle(title);

				// The same modulo rule is used by delete and update, so they reach the writer that
				// first indexed the id.
				int num = cdsId % executors.length;
				IndexWriterExecutor executor = executors[num];

				cdsid2shard.put("cdsid" + cdsId, num);

				executor.write(unit, "cdsid" + cdsId);

				cdsId++;
			}

		}
	}

	/**
	 * Deletes depth-first so each folder is empty before it is removed; the top directory passed
	 * in keeps existing, and only its contents are deleted. A missing path is ignored.
	 */
	private static void deleteLocalIndex(File dir) {
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				deleteLocalIndex(file);
				file.delete();
			}
		} else
			dir.delete();
	}

	/**
	 * Clears the ZooKeeper subtree, the HDFS index root and both local index folders; an HDFS
	 * failure is logged and cleanup carries on.
	 */
	private static void clean() {
		logger.info("delete directory on zk: /udms/dindex");
		zkClient.deleteRecursive("/udms/dindex");

		String path = "/DIndex";
		try {
			Path hdfsPath = new Path(path);
			fs.delete(hdfsPath, true);
			logger.debug("delete the dir in HDFS: " + path);
		} catch (IOException e) {
			logger.info("delete path: " + path + " fail...");
		}

		logger.debug("delete local dir:	D:\\DIndex\\DIndexTest");
		deleteLocalIndex(new File("D:\\DIndex\\DIndexTest"));
		deleteLocalIndex(new File("D:\\DIndex\\SearchNode"));

	}

	/**
	 * Finds the master host in ZooKeeper, connects to it on port 6456 and runs one fixed term
	 * query; times is used only in the log banner.
	 */
	public void query(int times) throws ParseException, DIndexException {
		logger.debug("=====================================");
		logger.debug("           start query(" + times + ") ");
		logger.debug("=====================================");

		String path = "/udms/dindex/master";
		String ip = zkClient.readData(path).toString();
		// master data starts with the host, followed by "_"
		String[] temp = ip.split("_");
		ip = temp[0];
		DClientNodeSelection selection = new DClientNodeSelection(ip, 6456);
		DLuceneClient client = new DLuceneClient(selection, dconf);
		// KeywordAnalyzer keeps the query text as one whole term, and the empty default field
		// means every term must name its field.
		QueryParser parser = new QueryParser(Version.LUCENE_30, "",
				new KeywordAnalyzer());
		Query query = parser.parse("content:爱");

		// The timing covers both the count and the top-50 search.
		long start = System.currentTimeMillis();
		int hitsSize = client.count(query, new String[] { "Index_Id1" });
		Hits hits = client.search(query, new String[] { "Index_Id1" }, 50);
		long end = System.currentTimeMillis();
		logger.info(hitsSize + " Hits found in " + (double) (end - start) / 1000.0 + "sec.");
		for (Hit hit : hits.getHits()) {
			logger.info(hit.getDocId() + " , " + hit.getNode() + " , " + hit.getScore() + " , " + hit.getShard() + ", " + hit.getCdsId());
		}
	}

	/**
	 * Example: id 35 with 5 writers goes to slot 0.
	 */
	public void delete(int[] id) throws IOException {
		logger.debug("=====================================");
		logger.debug("           start delete ");
		logger.debug("=====================================");
		for (int cdsNum : id) {
			int num = cdsNum % executors.length;
			IndexWriterExecutor executor = executors[num];

			executor.delete("cdsid" + cdsNum);
		}
	}

	/**
	 * Replaces each listed document with a new unit keyed by the same id, holding fixed "abc"
	 * title and content and the fields content and filename.
	 */
	public void update(int[] id) throws IOException {
		logger.debug("=====================================");
		logger.debug("           start update ");
		logger.debug("=====================================");
		ArrayList<String> fieldNames = new ArrayList<String>();
		fieldNames.add("content");
		fieldNames.add("filename");

		for (int cdsNum : id) {
			MockUnit unit = new MockUnit("cdsid" + cdsNum);
			unit.setFields(fieldNames);

			String title = "abc";
			String content = "abc";
			unit.setContent(content);
			unit.setTitle(title);

			int num = cdsNum % executors.length;
			logger.info("update index : cdsid" + cdsNum);
			IndexWriterExecutor executor = executors[num];
			executor.update(unit);
		}
	}

	/**
	 * Builds the search master, node selection and node server, runs them on a background thread
	 * and waits 5 seconds for startup.
	 */
	public void startSearchServer() throws DIndexException, KeeperException, InterruptedException {
		DSearchNodeManager searchmaster = new DSearchNodeManager(protocol, true, dconf);

		IServerNodeSelection selection = new DefaultServerNodeSelection(protocol);
		DefaultSearchNodeServer nodeServer = new DefaultSearchNodeServer(selection, tmodel);
		DSearchServer sserver = new DSearchServer(searchmaster, selection, nodeServer);

		SearchServerThread sthread = new SearchServerThread();
		sthread.setSearchServer(sserver);
		sthread.start();

		ThreadSleep.sleep(5, ThreadSleep.TimeType.SECOND);
	}

	/**
	 * Returns the thread so the test can stop the node at the end.
	 */
	public NodeThread startSearchNode() throws KeeperException, InterruptedException {
		DSearchNode node = new DSearchNode(protocol, tmodel, dconf);
		NodeThread nodethread = new NodeThread();
		nodethread.setNode(node);
		nodethread.start();
		ThreadSleep.sleep(5, ThreadSleep.TimeType.SECOND);
		return nodethread;
	}

	@Test
	public void test() throws KeeperException, InterruptedException, DIndexException, IOException, ParseException {
		startSearchServer();
		NodeThread nodethread = startSearchNode();

		protocol.showStructure(true);

		initExecutor();
		ThreadSleep.sleep(5, ThreadSleep.TimeType.SECOND);

		createIndex();

		ThreadSleep.sleep(5, ThreadSleep.TimeType.SECOND);

		query(1);

		// Each of these ids gives 0 modulo 5, so all five updates go to the shard1 writer; they
		// only match written documents if at least 66 files were indexed.
		int[] uid = { 35, 55, 25, 65, 45 };
		update(uid);
		// Waits a full minute so the updates can reach the search node before the second query.
		ThreadSleep.sleep(60, ThreadSleep.TimeType.SECOND);
		query(3);

		// Writers stop before the node thread, with a pause after, so their final work can finish
		// first.
		for (IndexWriterExecutor executor : executors) {
			System.out.println("Stop the index writer executor " + executor);
			executor.stop();
		}

		ThreadSleep.sleep(10, ThreadSleep.TimeType.SECOND);
		nodethread.stop();
	}
}
