/*
 * Exercises the repository stack end to end against live HBase, ZooKeeper and MariaDB. setUp wires
 * a ZooKeeper client, table factory and meta manager into a task model, type manager, blob
 * manager, an HBase plus MySQL store factory and a server repository. It then defines one
 * namespace holding a Base CTS, an Order CTS with a feature of every value kind, and a
 * MySQL-access Mirrored CTS. Each test works through the shared static repository and type
 * manager; tests that write Order CDSs delete them again, because one test counts the Order CDSs.
 * tearDown drops the namespace, its MySQL database and the temporary folder.
 */
package udms.core.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.util.Bytes;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.log.impl.TransactionManager;
import udms.core.meta.MetaManagerImpl;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.HierarchyPath;
import udms.core.repository.api.MultiValue;
import udms.core.repository.api.QName;
import udms.core.repository.exception.CTSOnCDSException;
import udms.core.repository.exception.CTSOnCTSException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.BlobManagerImpl;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.repository.impl.RemoteRepository;
import udms.core.repository.impl.RemoteTypeManager;
import udms.core.repository.impl.ServerRepository;
import udms.core.store.api.StoreAccessType;
import udms.core.store.api.UDMSResultScanner;
import udms.core.store.avro.AvroConverter;
import udms.core.store.avro.AvroStoreServer;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.impl.HBaseStoreAccess;
import udms.core.store.impl.MySqlStoreAccess;
import udms.core.store.impl.StoreAccessFactoryImpl;
import udms.core.utils.ByteStreamConverter;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.LocalMySqlConn;
import udms.core.utils.MySqlConnFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * Needs HBase with its ZooKeeper on 127.0.0.1:2181 and MariaDB on 127.0.0.1:3306. Joins type
 * manager, blob manager, HBase and MySQL stores and repository as the server does, in a namespace
 * of its own that it drops at the end; blobs and the XML:DB mirror go to a temporary folder.
 */
public class RepositoryJobsTest {
	/**
	 * A fresh name per run; tearDown also uses it as the MySQL database name to drop.
	 */
	private static final String NS = "t" + System.currentTimeMillis();
	private static File dir;
	private static ZooKeeperItf zk;
	private static HBaseTableFactory tables;
	private static MetaManagerImpl meta;
	private static BaseTaskModel taskModel;
	private static BaseTypeManager typeManager;
	private static BlobManagerImpl blobManager;
	private static ServerRepository repository;
	private static CTS order, base, mirrored;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("repo").toFile();
		// Set before any store is constructed; the XML blob test later reads the mirror from under
		// this folder.
		System.setProperty("xmldb.dir", dir + "/xmldb");
		zk = new ZooKeeperImpl("127.0.0.1:2181", 30000);
		tables = new HBaseTableFactory("127.0.0.1", "2181");
		MySqlConnFactory mysql = new MySqlConnFactory("127.0.0.1", "3306", "udms", "udms");
		meta = new MetaManagerImpl(tables, mysql, true);
		// Built in dependency order: the task model takes the meta manager, and the type manager
		// takes both.
		taskModel = new BaseTaskModel(zk, meta);
		typeManager = new BaseTypeManager(zk, meta, taskModel);
		// Blobs go to the temporary folder, where the full CDS test counts the stored files.
		blobManager = new BlobManagerImpl("file://" + dir + "/blobs", "file:///", tables);
		StoreAccessFactoryImpl stores = new StoreAccessFactoryImpl();
		stores.register(new HBaseStoreAccess(typeManager, blobManager, null, tables, true, "xmldb:exist:///db/"));
		stores.register(new MySqlStoreAccess(mysql, new IdGeneratorImpl(), typeManager));
		stores.setEnableSql(true);
		repository = new ServerRepository(typeManager, blobManager, stores, new IdGeneratorImpl(),
				new TransactionManager(zk, tables));

