/*
 * Integration tests that run the DIndex writing and search jobs in one JVM against a live
 * ZooKeeper and HBase on the local host. setUp gives each test a fresh temporary folder for
 * shards. It also clears and recreates the DIndex tree in ZooKeeper and opens the HBase log table
 * with its two column families; tearDown undoes these. One test takes an index node from shard
 * assignment to an uploaded Lucene index. The other deploys an index, writes two shards, searches
 * them through the client and undeploys it. Both use waitFor to poll work that runs in the
 * background.
 */
package udms.core.DIndex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.io.Text;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import udms.core.DIndex.client.DClientNodeSelection;
import udms.core.DIndex.index.impl.lucene.DLuceneClient;
import udms.core.DIndex.index.impl.lucene.Hit;
import udms.core.DIndex.index.impl.lucene.Hits;
import udms.core.DIndex.master.DIndexMaster;
import udms.core.DIndex.master.DSearchNodeManager;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.node.DIndexNode;
import udms.core.DIndex.node.DSearchNode;
import udms.core.DIndex.operation.mater.EmptyIndexDeployOperation;
import udms.core.DIndex.operation.mater.IndexUndeployOperation;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.server.DSearchServer;
import udms.core.DIndex.server.DefaultSearchNodeServer;
import udms.core.DIndex.server.DefaultServerNodeSelection;
import udms.core.DIndex.server.OptimizationInfo;
import udms.core.DIndex.util.DIndexConfiguration;
import udms.core.DIndex.util.DefaultNameSpaceImpl;
import udms.core.DIndex.util.FileUtil;
import udms.core.DIndex.writer.IndexWriterExecutor;
import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.taskproducer.impl.TaskOperation;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;

/**
 * Needs ZooKeeper and HBase on 127.0.0.1:2181. The DIndex jobs on this machine, with shards on the
 * local file system below a temporary folder and the DIndex tree of ZooKeeper wiped around each
 * test.
 */
public class DIndexJobsTest {

	private static final String ZK = "127.0.0.1:2181";
	/**
	 * Going by its own wording, the text is kept over 128 characters so the content field is
	 * tokenised, which lets the query for banana below match it.
	 */
	private static final String CONTENT = "apple banana cherry, a document long enough for the writer to analyse its"
			+ " content field: the fields shorter than 128 characters are indexed as one untokenised term ";

	private File _dir;
	private DIndexConfiguration _dconf;
	private ZkClient _zkClient;
	private InteractionProtocol _protocol;
	private HTableInterface _logTable;
	/**
	 * The model's getDefinition reads this map, and definition() puts each definition it builds
	 * into it. Components that look up an index by id through the model therefore find it, and an
	 * unknown id gives null.
	 */
	private final Map<String, DIndexDefinition> _definitions = new HashMap<String, DIndexDefinition>();
	private final MockTaskModel _model = new MockTaskModel() {
		@Override
		public BaseDefinition getDefinition(String id) {
			return _definitions.get(id);
		}
	};

	@Before
	public void setUp() throws Exception {
		// The nanoTime suffix gives each test a folder of its own, so files left by an earlier run
		// are not mixed in.
		_dir = new File(System.getProperty("java.io.tmpdir"), "dindex-test-" + System.nanoTime());
		_dir.mkdirs();
		_dconf = new DIndexConfiguration();
		_dconf.setShardFolder(new File(_dir, "searchnode").getAbsolutePath());
		_zkClient = new ZkClient(ZK);
		// The tree is deleted before the namespace is created, so state left by an aborted earlier
		// run is gone before the test starts.
		_zkClient.deleteRecursive(_dconf.getZkRootPath());
		new DefaultNameSpaceImpl(_dconf).createDefaultNameSpace(_zkClient);
		_protocol = new InteractionProtocol(_zkClient, _dconf);
		HTableDescriptor log = new HTableDescriptor("DIndexLog");
		log.addFamily(new HColumnDescriptor("DIndexLogFamily"));
		log.addFamily(new HColumnDescriptor("ShardFamily"));
		_logTable = new HBaseTableFactory("127.0.0.1", "2181").getTable(log);
	}

	@After
	public void tearDown() throws Exception {
		_logTable.close();
		_zkClient.deleteRecursive(_dconf.getZkRootPath());
		_zkClient.close();
		FileUtil.deleteDirectory(_dir);
	}

	/**
	 * Builds a Lucene-backed definition mapping content and filename, and registers it with the
	 * model. The first test passes commitShardSize 0 and the second passes 1000.
	 */
	private DIndexDefinition definition(String indexName, double commitShardSize) {
		DIndexDefinition definition = new DIndexDefinition();
		definition.setDefinitionID(indexName);
		definition.setShardDeciderName("udms.core.DIndex.model.DefaultShardDecider");
		definition.setIndexWriterName("udms.core.DIndex.writer.LuceneIndexWriter");
		definition.setSearcherServerName("udms.core.DIndex.index.impl.lucene.LuceneServer");
		definition.addFieldMap("content", "content");
		definition.addFieldMap("filename", "filename");
		definition.setCommitShardSize(commitShardSize);
		definition.setShardLimit(1000);
		_definitions.put(indexName, definition);
		return definition;
	}

