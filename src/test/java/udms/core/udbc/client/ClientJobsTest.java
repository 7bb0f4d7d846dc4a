/*
 * Drives the client library end to end against one master child JVM that every test in the class
 * shares. startMaster waits until any earlier server is gone, clears the dispatcher node, spawns
 * the master and waits for its Avro ports and server node. It then opens one client and statement
 * and seeds a namespace with three doc rows. Tests run in name order and share that client,
 * statement and temporary directory; most add their own CTS or namespace and remove it afterwards.
 * The last test by name drops the namespace and kills the master, and stopMaster cleans up
 * whatever is left.
 */
package udms.core.udbc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static udms.core.server.ServerStartTest.listening;
import static udms.core.server.ServerStartTest.port;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooKeeper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import udms.core.log.exception.NullTransactionException;
import udms.core.plugins.analyzer.AnalyzerInfo;
import udms.core.plugins.api.PluginInfo;
import udms.core.process.monitor.CollectionCounter;
import udms.core.process.monitor.Counter;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.MathType;
import udms.core.repository.api.QName;
import udms.core.security.accesscontrol.exception.LoginException;
import udms.core.udbc.client.api.ResultSet;
import udms.core.udbc.client.api.Statement;
import udms.core.udbc.client.impl.UDMSClient;
import udms.core.udbc.client.impl.UDMSClientManager;
import udms.core.udbc.server.impl.ParseException;
import udms.core.udbc.server.thrift.impl.ThriftBlob;
import udms.core.udbc.server.thrift.impl.ThriftConnection;
import udms.core.udbc.server.thrift.impl.ThriftULProcessor;
import udms.core.udbc.server.thrift.impl.ThriftUUID;