		typeManager.createNameSpace(NS);
		// Each pair gives a feature name and its value kind; these twelve features count towards
		// the 12 + 4 checked in the type test.
		String[][] kinds = { { "s", "STRING" }, { "i", "INTEGER" }, { "d", "DOUBLE" }, { "dec", "DECIMAL" },
				{ "b", "BOOLEAN" }, { "date", "DATE" }, { "time", "DATETIME" }, { "uri", "URI" }, { "vec", "VECTOR" },
				{ "mat", "MATRIX" }, { "blob", "BLOB" }, { "link", "LINK" } };
		// The value returned by createCTS is kept, so later comparisons are made against what the
		// type manager stored.
		base = typeManager.newCTS(new QName(NS, "Base"));
		base.addFeature("note", type("note", "String", false, false));
		base = typeManager.createCTS(base);
		order = typeManager.newCTS(new QName(NS, "Order"));
		for (String[] kind : kinds) {
			order.addFeature(kind[0], type(kind[0], kind[1], false, false));
		}
		// Flags are multi-valued, then hierarchical: sm is multi-valued, sh is hierarchical, and
		// smh is both. With note, they are the 4 feature types added beyond the twelve kinds.
		order.addFeature("sm", type("sm", "STRING", true, false));
		order.addFeature("sh", type("sh", "STRING", false, true));
		order.addFeature("smh", type("smh", "INTEGER", true, true));
		// Mixing in Base gives Order the note feature, and also makes deleting Base fail in
		// errorPaths.
		order.addMixin(base.getCTSName(), true);
		// The primary key s becomes the CDS id suffix, so "aFull" yields "UDMS.<ns>:Order_aFull".
		order.addPrimaryKey("s");
		// The encrypted feature i is what the full CDS test compares against its raw HBase cell.
		order.addEncrypt("i");
		order = typeManager.createCTS(order);
		mirrored = typeManager.newCTS(new QName(NS, "Mirrored"));
		// Reuses the Order feature type s instead of defining a new one.
		mirrored.addFeature("s", typeManager.getFeatureTypeByName(new QName(NS, "s")));
		mirrored.setAcessType(StoreAccessType.MYSQL);
		mirrored = typeManager.createCTS(mirrored);
	}

	private static FeatureType type(String name, String kind, boolean multi, boolean hierarchical) throws Exception {
		return typeManager.createFeatureType(typeManager.newFeatureType(new QName(NS, name),
				typeManager.getValueType(kind, multi, hierarchical)));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		typeManager.dropNameSpace(NS);
		assertFalse(typeManager.hasNameSpace(NS));
		Connection conn = new LocalMySqlConn("127.0.0.1", "3306", "udms", "udms");
		conn.prepareStatement("drop database if exists `" + NS + "`").execute();
		conn.close();
		zk.close();
		FileUtils.deleteDirectory(dir);
	}

	/**
	 * Builds an unsaved Order with primary key s and the encrypted i set to 42; callers add
	 * further features.
	 */
	private static CDS newOrder(String key) throws Exception {
		CDS cds = repository.newCDS();
		cds.setCTS(order);
		cds.setFeature("s", key);
		cds.setFeature("i", 42);
		return cds;
	}

	@Test
	public void typesAreReadBackByAFreshTypeManagerAndChangesReachIt() throws Exception {
		// A new type manager shares no cache with the first one, so it must load the types from
		// ZooKeeper and the meta store.
		BaseTypeManager fresh = new BaseTypeManager(zk, meta, taskModel);
		assertEquals(order, fresh.getCTSByName(order.getCTSName()));
		assertEquals(Arrays.asList("s"), fresh.getCTSByName(order.getCTSName()).getPrimaryKey());
		assertEquals(Arrays.asList("i"), fresh.getCTSByName(order.getCTSName()).getEncrypt());
		assertEquals(StoreAccessType.MYSQL, fresh.getCTSByName(mirrored.getCTSName()).getAccessType());
		assertEquals(typeManager.getFeatureTypeByName(new QName(NS, "mat")),
				fresh.getFeatureTypeByName(new QName(NS, "mat")));
		// 12 kinds plus note, sm, sh and smh make 16 feature types.
		assertEquals(12 + 4, fresh.listAllFeatureTypeNameByNamespace(NS).size());

		type("later", "DATE", false, false);
		// Polls for up to 100 × 100 ms, ten seconds in all, for the new type to reach the other
		// manager.
		for (int i = 0; i < 100 && !fresh.hasFeatureType(new QName(NS, "later")); i++) {
			Thread.sleep(100);
		}
		assertTrue(fresh.hasFeatureType(new QName(NS, "later")));
	}

	@Test
	public void cdsWithEveryValueKindIsWrittenReadUpdatedListedAndDeleted() throws Exception {
		// Saved first so that its id can be the LINK value of the full CDS.
		CDS linked = repository.create(newOrder("aLinked"), null);
		byte[] content = new byte[3000];
		Arrays.fill(content, (byte) 7);
		Blob blob = new Blob("bin", (long) content.length, "data.bin");
		blob.setStreamToInput(new ByteArrayInputStream(content));

		CDS cds = newOrder("aFull");
		Object[][] values = { { "d", 2.5 }, { "dec", new BigDecimal("12.75") }, { "b", true },
				{ "date", new LocalDate(2012, 5, 1) }, { "time", new DateTime(1337000000000L) },
				{ "uri", new URI("http://example.org/a") }, { "vec", new double[] { 1, 2 } },
				{ "mat", new double[][] { { 1, 2 }, { 3, 4 } } }, { "link", linked.getId() }, { "blob", blob },
				{ "sm", new MultiValue(Arrays.asList("a", "b")) }, { "sh", new HierarchyPath(Arrays.asList("x", "y")) },
				{ "smh", new MultiValue(Arrays.asList(new HierarchyPath(Arrays.asList(1, 2)), new HierarchyPath(Arrays.asList(3)))) },
				{ "note", "from the mixin" } };
		for (Object[] value : values) {
			cds.setFeature((String) value[0], value[1]);
		}
		CDSId id = repository.create(cds, null).getId();
		// The id is "UDMS." followed by the CTS name, "_" and the primary key value.
		assertEquals("UDMS." + NS + ":Order_aFull", id.toString());

		CDS read = repository.read(id);
		assertEquals(cds, read);
		assertArrayEquals(content, ByteStreamConverter.toBytes(repository.getInputStream(id, "blob")));
		// Exactly one visible file should exist, holding the 3000-byte blob; names starting with a
		// dot are ignored.
		assertEquals(1, new File(dir, "blobs").list((d, name) -> !name.startsWith(".")).length);
		// Linking writes a reverse entry on the linked CDS, keyed by the CTS name plus "_" plus
		// the link feature.
		assertTrue(repository.read(linked.getId()).getdeLinkMap().containsKey(order.getCTSName() + "_link"));
		// Reads the raw cell of i straight from the CDS table; it must differ from the plain
		// encoding of 42, which shows the value was stored encrypted.
		byte[] stored = tables.getTable(HBaseTableFactory.UDMS_Table.CDS_TABLE).get(new Get(id.toBytes()))
				.getValue(HBaseTableFactory.CDS_Cf.DATA.bytes, Bytes.toBytes("i"));
		assertFalse(Arrays.equals(order.getFeatureTypeByName("i").getValueType().toBytes(42), stored));

		read.setFeature("d", 3.5);
		read.setFeature("sm", new MultiValue(Arrays.asList("c")));
		repository.update(read);
		assertEquals(3.5, (Double) repository.read(id).getFeature("d"), 0);
		assertEquals(new MultiValue(Arrays.asList("c")), repository.read(id).getFeature("sm"));

		// Counts linked and full, so this holds only while every other test removes its Order
		// CDSs.
		assertEquals(2, repository.countCDSByCTS(order));
		assertTrue(repository.listCDSbyCTS(order).containsAll(Arrays.asList(id, linked.getId())));
		assertEquals(Collections.singletonList(linked.getId()), repository.fetchCDSByCTS(order, 1, true, 1));

		// After delete, a read must throw CDSNotFoundException rather than return an empty CDS.
		repository.delete(id);
		try {
			repository.read(id);
			fail();
		} catch (CDSNotFoundException e) {
		}
		repository.delete(linked.getId());
	}

	@Test
	public void deletingAFeatureKeepsOtherRowsAndTheBatchScanDecryptsAndSkipsEmptiedRows() throws Exception {
		// Keys sort below "f", inside the range of the CTS scan.
		CDS withD = newOrder("c1");
		withD.setFeature("d", 2.5);
		CDSId a = repository.create(withD, null).getId();
		CDSId b = repository.create(newOrder("c2"), null).getId();
		CDSId emptied = repository.create(newOrder("c3"), null).getId();
		// Removes d from every Order CDS: a loses its d, while b keeps its other features.
		repository.deleteFeaturesOnCTS(order, Arrays.asList("d"), null);
		assertEquals(null, repository.read(a).getFeature("d"));
		assertEquals((Integer) 42, repository.read(b).getFeature("i"));
		// Deleting s and i leaves emptied with nothing that the scan should return.
		repository.delete(emptied, Arrays.asList("s", "i"), null);

		Map<CDSId, Object> scanned = new HashMap<CDSId, Object>();
		UDMSResultScanner scanner = repository.getRegionCDSbyCTS(order.getCTSName(), null, null, null);
		for (CDS cds = scanner.next(); cds != null; cds = scanner.next()) {
			scanned.put(cds.getId(), cds.getFeature("i"));
		}
		scanner.close();
		// The scan yields the decrypted 42, not the stored bytes.
		assertEquals((Integer) 42, scanned.get(b));
		assertFalse(scanned.containsKey(emptied));
		repository.delete(a);
		repository.delete(b);
		// emptied was not deleted through the repository, so its row is removed from the CDS table
		// directly.
		tables.getTable(HBaseTableFactory.UDMS_Table.CDS_TABLE).delete(new Delete(emptied.toBytes()));
	}

	@Test
	public void mysqlAccessCTSIsMirroredAndReadBackAndAltered() throws Exception {
		CDS cds = repository.newCDS();
		cds.setCTS(mirrored);
		cds.setFeature("s", "in mysql");
		CDSId id = repository.create(cds, null).getId();
		assertEquals("in mysql", repository.read(id).getFeature("s"));
		assertEquals(Collections.singletonList(id), repository.listCDSbyCTS(mirrored));

		// Adds feature d to the MySQL-access CTS; the CTS is then re-read so that new CDSs carry
		// d.
		typeManager.updateCTSAddFeature(mirrored.getCTSName(), Arrays.asList("d"), Arrays.asList(new QName(NS, "d")));
		CDS more = repository.newCDS();
		more.setCTS(typeManager.getCTSByName(mirrored.getCTSName()));
		more.setFeature("d", 1.5);
		CDSId moreId = repository.create(more, null).getId();
		Connection conn = new LocalMySqlConn("127.0.0.1", "3306", "udms", "udms");
		// Checks the mirrored column directly in the table named after the CTS, inside the
		// database named after the namespace.
		ResultSet rs = conn.prepareStatement("select d from `" + NS + "`.Mirrored where CDSId='" + moreId + "'").executeQuery();
		assertTrue(rs.next());
		assertEquals(1.5, rs.getDouble(1), 0);
		conn.close();

		CDS onlyInHBase = repository.newCDS();
		onlyInHBase.setCTS(more.getCTS());
		onlyInHBase.setFeature("s", "only hbase");
		// A CDS made with fastCreate must still be readable through the repository. Mirrored CDSs
		// are left for tearDown, which drops their database.
		CDSId hbaseId = repository.fastCreate(onlyInHBase).getId();
		assertEquals("only hbase", repository.read(hbaseId).getFeature("s"));
	}

	@Test
	public void xmlBlobIsMirroredIntoTheXmlDatabase() throws Exception {
		byte[] xml = Bytes.toBytes("<?xml version='1.0'?><book><title>UDMS</title></book>");
		Blob blob = new Blob("xml", (long) xml.length, "book.xml");
		blob.setStreamToInput(new ByteArrayInputStream(xml));
		CDS cds = newOrder("xml");
		cds.setFeature("blob", blob);
		CDSId id = repository.create(cds, null).getId();
		// The mirror file sits under xmldb.dir, set in setUp.
		File document = new File(dir, "xmldb/db/udms/XmlBlob.xml");
		String mirror = new String(Files.readAllBytes(document.toPath()), "UTF-8");
		// (?s) lets . span line breaks; the blob's XML must appear wrapped in a CDSId element
		// carrying the id.
		assertTrue(mirror, mirror.matches("(?s).*<CDSId id=\"" + id + "\">\\s*<book><title>UDMS</title></book></CDSId>.*"));

		repository.delete(id);
		// Deleting the CDS must also remove its entry from the mirror.
		assertFalse(new String(Files.readAllBytes(document.toPath()), "UTF-8").contains(id.toString()));
	}

	@Test
	public void cdsIsWrittenAndReadThroughRemoteRepository() throws Exception {
		// Port 0 is passed, and the actual port is read back from getPort.
		AvroStoreServer server = new AvroStoreServer(repository, 0);
		server.start();
		try {
			InetSocketAddress address = new InetSocketAddress("127.0.0.1", server.getPort());
			AvroConverter converter = new AvroConverter();
			RemoteTypeManager remoteTypes = new RemoteTypeManager(address, converter);
			// The remote repository shares the local blob manager.
			RemoteRepository remote = new RemoteRepository(address, converter, remoteTypes, blobManager);
			CTS remoteOrder = remoteTypes.getCTSByName(order.getCTSName());
			assertEquals(order.getPrimaryKey(), remoteOrder.getPrimaryKey());
			CDS cds = remote.newCDS();
			cds.setCTS(remoteOrder);
			cds.setFeature("s", "remote");
			cds.setFeature("i", 7);
			CDSId id = remote.create(cds, null).getId();
			assertEquals("UDMS." + NS + ":Order_remote", id.toString());
			assertEquals((Integer) 7, remote.read(id).getFeature("i"));
			// A CDS written through the remote side is visible to the local repository.
			assertEquals((Integer) 7, repository.read(id).getFeature("i"));
			assertTrue(remote.listCDSbyCTS(remoteOrder).contains(id));
			remote.delete(id);
			remote.close();
			remoteTypes.close();
		} finally {
			// Stops the server even if an assertion above fails.
			server.stop();
		}
	}

	@Test
	public void errorPaths() throws Exception {
		try {
			// The namespace NS + "x" was never created.
			typeManager.getCTSByName(new QName(NS + "x", "Order"));
			fail();
		} catch (NameSpaceNotFoundException e) {
		}
		try {
			// Base is a mixin of Order, so it cannot be deleted.
			typeManager.deleteCTSByName(base.getCTSName());
			fail();
		} catch (CTSOnCTSException e) {
		}
		// An existing Order CDS blocks deleting the Order CTS; it is deleted again just after the
		// check.
		CDSId id = repository.create(newOrder("blocks"), null).getId();
		try {
			typeManager.deleteCTSByName(order.getCTSName());
			fail();
		} catch (CTSOnCDSException e) {
		}
		repository.delete(id);
		try {
			// The value is checked against the INTEGER type when set, before any create.
			newOrder("bad").setFeature("i", "not a number");
			fail();
		} catch (IllegalFeatureValueException e) {
		}
	}

	@Test
	public void multiValuesOfArraysCompareEveryElement() {
		// The arrays differ in identity but not in content, so equality must compare element by
		// element.
		List<double[]> vectors = Arrays.asList(new double[] { 1 }, new double[] { 2 });
		assertEquals(new MultiValue(vectors), new MultiValue(Arrays.asList(new double[] { 1 }, new double[] { 2 })));
		assertFalse(new MultiValue(vectors).equals(new MultiValue(Arrays.asList(new double[] { 1 }, new double[] { 3 }))));
		// The same element-wise comparison must apply to hierarchy paths of two-dimensional
		// arrays.
		assertFalse(new HierarchyPath(Arrays.asList(new double[][] { { 1 } }, new double[][] { { 2 } }))
				.equals(new HierarchyPath(Arrays.asList(new double[][] { { 1 } }, new double[][] { { 5 } }))));
	}

	@Test
	public void jobIdsGiveBackTheCdsIdAndTimestamp() {
		// Round trip: the CDS id string and the timestamp packed into a job id are recovered
		// unchanged.
		byte[] jobId = IdGeneratorImpl.generateJobId("UDMS.ns:my_cts_abc", 0x5F5F5F5F5FL);
		assertEquals("UDMS.ns:my_cts_abc", IdGeneratorImpl.getCdsIdFromJobId(jobId));
		assertEquals(0x5F5F5F5F5FL, IdGeneratorImpl.getTimestampFromJobId(jobId));
	}
}