	/**
	 * Polls every 200 ms for up to 60 s, and an exception from the condition propagates. The
	 * condition is checked before the deadline, so one that turns true on the last poll still
	 * passes.
	 */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(200);
		}
	}

	/**
	 * The assignment master gives a shard to the index node subscribed to the index; the node
	 * writes the documents sent for that shard and uploads the shard to the file system once it
	 * is over the commit size (checked after 101 documents).
	 */
	@Test(timeout = 180000)
	public void indexNodeWritesItsAssignedShardToTheFileSystem() throws Exception {
		final String index = "nodeindex";
		DIndexDefinition definition = definition(index, 0);
		int port;
		// Binding to port 0 lets the system choose a free port. The socket is closed so the index
		// node can bind that port itself.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		String listenerId = "127.0.0.1:" + port;
		// A subscription node names this listener under the index, so the master assigns the
		// index's shards to this node.
		_zkClient.createPersistent(_dconf.getZkPath(DIndexConfiguration.DIndexPath.SUBSCRIPTION, "subscription_" + index, listenerId), true);

		ZooKeeperImpl zk = new ZooKeeperImpl(ZK, 30000);
		DIndexMaster master = new DIndexMaster(zk, _protocol, _zkClient, _model);
		File fsRoot = new File(_dir, "fs/" + index);
		final DIndexNode node = new DIndexNode(port, _zkClient, definition, fsRoot.getAbsolutePath(), new File(_dir, "indexnode"),
				_protocol, _logTable, index);
		node.start();
		try {
			// The answer has the form shard#listener. The test checks that the listener is this
			// node and keeps the part before '#'.
			String assigned = master.getShardName(index, "doc".getBytes());
			assertTrue(assigned, assigned.endsWith("#" + listenerId));
			final String shard = assigned.split("#")[0];

			File doc = new File(_dir, "doc.txt");
			FileOutputStream out = new FileOutputStream(doc);
			out.write(CONTENT.getBytes());
			out.close();
			// Each message body is shard#path and points at the same document file, so all 102
			// messages index the same content.
			final byte[] data = (shard + "#" + doc.getAbsolutePath()).getBytes();
			// processMessage returns false until the node holds its shard, so the first message is
			// retried. The next 101 must each be accepted at once, 102 in all.
			waitFor("the index node to take its shard", new Callable<Boolean>() {
				public Boolean call() {
					return node.processMessage(new DIndexMessage("cds0", TaskOperation.CREATE, data));
				}
			});
			for (int i = 1; i < 102; i++) {
				assertTrue(node.processMessage(new DIndexMessage("cds" + i, TaskOperation.CREATE, data)));
			}

			// The upload lands in the folder shard_0 under the index's root, and the Lucene index
			// is its first visible entry.
			final File subShard = new File(fsRoot, shard + "_0");
			waitFor("the upload of the 102 documents", new Callable<Boolean>() {
				public Boolean call() {
					File[] files = subShard.listFiles(FileUtil.VISIBLE_FILES_FILTER);
					// Before the upload, listFiles can give null or an empty array. The resulting
					// exception is caught and counted as not yet done, so polling continues.
					try {
						IndexReader reader = IndexReader.open(FSDirectory.open(files[0]));
						int numDocs = reader.numDocs();
						reader.close();
						return numDocs == 102;
					} catch (Exception e) {
						return false;
					}
				}
			});
		} finally {
			// Teardown stops the node, then the master, and only then closes the master's session.
			node.stop();
			master.stop();
			zk.close();
		}
	}

	/**
	 * Two shards written by index writers are deployed by the search master on a search node; the
	 * search server names the node of each, and the client searches, counts and reads details
	 * across both. Undeploying the index removes it from the node.
	 */
	@Test(timeout = 180000)
	public void searchAcrossTwoShardsThenUndeploy() throws Exception {
		final String index = "searchindex";
		DIndexDefinition definition = definition(index, 1000);
		File fsRoot = new File(_dir, "fs/" + index);

		// The search server and its default node server share this node selection.
		DefaultServerNodeSelection selection = new DefaultServerNodeSelection(_protocol);
		DSearchServer server = new DSearchServer(new DSearchNodeManager(_protocol, true, _dconf), selection,
				new DefaultSearchNodeServer(selection, _model));
		server.start();
		// The search node gets its own ZkClient, and so its own session, as it would on another
		// machine. That client is closed after the node shuts down.
		ZkClient nodeZkClient = new ZkClient(ZK);
		final DSearchNode node = new DSearchNode(new InteractionProtocol(nodeZkClient, _dconf), _model, _dconf);
		node.start();
		DLuceneClient client = null;
		IndexWriterExecutor[] writers = new IndexWriterExecutor[2];
		try {
			// Queues a deploy of an empty index rooted at fsRoot. The master creates the index
			// metadata in the background, and the wait below polls for it.
			_protocol.addMasterOperation(new EmptyIndexDeployOperation(index, fsRoot.getAbsolutePath(), 1));
			waitFor("the index metadata", new Callable<Boolean>() {
				public Boolean call() {
					return _protocol.getIndexMD(index) != null;
				}
			});
			String[] shards = { "January", "March" };
			for (int i = 0; i < shards.length; i++) {
				// Each writer writes one unit whose content ends with its shard name and whose id
				// is cds-<shard>, then commits it. The queue must be empty before the write.
				writers[i] = new IndexWriterExecutor(shards[i], definition, fsRoot.getAbsolutePath(), new File(_dir, "writer"),
						_protocol, _logTable);
				assertEquals(0, writers[i].getQueueSize());
				MockUnit unit = new MockUnit();
				unit.setFields(definition.getInputFeatures());
				unit.setContent(CONTENT + shards[i]);
				unit.setTitle(shards[i] + ".txt");
				writers[i].write(unit, "cds-" + shards[i]);
				writers[i].commit();
			}

			// The client finds search nodes through a selection on the local host at port 6456.
			final DClientNodeSelection nodeSelection = new DClientNodeSelection("127.0.0.1", 6456);
			client = new DLuceneClient(nodeSelection, _dconf);
			final Query query = new QueryParser(Version.LUCENE_30, "content", new StandardAnalyzer(Version.LUCENE_30)).parse("banana");
			final DLuceneClient searchClient = client;
			waitFor("both shards to be searchable", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// A count of 2 means both shards are deployed and searchable, each with its
					// one matching document.
					return searchClient.count(query, new String[] { index }) == 2;
				}
			});
			// Node names have the form host:port, with the port of the node's RPC listener.
			String nodeName = "127.0.0.1:" + node.getRpcServer().getListenerAddress().getPort();
			Map<String, List<String>> node2Shards = nodeSelection.getNode2ShardsByIndexNames(new String[] { index });
			// In ZooKeeper each deployed shard is named index#shard_0, and both are on the one
			// node.
			assertEquals(new HashSet<String>(Arrays.asList(index + "#January_0", index + "#March_0")),
					new HashSet<String>(node2Shards.get(nodeName)));
			// The lookup with this OptimizationInfo is expected to narrow the index to the March
			// shard alone.
			assertEquals(Arrays.asList(index + "#March_0"),
					nodeSelection.get(new OptimizationInfo(new byte[] { 2 }, index)).getNode2Shard().get(nodeName));
			// a reply read back keeps its shard-to-node view; an excluded node or an unknown index
			// gives an empty answer
			assertEquals(Arrays.asList(nodeName), new ArrayList<String>(nodeSelection.getShard2Nodes(index + "#March_0")));
			// Excluding the only node leaves no node for the shard, so the map is empty.
			assertTrue(nodeSelection.createNode2ShardsMap(Arrays.asList(index + "#January_0"), new String[] { nodeName }).isEmpty());
			assertTrue(nodeSelection.get(new OptimizationInfo(new byte[] { 2 }, "nosuchindex")).getNode2Shard().isEmpty());

			// With a limit of 10 both documents come back, each tagged with the node that served
			// it. With a limit of 1 only one hit is returned.
			Hits hits = client.search(query, new String[] { index }, 10);
			Set<String> cdsIds = new HashSet<String>();
			for (Hit hit : hits.getHits()) {
				cdsIds.add(hit.getCdsId());
				assertEquals(nodeName, hit.getNode());
			}
			assertEquals(new HashSet<String>(Arrays.asList("cds-January", "cds-March")), cdsIds);
			assertEquals(1, client.search(query, new String[] { index }, 1).getHits().size());
			Hit hit = hits.getHits().get(0);
			// getDetails returns the stored fields keyed by Text, and the cdsid field must equal
			// the hit's own id.
			assertEquals(new Text(hit.getCdsId()), client.getDetails(hit).get(new Text("cdsid")));

			// Undeploy is polled for through the node's installed shards. After that, the Lucene
			// content server, the index metadata and the shard-to-node entries must all be gone.
			_protocol.addMasterOperation(new IndexUndeployOperation(index));
			waitFor("the node to drop the shards", new Callable<Boolean>() {
				public Boolean call() {
					return node.getContext().getShardManager().getInstalledShards().isEmpty();
				}
			});
			assertNull(node.getContentServer("udms.core.DIndex.index.impl.lucene.LuceneServer"));
			assertNull(_protocol.getIndexMD(index));
			assertTrue(_protocol.getShard2Nodes(index + "#January_0").isEmpty());
		} finally {
			// If something fails early, client can still be null and later writer slots can be
			// empty, so each is checked before it is closed.
			if (client != null) {
				client.close();
			}
			for (IndexWriterExecutor writer : writers) {
				if (writer != null) {
					writer.stop();
				}
			}
			node.shutdown();
			nodeZkClient.close();
			server.stop();
		}
	}
}