/**
 * The client library from a user program against a UDMSMaster this class starts the README way (its
 * own JVM through the launcher, output in target/UDMSMaster-client.log); the master takes every role,
 * so its Avro servers listen and it registers under /udms/udmsServerNodes. Works in a namespace of
 * its own with files it makes; the last test stops the master.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientJobsTest {
	/**
	 * The client configuration every UDMSClient here reads; one test copies it with a changed
	 * ZooKeeper string.
	 */
	private static final String CONF = "conf/udms.properties";
	private static final String DISPATCHER = "/udms/subscription/_DISPATCHER";
	/**
	 * Clock modulo 1,000,000 keeps the name short. For example, a clock of 5,001,234,567 gives
	 * 234567, so the name is client234567.
	 */
	private static final String NS = "client" + System.currentTimeMillis() % 1000000;
	/**
	 * Set once in startMaster; await and stopMaster read it.
	 */
	private static Process master;
	private static UDMSClient client;
	private static Statement statement;
	private static File dir;

	@BeforeClass
	public static void startMaster() throws Exception {
		// The master registers under the local host's address.
		final String node = "/udms/udmsServerNodes/" + InetAddress.getLocalHost().getHostAddress();
		final ZooKeeper zk = new ZooKeeper("127.0.0.1:2181", 30000, e -> {
		});
		try {
			// a server stopped just before keeps its node until its ZooKeeper session ends
			await(() -> zk.getState().isConnected() && zk.exists(node, false) == null && !listening("udms.AvroConnectionPort") && !listening("udms.AvroUDBCPort"));
			// as on a fresh ZooKeeper: the master's job producer subscribes before its job master creates this
			if (zk.exists(DISPATCHER, false) != null)
				ZKUtil.deleteRecursive(zk, DISPATCHER);
			// The same class path choice as the server test, so the master child loads the test's
			// classes and conf.
			String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			// Same arguments as the server test's master start, but with its own log file, so the
			// two logs do not overwrite each other.
			master = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "stubs/JavaVersionLauncher.java",
					"udms.core.server.UDMSMaster", "conf/master.xml", "conf/log4j.properties", "true").redirectErrorStream(true)
					.redirectOutput(new File("target/UDMSMaster-client.log")).start();
			// Ready means both Avro ports accept connections and the server node exists, the node
			// a client looks for when it opens.
			await(() -> listening("udms.AvroConnectionPort") && listening("udms.AvroUDBCPort") && zk.exists(node, false) != null);
		} finally {
			// Closed in finally, so a timeout does not leave this session open.
			zk.close();
		}
		dir = Files.createTempDirectory("udms-client").toFile();
		// Throws LoginException on wrong credentials, as
		// sessionRefusesAWrongPasswordAndAMissingServer checks.
		client = new UDMSClient("admin", "123", CONF);
		statement = client.createStatement();
		// Each statement must report exactly 1, with its own text as the assertion message, so a
		// failure names the step. The ages 18, 20 and 22 are what statementsQueryAndNavigate
		// counts on.
		for (String s : new String[] { "create namespace " + NS, "use " + NS, "create featuretype s string", "create featuretype i integer",
				"create featuretype b blob", "create cts doc feature (name s, age i, file b)",
				"insert into doc (name,age) values ('aaa', 18)", "insert into doc (name,age) values ('bbb', 20)",
				"insert into doc (name,age) values ('ccc', 22)" })
			assertEquals(s, 1, statement.executeUpdate(s));
	}

	@AfterClass
	public static void stopMaster() throws Exception {
		try {
			// Only a live master can run the delete. After the last test it is gone, and that test
			// has already dropped the namespace.
			if (master != null && master.isAlive())
				statement.executeUpdate("delete namespace " + NS + " cascade");
		} finally {
			if (master != null)
				master.destroy();
			FileUtils.deleteQuietly(dir);
		}
	}

	/**
	 * Same polling as the server test, but static so startMaster can use it; master may still be
	 * null there, which the null check allows.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 180; i++) {
			if (done.call())
				return;
			assertTrue("the master ended", master == null || master.isAlive());
			Thread.sleep(1000);
		}
		fail("timed out");
	}

	/**
	 * Writes the text as UTF-8 into the shared directory; reusing a name overwrites the earlier
	 * file.
	 */
	private static File file(String name, String text) throws IOException {
		File f = new File(dir, name);
		FileUtils.writeStringToFile(f, text, "UTF-8");
		return f;
	}

	@Test
	public void blobsGoUpAndComeBack() throws Exception {
		// @'path' passes a local file as the blob value; the file name is kept, since the blob
		// comes back as one.txt.
		assertEquals(1, statement.executeUpdate("insert into doc (name,age,file) values ('blob', 1, @'" + file("one.txt", "first") + "')"));
		// The id of the row the last insert made.
		CDSId id = statement.getCDSId();
		assertEquals("blob", client.getCDS(id.toString()).getFeature("name"));
		File out = new File(dir, "out");
		out.mkdir();
		// Writes the blob into the directory under its original name.
		assertEquals(1, statement.executeUpdate("get blob from " + id + " file to @'" + out + "'"));
		assertEquals("first", FileUtils.readFileToString(new File(out, "one.txt"), "UTF-8"));
		// Replaces the blob in place; getBlob must then return the new contents, not the first.
		assertEquals(1, statement.executeUpdate("update set file = @'" + file("two.txt", "second") + "' from doc where name = 'blob'"));
		List<InputStream> blobs = client.getBlob(id.toString(), "file");
		assertEquals("second", IOUtils.toString(blobs.get(0), "UTF-8"));
		// an XML blob is mirrored into the XML:DB database the master keeps, until its CDS goes
		File mirror = new File(System.getProperty("java.io.tmpdir"), "udms-xmldb/db/udms/XmlBlob.xml");
		assertEquals(1, statement.executeUpdate("insert into doc (name,age,file) values ('xml', 1, @'" + file("b.xml", "<book>x</book>") + "')"));
		String xml = statement.getCDSId().toString();
		// The mirror holds a CDSId element with the new row's id after the insert and loses that
		// id after the delete.
		assertTrue(FileUtils.readFileToString(mirror, "UTF-8").contains("<CDSId id=\"" + xml + "\">"));
		assertEquals(1, statement.executeUpdate("delete from doc where name = 'xml'"));
		assertFalse(FileUtils.readFileToString(mirror, "UTF-8").contains(xml));
	}

	@Test
	public void blobSentOverThriftComesBack() throws Exception {
		File one = file("thrift.txt", "over thrift");
		// Skips UDMSClient: the session and statements go straight to the master's Thrift ports.
		TTransport c = new TFramedTransport(new TSocket("127.0.0.1", port("udms.ThriftConnectionPort")));
		TTransport u = new TFramedTransport(new TSocket("127.0.0.1", port("udms.ThriftUDBCPort")));
		c.open();
		u.open();
		try {
			ThriftUUID id = new ThriftConnection.Client(new TBinaryProtocol(c)).open("admin", "123");
			ThriftULProcessor.Client ul = new ThriftULProcessor.Client(new TBinaryProtocol(u));
			// Selects this class's namespace on the Thrift session, as startMaster did for the
			// shared statement.
			ul.executeUpdate(id, "use " + NS);
			String insert = "insert into doc (name,age,file) values ('thrift', 2, @'" + one + "')";
			List<Byte> bytes = new ArrayList<Byte>();
			for (byte b : Files.readAllBytes(one.toPath()))
				bytes.add(b);
			Map<Integer, List<ThriftBlob>> blobs = new HashMap<Integer, List<ThriftBlob>>();
			// preInsert returns a map keyed by integer; each key gets a list holding this one
			// file, its bytes boxed one by one into the List<Byte> the Thrift struct takes.
			for (Integer i : ul.preInsert(id, insert).keySet())
				blobs.put(i, Arrays.asList(new ThriftBlob("txt", one.length(), one.getName(), bytes)));
			ul.insert(id, insert, blobs);
		} finally {
			c.close();
			u.close();
		}
		// Read back through the ordinary client, so both paths must reach the same store.
		ResultSet rows = statement.executeQuery("select from doc where name = 'thrift'");
		assertTrue(rows.next());
		assertEquals("over thrift", IOUtils.toString(client.getBlob(rows.getCDS().getId().toString(), "file").get(0), "UTF-8"));
	}

	@Test
	public void examplesConnectWithTheDefaultConfig() throws Exception {
		// The examples use a namespace named test. It is made only when missing and dropped only
		// when made here, so an existing one is left alone; the last statement switches the shared
		// statement back to this class's namespace.
		boolean created = !client.listNamespace().contains("test");
		if (created)
			for (String s : new String[] { "create namespace test", "use test", "create featuretype node integer",
					"create featuretype sim double -h", "create cts simData feature (node node, sim sim)", "use " + NS })
				statement.executeUpdate(s);
		try {
			// The example runs with the default configuration; any exception it throws fails the
			// test.
			ULClientExample.main(new String[0]);
			UdmsManager manager = new UdmsManager();
			manager.useNamespace("test");
			// A row with node 1 must exist once the example has run.
			ResultSet rows = manager.executeQuery("select from simData where node = 1");
			assertTrue(rows.next());
			manager.close();
			// Closing the manager must also close the client it holds.
			assertTrue(manager.getUlClient().isClosed());
		} finally {
			if (created)
				statement.executeUpdate("delete namespace test cascade");
		}
	}

	@Test
	public void metadataTransactionsAndCounters() throws Exception {
		QName doc = new QName(NS, "doc");
		assertTrue(client.listNamespace().contains(NS));
		assertEquals(Arrays.asList(doc), client.listCTS(NS));
		// The three feature types s, i and b made in startMaster.
		assertEquals(3, client.listFeatureType(NS).size());
		assertTrue(client.getCTS(doc).getFeatures().containsKey("age"));
		assertNotNull(client.getFeatureType(new QName(NS, "s")));
		assertNotNull(client.listAnalysisDefinition());
		assertNotNull(client.listIndexDefinition());
		assertNotNull(client.listIndexPlugin());
		// No definitions or counters exist yet for doc.
		assertTrue(client.getCTSDefinition(doc).isEmpty());
		assertTrue(client.getTaskCounter(doc).isEmpty());
		// An empty transaction commits; a rollback after it has no transaction and must throw.
		client.beginTransaction();
		client.commit();
		try {
			client.rollback();
			fail("rollback without a transaction");
		} catch (NullTransactionException expected) {
		}
	}

	@Test
	public void modelIsExportedAndImported() throws Exception {
		// A second namespace named after this class's, dropped at the end.
		String ns = NS + "m";
		for (String s : new String[] { "create namespace " + ns, "use " + ns, "create featuretype t string",
				"create featuretype v vector float (4)", "create cts m feature (t t) primary key (t)", "use " + NS })
			statement.executeUpdate(s);
		File out = new File(dir, "model");
		out.mkdir();
		// Export writes files into the directory; CTS.xml and NameSpace.xml are the ones read back
		// below.
		assertEquals(1, statement.executeUpdate("export @'" + out + "' " + ns));
		// CTS.xml alone brings the CTS back with its primary key
		for (String s : new String[] { "use " + ns, "delete cts m", "import @'" + new File(out, "CTS.xml") + "'", "use " + NS })
			statement.executeUpdate(s);
		assertEquals(Arrays.asList("t"), client.getCTS(new QName(ns, "m")).getPrimaryKey());
		statement.executeUpdate("delete namespace " + ns + " cascade");
		// With the namespace deleted, NameSpace.xml alone must bring it back with its CTS and
		// feature types.
		assertEquals(1, statement.executeUpdate("import @'" + new File(out, "NameSpace.xml") + "'"));
		assertEquals(Arrays.asList(new QName(ns, "m")), client.listCTS(ns));
		// a vector's dimension and element type come back too
		FeatureType v = client.getFeatureType(new QName(ns, "v"));
		assertEquals(4, v.getDimension());
		assertEquals(MathType.FLOAT, v.getType());
		statement.executeUpdate("delete namespace " + ns + " cascade");
	}

	/** On the master started with no _DISPATCHER node, a client insert is analyzed and counted. */
	@Test
	public void pluginFromAZipAnalyzesClientInsertsAndCountsThem() throws Exception {
		// An analysis plugin whose class is already on the class path, named after the namespace
		// so separate runs do not clash.
		AnalyzerInfo info = new AnalyzerInfo();
		info.setPluginName(NS + "Up");
		info.setPluginPath(NS + "Up");
		info.setClassName("udms.core.process.UpperAnalyzer");
		File xml = new File(dir, "info.xml");
		info.toXml(xml.getPath());
		// A jar holding only a manifest; the class itself comes from the class path.
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, new Manifest()).close();
		File zip = new File(dir, "plugin.zip");
		// The zip layout add plugin analysis is given: info.xml and the jar next to it.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("info.xml"));
			z.write(Files.readAllBytes(xml.toPath()));
			z.putNextEntry(new ZipEntry("up.jar"));
			z.write(jar.toByteArray());
		}
		assertEquals(1, statement.executeUpdate("add plugin analysis @'" + zip + "'"));
		final QName up = new QName(NS, "up");
		// Dispatcher listener names start with up's CTS id followed by a colon.
		final String listener = QName.getCTSId(up.toString()) + ":";
		final ZooKeeper zk = new ZooKeeper("127.0.0.1:2181", 30000, e -> {
		});
		try {
			// The plugin appears in the list only after a delay, so the list is polled until the
			// new name shows.
			await(() -> {
				List<String> names = new ArrayList<String>();
				for (PluginInfo p : client.listAnalysisPlugin())
					names.add(p.getPluginName());
				return names.contains(NS + "Up");
			});
			statement.executeUpdate("create cts up feature (name s, upper s)");
			statement.executeUpdate("create analysis " + NS + "a ctsname = up pluginname = " + NS + "Up inputfeaturemap = (in, name) outputfeaturemap = (out, upper)");
			// the dispatcher and the analyzer of the new definition have registered
			final String analyzer = "/udms/subscription/ANALYZER:" + listener + "Analysis_" + NS + "a";
			// Needs both a dispatcher listener for up and at least one child under the analyzer's
			// node.
			await(() -> zk.getChildren(DISPATCHER, false).stream().anyMatch(l -> l.startsWith(listener))
					&& zk.exists(analyzer, false) != null && !zk.getChildren(analyzer, false).isEmpty());
			assertEquals(1, statement.executeUpdate("insert into up (name) values ('low')"));
			final CDSId id = statement.getCDSId();
			// The analyzer upper-cases name into upper: 'low' becomes 'LOW'.
			await(() -> "LOW".equals(client.getCDS(id.toString()).getFeature("upper")));
			await(() -> {
				// In the dynamic group, this definition's counter is keyed Analysis_ followed by
				// its name.
				CollectionCounter c = client.getTaskCounter(up).get("dynamic");
				Counter n = c == null ? null : c.getCounters().get("Analysis_" + NS + "a");
				// Exactly one completed task, the single insert.
				return n != null && n.getCompleted() == 1;
			});
			// a CTS whose name is a prefix of up's has none of up's counters
			assertTrue(client.getTaskCounter(new QName(NS, "u")).isEmpty());
		} finally {
			zk.close();
			// The definition that names the plugin is deleted before the plugin itself.
			statement.executeUpdate("delete analysis " + NS + "a");
			statement.executeUpdate("delete plugin analysis " + NS + "Up");
		}
	}

	@Test
	public void poolHandsOutReleasesAndReconnects() throws Exception {
		// The pool starts with one client and allows at most two.
		UDMSClientManager pool = new UDMSClientManager.Builder("admin", "123", CONF).setInitConnection(1).setMaxConnection(2).build();
		UDMSClient a = pool.getClient(), b = pool.getClient();
		assertNotSame(a, b);
		pool.releaseClient(a);
		// A released client is handed out again.
		assertEquals(a, pool.getClient());
		// reconnect closes the client it is given and returns a new, open one.
		UDMSClient c = pool.reconnect(b);
		assertTrue(b.isClosed() && !c.isClosed());
		pool.close();
		// close must close both the reused client and the replacement.
		assertTrue(a.isClosed() && c.isClosed());
		// no client can be built: none is handed out
		assertNull(new UDMSClientManager.Builder("admin", "wrong", CONF).build().getClient());
	}

	@Test
	public void sessionRefusesAWrongPasswordAndAMissingServer() throws Exception {
		try {
			new UDMSClient("admin", "wrong", CONF);
			fail("a wrong password was accepted");
		} catch (LoginException expected) {
		}
		// Chroots the ZooKeeper string under /NS, a path where no server has registered, so the
		// client finds none.
		File conf = file("udms.properties", FileUtils.readFileToString(new File(CONF), "UTF-8").replace("ZookeeperString=127.0.0.1:2181",
				"ZookeeperString=127.0.0.1:2181/" + NS));
		try {
			new UDMSClient("admin", "123", conf.getPath());
			fail("a client opened with no server registered");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("no UDMS server registered"));
		}
	}

	@Test
	public void statementsQueryAndNavigate() throws Exception {
		assertTrue(statement.executeShow("show cts doc").contains(NS + ":doc"));
		ResultSet rows = statement.executeQuery("select from doc where age >= 18");
		List<Object> names = new ArrayList<Object>(), last = new ArrayList<Object>();
		while (rows.next()) {
			names.add(rows.getCDS().getFeature("name"));
			last.add(rows.isLast());
		}
		// Row order is not fixed, so names are sorted before comparing; isLast is still true only
		// on the third row fetched.
		assertEquals(Arrays.asList("aaa", "bbb", "ccc"), Arrays.asList(names.stream().sorted().toArray()));
		assertEquals(Arrays.asList(false, false, true), last);
		assertEquals(3, rows.getResultSize());
		// Positions count from zero: 1 lands on the second row fetched, and relative(1) then moves
		// to the third.
		rows.absolute(1);
		assertEquals(names.get(1), rows.getCDS().getFeature("name"));
		rows.relative(1);
		assertEquals(names.get(2), rows.getCDS().getFeature("name"));
		rows.close();
		// After close the size reads 0.
		assertEquals(0, rows.getResultSize());
		// positioned before any row is fetched, on a result shorter than the server's page
		ResultSet again = statement.executeQuery("select from doc where age > 17");
		// a position past the last row reads none, and the result set still moves afterwards
		again.absolute(40);
		assertFalse(again.next());
		// absolute(2) lands on the third row, in the same order as the first query.
		again.absolute(2);
		assertEquals(names.get(2), again.getCDS().getFeature("name"));
		ResultSet avg = statement.executeQuery("select avg(age) from doc where age >= 18");
		// An aggregate result has no features; its value is the average of 18, 20 and 22, which is
		// 20.
		assertTrue(avg.isAggregation());
		assertTrue(avg.getFeatures().isEmpty());
		assertEquals(Arrays.asList((Object) 20), avg.getAggregationResult());
		try {
			statement.executeUpdate("create namespace");
			fail("statement without a name accepted");
		} catch (ParseException expected) {
		}
	}

	@Test
	public void severalSessionsWriteAndReadAtOnce() throws Exception {
		// A CTS of its own, so the two sessions' rows do not mix with doc's.
		statement.executeUpdate("create cts many feature (name s, age i)");
		ExecutorService sessions = Executors.newFixedThreadPool(2);
		List<Future<Integer>> done = new ArrayList<Future<Integer>>();
		for (int t = 0; t < 2; t++) {
			final String name = "s" + t;
			// Each thread opens its own client and session and touches only rows with its own
			// name, s0 or s1.
			done.add(sessions.submit(() -> {
				UDMSClient own = new UDMSClient("admin", "123", CONF);
				Statement s = own.createStatement();
				s.executeUpdate("use " + NS);
				int found = 0;
				for (int i = 0; i < 30; i++) {
					s.executeUpdate("insert into many (name,age) values ('" + name + "', " + i + ")");
					// Each row moves from age i to 100 + i and is then queried. found counts the
					// queries that saw the update, so 30 means every update was visible to the
					// next query in the same session.
					s.executeUpdate("update set age = " + (100 + i) + " from many where name = '" + name + "' and age = " + i);
					if (s.executeQuery("select from many where name = '" + name + "' and age = " + (100 + i)).next())
						found++;
				}
				own.close();
				return found;
			}));
		}
		for (Future<Integer> f : done)
			assertEquals(30, (int) f.get());
		sessions.shutdown();
	}

	/** Last (by name): stops the master; the heartbeat's failed beat closes the client. */
	@Test
	public void whenTheServerGoesAwayTheClientCloses() throws Exception {
		// Dropped here because stopMaster skips the delete once the master is gone.
		statement.executeUpdate("delete namespace " + NS + " cascade");
		master.destroy();
		master.waitFor();
		// Waits up to 30 s for the heartbeat to notice that the server is gone.
		for (int i = 0; i < 30 && !client.isClosed(); i++)
			Thread.sleep(1000);
		assertTrue(client.isClosed());
	}
}
