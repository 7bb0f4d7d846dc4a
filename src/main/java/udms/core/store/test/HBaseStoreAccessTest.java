/*
 * Runs HBaseStoreAccess against a live ZooKeeper, HBase and HDFS setup and checks that stored
 * records read back as written. A one-time static setup wires the store to its type, blob, id and
 * lock collaborators, then registers a "test" namespace, feature types and CTS schemas. It then
 * creates, updates and deletes CDS records and builds link records, keeping every resulting id in
 * static fields. The test methods only read those records back. They compare feature values with
 * what setup wrote, and check that each link target lists the linking record in its delink map
 * under "<CTS name>_<feature name>". The setup steps share state through the static fields, so
 * they must run in their written order: schemas before records, and plain records before the links
 * that point at them.
 */
package udms.core.store.test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.log.impl.LockManager;
import udms.core.meta.MetaManager;
import udms.core.meta.MetaManagerImpl;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.process.taskproducer.impl.JobProducer;
import udms.core.repository.api.Blob;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.HierarchyPath;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.MultiValue;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceExistsException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.BlobManagerImpl;
import udms.core.repository.impl.CDSImpl;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.store.impl.HBaseStoreAccess;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class HBaseStoreAccessTest {

	/**
	 * Connection settings. The ZooKeeper host and port are joined as "host:port" for ZooKeeperImpl
	 * but passed separately to HBaseTableFactory. The two DFS strings go only to BlobManagerImpl.
	 */
	private static String zkIp = "172.20.1.1";
	private static String zkPort = "2181";
	private static int zkTimeOut = 5000;
	private static String dfsUri = "hdfs://172.20.1.1:9000/udms/blobs";
	private static String dfsName = "hdfs://172.20.1.1:9000";

	private static ZooKeeperItf zookeeper;
	private static MetaManager metaManager;
	private static BaseTaskModel taskModel;
	private static TypeManager typeManager;
	private static BlobManager blobManager;
	private static JobProducer jobProducer;
	private static HBaseTableFactory hbaseTableFactory;
	private static HBaseStoreAccess hbaseStoreAccess;
	private static IdGenerator idGenerator;
	private static LockManager lockManager;

	private static Logger logger = Logger.getLogger(HBaseStoreAccessTest.class);

	/**
	 * Schemas returned by the TypeManager. cts is the target schema of every plain record and of
	 * every LINK feature type.
	 */
	private static CTS cts, linkcts, linkcts_M, linkcts_H, linkcts_MH;
	/**
	 * Ids filled in during setup and read by the tests. cdsId3 is deleted before any test runs.
	 * The tempcdsId values are taken from link features after create, so they are ids the store
	 * assigned to records that were embedded unsaved.
	 */
	private static CDSId cdsId1, cdsId2, cdsId3, linkcdsId1, linkcdsId2, linkcdsId3,
			tempcdsId1, tempcdsId2, tempcdsId3, tempcdsId4, tempcdsId5, linkTempCDSId1, linkTempCDSId2, linkTempCDSId3;
	/**
	 * Clock readings: millis from record creation and millis2 from the update of cds2. The date,
	 * dateTime and decimal tests compare stored values against these exact numbers.
	 */
	private static long millis = 0, millis2 = 0;
	/**
	 * matrix is written as the vector feature of cds1, cds2 and cds3. matrix2 replaces it on cds2
	 * during the update. The vector tests compare elements with ==, so stored doubles must
	 * round-trip bit for bit.
	 */
	static double[] matrix = { 3.1415, 2.1878 };
	static double[] matrix2 = { 2.1878, 3.1415 };

	@BeforeClass
	public static void setUp() {
		// Initialize HBaseStoreAccess
		try {
			// Built in dependency order: the table factory feeds MetaManagerImpl, both of those
			// feed the task model, and all three feed BaseTypeManager. If any constructor throws,
			// the catch below prints it and the later steps run with null fields.
			zookeeper = new ZooKeeperImpl(zkIp + ":" + zkPort, zkTimeOut);
			hbaseTableFactory = new HBaseTableFactory(zkIp, zkPort);
			metaManager = new MetaManagerImpl(hbaseTableFactory);
			taskModel = new BaseTaskModel(zookeeper, metaManager);
			typeManager = new BaseTypeManager(zookeeper, metaManager, taskModel);
			blobManager = new BlobManagerImpl(dfsUri, dfsName,
					hbaseTableFactory);
			jobProducer = null;
			idGenerator = new IdGeneratorImpl(); 
			// The lock manager gets the LOCK_TABLE handle from the same factory the store uses, so
			// both work against one HBase connection setup.
			lockManager = new LockManager(hbaseTableFactory.getTable(HBaseTableFactory.UDMS_Table.LOCK_TABLE));
			hbaseStoreAccess = new HBaseStoreAccess(typeManager, blobManager,
					jobProducer, hbaseTableFactory);
			// Both collaborators are injected through setters after construction, and this must
			// happen before the first create call below.
			hbaseStoreAccess.setIdGenerator(idGenerator);
			hbaseStoreAccess.setLockManager(lockManager);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Initialize Repository
		try {
			createNameSpace();
		} catch (NameSpaceExistsException e) {
			logger.debug(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			createVTandFT();
		} catch (FeatureTypeExistsException e) {
			logger.debug(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			createCTS();
		} catch (CTSExistsException e) {
			logger.debug(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Assigns cdsId1, cdsId2 and cdsId3, which updateCDS, deleteCDS, createLinkCDS and the
			// read tests all depend on. For this reason it has to follow createCTS.
			createCDS();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			updateCDS();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// After this step cdsId3 names a removed record. testReadDeletedCDS relies on that.
			deleteCDS();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// test link feature and cds
		try {
			// The LINK feature types name test:cts as their target schema, so this step comes
			// after createCTS. The link schemas below are built from these types.
			createLinkVTandFT();
		} catch (FeatureTypeExistsException e) {
			logger.debug(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			createLinkCTS();
		} catch (CTSExistsException e) {
			logger.debug(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			createLinkCTS_M();
		} catch (CTSExistsException e) {
			logger.debug(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			createLinkCTS_H();
		} catch (CTSExistsException e) {
			logger.debug(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Links existing records cdsId1 and cdsId2, so it must run after createCDS. It fills
			// linkcdsId1 to linkcdsId3.
			createLinkCDS();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Embeds unsaved records in link features. It fills linkTempCDSId1 to linkTempCDSId3
			// and tempcdsId1 to tempcdsId5.
			createLinkCDSwithTempCDS();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every QName used later lives in namespace "test", so this has to succeed on some run before
	 * any type can be created. On a rerun it throws NameSpaceExistsException, which setUp logs.
	 */
	public static void createNameSpace() throws NameSpaceExistsException,
			TypeException, IllegalNameException {
		String ns = "test";
		typeManager.createNameSpace(ns);
		logger.debug("create namespace!");
	}

	/**
	 * Creates twelve feature types. The two booleans of getValueType choose a plain type, a
	 * multivalue type (second flag true) or a hierarchy type (third flag true), as the paired
	 * STRING calls show. All twelve creates are in one block, so if the first one throws
	 * FeatureTypeExistsException the rest are skipped. A rerun therefore relies on all twelve
	 * already existing.
	 */
	public static void createVTandFT() throws IllegalNameException,
			PrimitiveValueTypeNotFoundException, NameSpaceNotFoundException,
			FeatureTypeExistsException, CTSNotFoundException, TypeException {
		ValueType blobVT = typeManager.getValueType("BLOB", false, false);
		ValueType booleanVT = typeManager.getValueType("BOOLEAN", false, false);
		ValueType dateTimeVT = typeManager
				.getValueType("DATETIME", false, false);
		ValueType dateVT = typeManager.getValueType("DATE", false, false);
		ValueType decimalVT = typeManager.getValueType("DECIMAL", false, false);
		ValueType doubleVT = typeManager.getValueType("DOUBLE", false, false);
		ValueType integerVT = typeManager
				.getValueType("INTEGER", false, false);
		ValueType stringVT = typeManager.getValueType("STRING", false, false);
		ValueType uriVT = typeManager.getValueType("URI", false, false);
		ValueType vectorVT = typeManager.getValueType("VECTOR", false, false);
		// multivalue string, hierarchy string
		ValueType stringMVT = typeManager.getValueType("STRING", true, false);
		ValueType stringHVT = typeManager.getValueType("STRING", false, true);
		
		// newFeatureType only builds a definition. It is the createFeatureType calls below that
		// register it, and each returns the stored instance that replaces the local.
		FeatureType blobFT = typeManager.newFeatureType(new QName("test",
				"blobFT"), blobVT);
		FeatureType booleanFT = typeManager.newFeatureType(new QName("test",
				"booleanFT"), booleanVT);
		FeatureType dateTimeFT = typeManager.newFeatureType(new QName("test",
				"dateTimeFT"), dateTimeVT);
		FeatureType dateFT = typeManager.newFeatureType(
				new QName("test", "dateFT"), dateVT);
		FeatureType decimalFT = typeManager.newFeatureType(new QName("test",
				"decimalFT"), decimalVT);
		FeatureType doubleFT = typeManager.newFeatureType(new QName("test",
				"doubleFT"), doubleVT);
		FeatureType integerFT = typeManager.newFeatureType(new QName("test",
				"integerFT"), integerVT);
		FeatureType stringFT = typeManager.newFeatureType(new QName("test",
				"stringFT"), stringVT);
		FeatureType uriFT = typeManager
				.newFeatureType(new QName("test", "uriFT"), uriVT);
		FeatureType vectorFT = typeManager.newFeatureType(new QName("test",
				"vectorFT"), vectorVT);
		// multivalue string, hierarchy string
		FeatureType stringMFT = typeManager.newFeatureType(new QName("test",
				"stringMFT"), stringMVT);
		FeatureType stringHFT = typeManager.newFeatureType(new QName("test",
				"stringHFT"), stringHVT);

		blobFT = typeManager.createFeatureType(blobFT);
		booleanFT = typeManager.createFeatureType(booleanFT);
		dateTimeFT = typeManager.createFeatureType(dateTimeFT);
		dateFT = typeManager.createFeatureType(dateFT);
		decimalFT = typeManager.createFeatureType(decimalFT);
		doubleFT = typeManager.createFeatureType(doubleFT);
		integerFT = typeManager.createFeatureType(integerFT);
		stringFT = typeManager.createFeatureType(stringFT);
		uriFT = typeManager.createFeatureType(uriFT);
		vectorFT = typeManager.createFeatureType(vectorFT);
		// multivalue string, hierarchy string
		stringMFT = typeManager.createFeatureType(stringMFT);
		stringHFT = typeManager.createFeatureType(stringHFT);

		logger.debug("create VT and FT!");
	}

	/**
	 * The locals here are discarded once this method ends. createCTS looks each type up again by
	 * QName, so it needs only the names that createVTandFT registered.
	 */
	public static void createCTS() throws NameSpaceNotFoundException,
			FeatureTypeNotFoundException, IllegalNameException,
			FeatureNameExistsException, CTSExistsException,
			CTSNotFoundException, TypeException, FeatureTypeExistsException {
		// If createCTS below throws because the schema exists, cts keeps this locally built object
		// with all twelve features added. The CDS creates that follow then use that object.
		cts = typeManager.newCTS(new QName("test", "cts"));

		FeatureType blobFT = typeManager.getFeatureTypeByName(new QName("test",
				"blobFT"));
		FeatureType booleanFT = typeManager.getFeatureTypeByName(new QName(
				"test", "booleanFT"));
		FeatureType dateTimeFT = typeManager.getFeatureTypeByName(new QName(
				"test", "dateTimeFT"));
		FeatureType dateFT = typeManager.getFeatureTypeByName(new QName("test",
				"dateFT"));
		FeatureType decimalFT = typeManager.getFeatureTypeByName(new QName(
				"test", "decimalFT"));
		FeatureType doubleFT = typeManager.getFeatureTypeByName(new QName(
				"test", "doubleFT"));
		FeatureType integerFT = typeManager.getFeatureTypeByName(new QName(
				"test", "integerFT"));
		FeatureType stringFT = typeManager.getFeatureTypeByName(new QName(
				"test", "stringFT"));
		FeatureType uriFT = typeManager.getFeatureTypeByName(new QName("test",
				"uriFT"));
		FeatureType vectorFT = typeManager.getFeatureTypeByName(new QName(
				"test", "vectorFT"));
		// multivalue string, hierarchy string
		FeatureType stringMFT = typeManager.getFeatureTypeByName(new QName(
				"test", "stringMFT"));
		FeatureType stringHFT = typeManager.getFeatureTypeByName(new QName(
				"test", "stringHFT"));

		// The first argument is the feature name inside this schema. CDS.setFeature uses this name
		// ("blob"), not the feature type's QName ("test:blobFT").
		cts.addFeature("blob", blobFT);
		cts.addFeature("boolean", booleanFT);
		cts.addFeature("dateTime", dateTimeFT);
		cts.addFeature("date", dateFT);
		cts.addFeature("decimal", decimalFT);
		cts.addFeature("double", doubleFT);
		cts.addFeature("integer", integerFT);
		cts.addFeature("string", stringFT);
		cts.addFeature("uri", uriFT);
		cts.addFeature("vector", vectorFT);
		// multivalue string, hierarchy string
		cts.addFeature("stringM", stringMFT);
		cts.addFeature("stringH", stringHFT);
		cts = typeManager.createCTS(cts);
	}

	public static void createCDS() throws FeatureNameNotFoundException,
			IllegalFeatureValueException, URISyntaxException,
			InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, FeatureTypeNotFoundException, TypeException,
			CDSException, CDSLockedException {
		// Bytes.toBytes encodes the string as UTF-8. This 26-character ASCII text gives 26 bytes,
		// and that count becomes the blob length passed below.
		String blob_str = "This is a tiny blob string";
		byte[] blob_bytes = Bytes.toBytes(blob_str);
		InputStream is = new ByteArrayInputStream(blob_bytes);
		Blob blob = new Blob("txt", Long.valueOf(blob_bytes.length),
				"testBlob.txt");
		blob.setStreamToInput(is);

		CDS cds1 = new CDSImpl();
		cds1.setCTS(cts);

		cds1.setFeature("blob", blob);
		cds1.setFeature("boolean", true);

		// Read once and reused for the dateTime, date and decimal features of all three records.
		// The tests can then compare every record against this one value.
		millis = System.currentTimeMillis();

		cds1.setFeature("dateTime", new DateTime(millis));
		cds1.setFeature("date", new LocalDate(millis));
		// BigDecimal(long) holds the millisecond count exactly. testReadCDSwithDecimal gets back
		// the same long through longValue().
		cds1.setFeature("decimal", new BigDecimal(millis));

		cds1.setFeature("double", 3.141592657);

		cds1.setFeature("integer", 2012);
		cds1.setFeature("string", "hello, udms");
		cds1.setFeature("uri", new URI(
				"http://svn.example/svn/UDMS/trunk"));
		cds1.setFeature("vector", matrix);

		// create returns a CDS whose id was assigned during the call. Only that id is kept, and
		// the tests read the record again from the store. cds1 sets neither stringM nor stringH.
		cds1 = hbaseStoreAccess.create(cds1, false, null, null);
		cdsId1 = cds1.getId();
		logger.debug("create cds1: " + cdsId1.toString());

		CDS cds2 = new CDSImpl();
		cds2.setCTS(cts);

		cds2.setFeature("blob", blob);
		cds2.setFeature("boolean", true);

		cds2.setFeature("dateTime", new DateTime(millis));
		cds2.setFeature("date", new LocalDate(millis));
		cds2.setFeature("decimal", new BigDecimal(millis));

		cds2.setFeature("double", 3.141592657);

		cds2.setFeature("integer", 2012);
		cds2.setFeature("string", "hello, udms");
		cds2.setFeature("uri", new URI(
				"http://svn.example/svn/UDMS/trunk"));
		cds2.setFeature("vector", matrix);
		// The hierarchy path holds its parts in order. This first value has two parts, and
		// updateCDS replaces it with three.
		HierarchyPath hp = new HierarchyPath();
		hp.add("s1");
		hp.add("s2");
		cds2.setFeature("stringH", hp);
		
		cds2 = hbaseStoreAccess.create(cds2, false, null, null);
		cdsId2 = cds2.getId();
		logger.debug("create cds2: " + cdsId2.toString());
		
		// cds3 to be deleted
		CDS cds3 = new CDSImpl();
		cds3.setCTS(cts);
		
		cds3.setFeature("blob", blob);
		cds3.setFeature("boolean", true);
		
		cds3.setFeature("dateTime", new DateTime(millis));
		cds3.setFeature("date", new LocalDate(millis));
		cds3.setFeature("decimal", new BigDecimal(millis));
		
		cds3.setFeature("double", 3.141592657);
		
		cds3.setFeature("integer", 2012);
		cds3.setFeature("string", "hello, udms");
		cds3.setFeature("uri", new URI(
				"http://svn.example/svn/UDMS/trunk"));
		cds3.setFeature("vector", matrix);
		
		cds3 = hbaseStoreAccess.create(cds3, false, null, null);
		cdsId3 = cds3.getId();
		logger.debug("create cds1: " + cdsId3.toString());
	}

	/**
	 * Reads cds2 from the store and overwrites every feature it set earlier with a different
	 * value. The updated tests can then tell whether update replaced each one. The new blob text
	 * is 35 bytes, and its length goes into the Blob header the same way as in createCDS.
	 */
	public static void updateCDS() throws CDSNotFoundException,
			CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException,
			TypeException, CDSException, IllegalFeatureValueException,
			FeatureNameNotFoundException, URISyntaxException, 
			InvalidCDSException, FeatureTypeNotFoundException, CDSTaskLockedException {
		String blob_str = "This is an updated tiny blob string";
		byte[] blob_bytes = Bytes.toBytes(blob_str);
		InputStream is = new ByteArrayInputStream(blob_bytes);
		Blob blob = new Blob("txt", Long.valueOf(blob_bytes.length),
				"testBlob.txt");
		blob.setStreamToInput(is);

		CDS cds2 = hbaseStoreAccess.read(cdsId2, null, null);
		cds2.setFeature("blob", blob);
		cds2.setFeature("boolean", false);

		// Taken after millis, so cds2's dateTime and decimal change unless both readings fall in
		// the same millisecond.
		millis2 = System.currentTimeMillis();
		cds2.setFeature("dateTime", new DateTime(millis2));
		cds2.setFeature("date", new LocalDate(millis2));
		cds2.setFeature("decimal", new BigDecimal(millis2));
		cds2.setFeature("double", 6.283185314);
		cds2.setFeature("integer", 4024);
		cds2.setFeature("string", "hello, zju");
		cds2.setFeature("uri", new URI(
				"http://svn.example/svn/UDMSCore/trunk"));
		cds2.setFeature("vector", matrix2);
		// Three parts replace the stored two ("s1", "s2"). testReadUpdatedStringHierarchyPathValue
		// expects a length of 3, so an update that appended parts instead of replacing them would
		// give 5 and fail.
		HierarchyPath hp = new HierarchyPath();
		hp.add("s3");
		hp.add("s4");
		hp.add("s5");
		cds2.setFeature("stringH", hp);
		// The returned CDS is kept only in the local. The tests read cdsId2 again from the store.
		cds2 = hbaseStoreAccess.update(cds2, false, null, null, null);
	}

	public static void deleteCDS() throws CDSException,
			IllegalFeatureValueException, CDSLockedException, CDSNotFoundException {
		hbaseStoreAccess.delete(cdsId3, null, null);
	}

	/**
	 * Each LINK value type is bound to test:cts before its feature type is built, which restricts
	 * its targets to records of that schema. Unlike createVTandFT, each create has its own catch,
	 * so one existing type does not stop the other two from being created.
	 */
	public static void createLinkVTandFT()
			throws PrimitiveValueTypeNotFoundException, IllegalNameException,
			NameSpaceNotFoundException, FeatureTypeExistsException,
			CTSNotFoundException, TypeException {
		ValueType linkVT = typeManager.getValueType("LINK", false, false);
		ValueType linkVT_M = typeManager.getValueType("LINK", true, false);
		ValueType linkVT_H = typeManager.getValueType("LINK", false, true);

		linkVT.setCTSName(new QName("test", "cts"));
		linkVT_M.setCTSName(new QName("test", "cts"));
		linkVT_H.setCTSName(new QName("test", "cts"));
		
		FeatureType linkFT = typeManager.newFeatureType(new QName("test",
				"linkFT"), linkVT);
		FeatureType linkFT_M = typeManager.newFeatureType(new QName("test",
				"linkFT_M"), linkVT_M);
		FeatureType linkFT_H = typeManager.newFeatureType(new QName("test",
				"linkFT_H"), linkVT_H);

		try {
			linkFT = typeManager.createFeatureType(linkFT);
		} catch (FeatureTypeExistsException e) {
			logger.debug(e.getMessage());
		}

		try {
			linkFT_M = typeManager.createFeatureType(linkFT_M);
		} catch (FeatureTypeExistsException e) {
			logger.debug(e.getMessage());
		}

		try {
			linkFT_H = typeManager.createFeatureType(linkFT_H);
		} catch (FeatureTypeExistsException e) {
			logger.debug(e.getMessage());
		}

		logger.debug("create link VT and FT!");
	}

	/**
	 * The schema has one feature, "link". A target's delink map files this schema's
	 * back-references under "<linkcts name>_link".
	 */
	public static void createLinkCTS() throws IllegalNameException,
			NameSpaceNotFoundException, FeatureTypeNotFoundException,
			FeatureNameExistsException, CTSExistsException,
			CTSNotFoundException, TypeException, FeatureTypeExistsException {
		
		linkcts = typeManager.newCTS(new QName("test", "linkcts"));

		FeatureType linkFT = typeManager.getFeatureTypeByName(new QName("test",
				"linkFT"));

		linkcts.addFeature("link", linkFT);

		linkcts = typeManager.createCTS(linkcts);
	}

	/**
	 * A schema whose single feature "link_M" holds several target ids. The delink key is
	 * "<linkcts_M name>_link_M".
	 */
	public static void createLinkCTS_M() throws IllegalNameException,
			NameSpaceNotFoundException, FeatureTypeNotFoundException,
			FeatureNameExistsException, CTSExistsException,
			CTSNotFoundException, TypeException, FeatureTypeExistsException {
		
		linkcts_M = typeManager.newCTS(new QName("test", "linkcts_M"));

		FeatureType linkFT_M = typeManager.getFeatureTypeByName(new QName(
				"test", "linkFT_M"));

		linkcts_M.addFeature("link_M", linkFT_M);

		linkcts_M = typeManager.createCTS(linkcts_M);
		logger.debug("create link cts with mutivalue!");
	}

	/**
	 * A schema whose single feature "link_H" holds an ordered path of target ids. The delink key
	 * is "<linkcts_H name>_link_H".
	 */
	public static void createLinkCTS_H() throws IllegalNameException,
			NameSpaceNotFoundException, FeatureTypeNotFoundException,
			FeatureNameExistsException, CTSExistsException,
			CTSNotFoundException, TypeException, FeatureTypeExistsException {
		linkcts_H = typeManager.newCTS(new QName("test", "linkcts_H"));

		FeatureType linkFT_H = typeManager.getFeatureTypeByName(new QName(
				"test", "linkFT_H"));

		linkcts_H.addFeature("link_H", linkFT_H);

		linkcts_H = typeManager.createCTS(linkcts_H);
		logger.debug("create link cts with hierarchy!");
	}

	/**
	 * Builds linkcts_MH from feature type test:linkFT_MH under the feature name "link_MH",
	 * following the pattern of the three methods above.
	 */
	public static void createLinkCTS_MH() throws IllegalNameException,
			NameSpaceNotFoundException, FeatureTypeNotFoundException,
			FeatureNameExistsException, CTSExistsException,
			CTSNotFoundException, TypeException, FeatureTypeExistsException {
		linkcts_MH = typeManager.newCTS(new QName("test", "linkcts_MH"));

		FeatureType linkFT_MH = typeManager.getFeatureTypeByName(new QName(
				"test", "linkFT_MH"));

		linkcts_MH.addFeature("link_MH", linkFT_MH);

		linkcts_MH = typeManager.createCTS(linkcts_MH);
		logger.debug("create link cts with hierarchy!");
	}

	/**
	 * Every link value here is the id of an already stored record. cdsId1 ends up as the target of
	 * all three link records (through link, link_M and link_H), and cdsId2 of the last two. That
	 * is why the read tests filter delink entries by key.
	 */
	public static void createLinkCDS() throws FeatureNameNotFoundException,
			IllegalFeatureValueException, InvalidCDSException,
			NameSpaceNotFoundException, CTSNotFoundException,
			FeatureTypeNotFoundException, TypeException, CDSException, CDSLockedException {
		
		CDS linkcds1 = new CDSImpl();
		linkcds1.setCTS(linkcts);

		linkcds1.setFeature("link", cdsId1);

		linkcds1 = hbaseStoreAccess.create(linkcds1, false, null, null);
		linkcdsId1 = linkcds1.getId();
		logger.debug("create linkcds1: " + linkcdsId1.toString());

		// new one link_M
		CDS linkcds2 = new CDSImpl();
		linkcds2.setCTS(linkcts_M);

		// The MultiValue adds cdsId1 and then cdsId2. The read test accepts them back in either
		// order.
		MultiValue multiValue = new MultiValue();
		multiValue.add(cdsId1);
		multiValue.add(cdsId2);
		linkcds2.setFeature("link_M", multiValue);

		linkcds2 = hbaseStoreAccess.create(linkcds2, false, null, null);
		linkcdsId2 = linkcds2.getId();
		logger.debug("create linkcds2: " + linkcdsId2.toString());

		// new one link_H
		CDS linkcds3 = new CDSImpl();
		linkcds3.setCTS(linkcts_H);

		// The hierarchy path holds the same two ids, cdsId1 then cdsId2, this time as an ordered
		// path.
		HierarchyPath hierarchy = new HierarchyPath();
		hierarchy.add(cdsId1);
		hierarchy.add(cdsId2);
		linkcds3.setFeature("link_H", hierarchy);

		linkcds3 = hbaseStoreAccess.create(linkcds3, false, null, null);
		linkcdsId3 = linkcds3.getId();
		logger.debug("create linkcds3: " + linkcdsId3.toString());
	}

	public static void createLinkCDSwithTempCDS()
			throws FeatureNameNotFoundException, IllegalFeatureValueException,
			InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, FeatureTypeNotFoundException, TypeException,
			CDSException, CDSLockedException {
		
		// Each link value here is an unsaved CDS with only "string" set. After create, the link
		// feature of the returned record is read back and cast to CDSId. That cast requires create
		// to store each embedded record and put its assigned id in its place.
		CDS tempCDS1 = new CDSImpl();
		tempCDS1.setCTS(cts);
		tempCDS1.setFeature("string", "hello, linkcts");
		CDS linkTempCDS1 = new CDSImpl();
		linkTempCDS1.setCTS(linkcts);
		linkTempCDS1.setFeature("link", tempCDS1);
		linkTempCDS1 = hbaseStoreAccess.create(linkTempCDS1, false, null, null);
		
		linkTempCDSId1 = linkTempCDS1.getId();
		// Kept so testReadLinkTempCDS can check that the stored link points at the same id create
		// reported.
		tempcdsId1 = (CDSId) linkTempCDS1.getFeature("link");
		logger.debug("create link cds with tempCDS: " + linkTempCDSId1.toString() + " "
				+ tempcdsId1.toString());
		
		// new one with link_M
		CDS tempCDS2 = new CDSImpl();
		tempCDS2.setCTS(cts);
		tempCDS2.setFeature("string", "hello, linkcts_M");
		CDS tempCDS3 = new CDSImpl();
		tempCDS3.setCTS(cts);
		tempCDS3.setFeature("string", "hello, linkcts_M");
		
		// The two embedded records have identical content and still become two separate targets.
		// The read test expects both ids back in either order.
		MultiValue multiValue = new MultiValue();
		multiValue.add(tempCDS2);
		multiValue.add(tempCDS3);
		CDS linkTempCDS2 = new CDSImpl();
		linkTempCDS2.setCTS(linkcts_M);
		linkTempCDS2.setFeature("link_M", multiValue);
		linkTempCDS2 = hbaseStoreAccess.create(linkTempCDS2, false, null, null);
		
		linkTempCDSId2 = linkTempCDS2.getId();
		
		multiValue = (MultiValue) linkTempCDS2.getFeature("link_M");
		tempcdsId2 = (CDSId) multiValue.get(0);
		tempcdsId3 = (CDSId) multiValue.get(1);
		logger.debug("create link cds(multivalue) with tempCDS: " + linkTempCDSId2.toString()
				+ " " + tempcdsId2.toString() + " " + tempcdsId3.toString());
		
		// new one with link_H
		CDS tempCDS4 = new CDSImpl();
		tempCDS4.setCTS(cts);
		tempCDS4.setFeature("string", "hello, linkcts_H");
		CDS tempCDS5 = new CDSImpl();
		tempCDS5.setCTS(cts);
		tempCDS5.setFeature("string", "hello, linkcts_H");
		
		// Same as the multivalue case, but with an ordered path of two embedded records whose
		// assigned ids end up in tempcdsId4 and tempcdsId5.
		HierarchyPath hierarchy = new HierarchyPath();
		hierarchy.add(tempCDS4);
		hierarchy.add(tempCDS5);
		CDS linkTempCDS3 = new CDSImpl();
		linkTempCDS3.setCTS(linkcts_H);
		linkTempCDS3.setFeature("link_H", hierarchy);
		linkTempCDS3 = hbaseStoreAccess.create(linkTempCDS3, false, null, null);
		
		linkTempCDSId3 = linkTempCDS3.getId();
		hierarchy = (HierarchyPath) linkTempCDS3.getFeature("link_H");
		tempcdsId4 = (CDSId) hierarchy.get(0);
		tempcdsId5 = (CDSId) hierarchy.get(1);
		logger.debug("create link cds(hierarchy) with tempCDS: " + linkTempCDSId3.toString()
				+ " " + tempcdsId4.toString() + " " + tempcdsId5.toString());
	}

	// ---------------------------------cds:
	@Test
	public void testReadCDSwithBlob() {
		// The blob feature read from the record is passed to blobManager to open its content. The
		// buffer is sized from available() and filled with one read, and the assertion expects
		// this to yield all 26 bytes written in createCDS. Any exception is logged, which leaves
		// blobValue null and fails the assertion.
		Blob blob = null;
		String blobValue = null;

		try {
			CDS cds = hbaseStoreAccess.read(cdsId1, null, null);
			blob = (Blob) cds.getFeature("blob");
			InputStream is = blobManager.getBlobInputStream(blob);
			long length = is.available();
			byte[] value = new byte[(int) length];
			is.read(value);
			is.close();
			blobValue = Bytes.toString(value);

			logger.info("blobFT value is: " + blobValue);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertEquals(blobValue, "This is a tiny blob string");
	}

	/**
	 * bool starts as false while the expected value is true, so a read that throws cannot pass by
	 * leaving the default in place.
	 */
	@Test
	public void testReadCDSwithBoolean() {
		boolean bool = false;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId1, null, null);
			bool = (Boolean) cds.getFeature("boolean");
			logger.info("booleanFT is: " + bool);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertEquals(bool, true);
	}

	/**
	 * isEqual(long) compares instants in milliseconds. If the read throws, datetime stays null and
	 * the assertion throws NullPointerException.
	 */
	@Test
	public void testReadCDSwithDateTime() {
		DateTime datetime = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId1, null, null);
			datetime = (DateTime) cds.getFeature("dateTime");
			logger.info("dateTime is : " + datetime.getMillis());
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertTrue(datetime.isEqual(millis));
	}

	/**
	 * Both sides build their LocalDate from millis in the same JVM's default time zone, so the
	 * expected date matches the one stored at creation.
	 */
	@Test
	public void testReadCDSwithDate() {
		LocalDate date = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId1, null, null);
			date = (LocalDate) cds.getFeature("date");
			logger.info("date is : "
					+ date.isEqual(new LocalDate(millis)));
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertTrue(date.isEqual(new LocalDate(millis)));
	}

	/**
	 * Compares through longValue(). This works because the stored BigDecimal was built from the
	 * long millis with no fractional part.
	 */
	@Test
	public void testReadCDSwithDecimal() {
		BigDecimal bigDecimal = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId1, null, null);
			bigDecimal = (BigDecimal) cds.getFeature("decimal");
			logger.info("decimal is equal to 1304583080 ? "
					+ (bigDecimal.longValue() == millis));
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertTrue(bigDecimal.longValue() == millis);
	}

	/**
	 * Exact == comparison on a double. It passes only if the store returns the same bits for
	 * 3.141592657 that were written.
	 */
	@Test
	public void testReadCDSwithDouble() {
		double double_value = 0;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId1, null, null);
			double_value = (Double) cds.getFeature("double");
			logger.info("double is : " + double_value);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertTrue(double_value == 3.141592657);
	}

	/**
	 * The default 0 differs from the expected 2012, so a failed read fails the assertion rather
	 * than passing.
	 */
	@Test
	public void testReadCDSwithIntegerValue() {
		int int_value = 0;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId1, null, null);
			int_value = (Integer) cds.getFeature("integer");
			logger.info("integerFT is ? " + int_value);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertTrue(int_value == 2012);
	}

	@Test
	public void testReadCDSwithStringValue() {
		String str = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId1, null, null);
			str = (String) cds.getFeature("string");
			logger.info("stringFT is ? " + str);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertEquals(str, "hello, udms");
	}

	/**
	 * The expected URI is built inside the try. If the read throws first, both stay null and
	 * assertEquals passes, because it treats two nulls as equal.
	 */
	@Test
	public void testReadCDSwithUriValue() {
		URI uri = null;
		URI expected_uri = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId1, null, null);
			uri = (URI) cds.getFeature("uri");
			expected_uri = new URI(
					"http://svn.example/svn/UDMS/trunk");
			logger.info("uriFT is ? " + uri.toString());
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertEquals(uri, expected_uri);
	}

	/**
	 * Both elements are compared with == against matrix, the array written to cds1. A failed read
	 * leaves vector_value null and throws at the first assertion.
	 */
	@Test
	public void testReadCDSwithVectorValue() {
		double vector_value[] = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId1, null, null);
			vector_value = (double[]) cds.getFeature("vector");
			logger.info("vector_value: " + vector_value[0] + " "
					+ vector_value[1]);
			logger.info("matrix_value: " + matrix[0] + " " + matrix[1]);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertTrue(matrix[0] == vector_value[0]);
		Assert.assertTrue(matrix[1] == vector_value[1]);

	}

	// --------------------------- updated cds
	@Test
	public void testUpdatedReadCDSwithBlob() {
		// Reads cds2 after updateCDS. Getting the 35-byte updated text back means update replaced
		// the blob content and did not keep the original 26-byte one.
		Blob blob = null;
		String blobValue = null;

		try {
			CDS cds = hbaseStoreAccess.read(cdsId2, null, null);
			blob = (Blob) cds.getFeature("blob");
			InputStream is = blobManager.getBlobInputStream(blob);
			long length = is.available();
			byte[] value = new byte[(int) length];
			is.read(value);
			is.close();
			blobValue = Bytes.toString(value);
			logger.info("blobFT value is: " + blobValue);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertEquals(blobValue, "This is an updated tiny blob string");
	}

	/**
	 * Starts at true because the expected value after the update is false, so an untouched default
	 * cannot pass.
	 */
	@Test
	public void testReadUpdatedCDSwithBoolean() {
		boolean bool = true;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId2, null, null);
			bool = (Boolean) cds.getFeature("boolean");
			logger.info("booleanFT is: " + bool);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertEquals(bool, false);
	}

	/**
	 * Compared with millis2 rather than millis, so passing shows update rewrote the dateTime
	 * feature.
	 */
	@Test
	public void testReadUpdatedCDSwithDateTime() {
		DateTime datetime = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId2, null, null);
			datetime = (DateTime) cds.getFeature("dateTime");
			logger.info("dateTime is : " + datetime.getMillis());
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertTrue(datetime.isEqual(millis2));
	}

	@Test
	public void testReadUpdatedCDSwithDate() {
		LocalDate date = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId2, null, null);
			date = (LocalDate) cds.getFeature("date");
			logger.info("date is : "
					+ date.isEqual(new LocalDate(millis2)));
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertTrue(date.isEqual(new LocalDate(millis2)));
	}

	/**
	 * The updated decimal was built from millis2, so longValue() has to equal it exactly.
	 */
	@Test
	public void testReadUpdatedCDSwithDecimal() {
		BigDecimal bigDecimal = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId2, null, null);
			bigDecimal = (BigDecimal) cds.getFeature("decimal");
			logger.info("decimal is : " + (bigDecimal.longValue() == millis2));
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertTrue(bigDecimal.longValue() == millis2);
	}

	/**
	 * The value 6.283185314 was written by updateCDS, replacing 3.141592657, and is compared with
	 * exact ==.
	 */
	@Test
	public void testReadUpdatedCDSwithDouble() {
		double double_value = 0;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId2, null, null);
			double_value = (Double) cds.getFeature("double");
			logger.info("double is : " + double_value);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertTrue(double_value == 6.283185314);
	}

	@Test
	public void testReadUpdatedCDSwithIntegerValue() {
		int int_value = 0;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId2, null, null);
			int_value = (Integer) cds.getFeature("integer");
			logger.info("integerFT is ? " + int_value);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertTrue(int_value == 4024);
	}

	@Test
	public void testReadUpdatedCDSwithStringValue() {
		String str = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId2, null, null);
			str = (String) cds.getFeature("string");
			logger.info("stringFT is ? " + str);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertEquals(str, "hello, zju");
	}

	/**
	 * As in the unupdated URI test, the expected value is built after the read. A failed read
	 * leaves both null and the assertion passes.
	 */
	@Test
	public void testReadUpdatedCDSwithUriValue() {
		URI uri = null;
		URI expected_uri = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId2, null, null);
			uri = (URI) cds.getFeature("uri");
			expected_uri = new URI(
					"http://svn.example/svn/UDMSCore/trunk");
			logger.info("uriFT is ? " + uri.toString());
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}

		Assert.assertEquals(uri, expected_uri);
	}

	/**
	 * Compares against matrix2, the reversed pair written by updateCDS. Matching it shows the
	 * vector was replaced, since matrix holds the same two numbers in the other order.
	 */
	@Test
	public void testReadUpdatedCDSwithVectorValue() {
		double vector_value[] = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId2, null, null);
			vector_value = (double[]) cds.getFeature("vector");
			logger.info("vector_value: " + vector_value[0] + " "
					+ vector_value[1]);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertTrue(matrix2[0] == vector_value[0]);
		Assert.assertTrue(matrix2[1] == vector_value[1]);

	}
	
	/**
	 * Expects exactly three parts in order: s3, s4, s5. The length check is what separates
	 * replacing the path from appending to the two parts written at creation. A failed read leaves
	 * hp null and the first assertion throws NullPointerException.
	 */
	@Test
	public void testReadUpdatedStringHierarchyPathValue() {
		HierarchyPath hp = null;
		try {
			CDS cds = hbaseStoreAccess.read(cdsId2, null, null);
			hp = (HierarchyPath)cds.getFeature("stringH");
			for (int i = 0; i < hp.length(); i++) {
				logger.info("hierarchypath value " + i + " : " + hp.get(i));
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertEquals(3, hp.length());
		Assert.assertEquals("s3", hp.get(0));
		Assert.assertEquals("s4", hp.get(1));
		Assert.assertEquals("s5", hp.get(2));
	}

	// ---------------------------------- delete cds

	@Test
	public void testReadDeletedCDS() {
		// Assert.fail throws AssertionError, which is an Error and not an Exception, so neither
		// catch below takes it and the test fails. The expected path is read throwing
		// CDSNotFoundException for the id deleted in setup.
		try {
			hbaseStoreAccess.read(cdsId3, null, null);
			Assert.fail("cds3 is still readable after delete");
		} catch (CDSNotFoundException e) {
			Assert.assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// --------------------------------link cds:
	@Test
	public void testReadLinkCDS() {
		// Checks both directions of a single link. The "link" feature must hold cdsId1, and
		// cdsId1's delink map, under the key "<CTS name>_link", must list only linkcdsId1. Entries
		// under other keys, such as "_link_M" and "_link_H" from the other two link records, are
		// only logged. Ids are compared through toString(). An absent key makes the loop assert
		// nothing.
		CDSId cdsId = null;
		CDS linkedCDS = null;
		try {
			CDS linkcds = hbaseStoreAccess.read(linkcdsId1, null, null);
			String ctsName = linkcds.getCTS().getCTSName().toString();
			cdsId = (CDSId) linkcds.getFeature("link");
			
			String delinkName = ctsName + "_link";
			linkedCDS = hbaseStoreAccess.read(cdsId1, null, null);
			Map<String, List<CDSId>> delinkMap = linkedCDS.getdeLinkMap();
			for (Map.Entry<String, List<CDSId>> entry : delinkMap.entrySet()) {
				for (CDSId delink : entry.getValue()) {
					if (entry.getKey().equals(delinkName))
						Assert.assertTrue(delink.toString().equals(linkcdsId1.toString()));
					logger.debug("delink: " + entry.getKey() + " " + delink.toString() + " " +
							delink.toString().equals(linkcdsId1.toString()));
				}
			}
			logger.debug("link is: " + cdsId.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Assert.assertEquals(cdsId.toString(), cdsId1.toString());
	}

	@Test
	public void testReadLinkCDSwithMultuValue() {
		// Reads linkcds2 and checks that cdsId1 and cdsId2 each list linkcdsId2 under "<CTS
		// name>_link_M". The final check accepts the two link values in either order. For example,
		// if resId1 equals cdsId2, then resId2 must equal cdsId1. If resId1 matches neither id,
		// result stays false.
		CDSId resId1 = null;
		CDSId resId2 = null;
		CDS linkedCDS = null;
		boolean result = false;
		try {
			CDS linkcds = hbaseStoreAccess.read(linkcdsId2, null, null);
			MultiValue multi = (MultiValue) linkcds.getFeature("link_M");
			String delinkName = linkcds.getCTS().getCTSName().toString() + "_link_M";
			
			resId1 = (CDSId) multi.get(0);
			linkedCDS = hbaseStoreAccess.read(cdsId1, null, null);
			Map<String, List<CDSId>> delinkMap = linkedCDS.getdeLinkMap();
			for (Map.Entry<String, List<CDSId>> entry : delinkMap.entrySet()) {
				for (CDSId delink : entry.getValue()) {
					if (entry.getKey().equals(delinkName))
						Assert.assertTrue(delink.toString().equals(linkcdsId2.toString()));
					logger.debug("delink: " + entry.getKey() + " " + delink.toString() + " " +
							delink.toString().equals(linkcdsId2.toString()));
				}
			}
			
			resId2 = (CDSId) multi.get(1);
			linkedCDS = hbaseStoreAccess.read(cdsId2, null, null);
			delinkMap = linkedCDS.getdeLinkMap();
			for (Map.Entry<String, List<CDSId>> entry : delinkMap.entrySet()) {
				for (CDSId delink : entry.getValue()) {
					if (entry.getKey().equals(delinkName))
						Assert.assertTrue(delink.toString().equals(linkcdsId2.toString()));
					logger.debug("delink: " + entry.getKey() + " " + delink.toString() + " " +
							delink.toString().equals(linkcdsId2.toString()));
				}
			}
			logger.debug("link_M is: " + resId1.toString() + " " + resId2.toString());
			if (resId1.toString().equals(cdsId1.toString()))
				result = (resId2.toString().equals(cdsId2.toString()));
			else if (resId1.toString().equals(cdsId2.toString()))
				result = (resId2.toString().equals(cdsId1.toString()));		
		} catch (Exception e) {
			e.printStackTrace();
		}

		Assert.assertTrue(result);
	}

	@Test
	public void testReadLinkCDSwithHierarchyPath() {
		// Same checks as the multivalue test, for the ordered path in linkcds3 under the key
		// "_link_H". The final comparison still accepts cdsId1 and cdsId2 in either position.
		CDSId resId1 = null;
		CDSId resId2 = null;
		CDS linkedCDS = null;
		boolean result = false;
		try {
			CDS linkcds = hbaseStoreAccess.read(linkcdsId3, null, null);
			HierarchyPath hierarchy = (HierarchyPath) linkcds.getFeature("link_H");
			String delinkName = linkcds.getCTS().getCTSName().toString() + "_link_H";
			
			resId1 = (CDSId) hierarchy.get(0);
			linkedCDS = hbaseStoreAccess.read(cdsId1, null, null);
			Map<String, List<CDSId>> delinkMap = linkedCDS.getdeLinkMap();
			for (Map.Entry<String, List<CDSId>> entry : delinkMap.entrySet()) {
				for (CDSId delink : entry.getValue()) {
					if (entry.getKey().equals(delinkName))
						Assert.assertTrue(delink.toString().equals(linkcdsId3.toString()));
					logger.debug("delink: " + entry.getKey() + " " + delink.toString() + " " +
							delink.toString().equals(linkcdsId3.toString()));
				}
			}
			
			resId2 = (CDSId) hierarchy.get(1);
			linkedCDS = hbaseStoreAccess.read(cdsId2, null, null);
			delinkMap = linkedCDS.getdeLinkMap();
			for (Map.Entry<String, List<CDSId>> entry : delinkMap.entrySet()) {
				for (CDSId delink : entry.getValue()) {
					if (entry.getKey().equals(delinkName))
						Assert.assertTrue(delink.toString().equals(linkcdsId3.toString()));
					logger.debug("delink: " + entry.getKey() + " " + delink.toString() + " " +
							delink.toString().equals(linkcdsId3.toString()));
				}
			}
			logger.debug("link_H is: " + resId1.toString() + " " + resId2.toString());
			if (resId1.toString().equals(cdsId1.toString()))
				result = (resId2.toString().equals(cdsId2.toString()));
			else if (resId1.toString().equals(cdsId2.toString()))
				result = (resId2.toString().equals(cdsId1.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Assert.assertTrue(result);
	}
	
	@Test
	public void testReadLinkTempCDS() {
		// The target is read through the id stored in the link feature, not a kept id. The final
		// assertion then checks that this stored id equals tempcdsId1, the id create returned for
		// the embedded record.
		CDSId cdsId = null;
		CDS linkedCDS = null;
		try {
			CDS linkcds = hbaseStoreAccess.read(linkTempCDSId1, null, null);
			cdsId = (CDSId) linkcds.getFeature("link");
			
			String delinkName = linkcds.getCTS().getCTSName().toString() + "_link";
			linkedCDS = hbaseStoreAccess.read(cdsId, null, null);
			Map<String, List<CDSId>> delinkMap = linkedCDS.getdeLinkMap();
			for (Map.Entry<String, List<CDSId>> entry : delinkMap.entrySet()) {
				for (CDSId delink : entry.getValue()) {
					if (entry.getKey().equals(delinkName))
						Assert.assertTrue(delink.toString().equals(linkTempCDSId1.toString()));
					logger.debug("delink: " + entry.getKey() + " " + delink.toString() + " " +
							delink.toString().equals(linkTempCDSId1.toString()));
				}
			}
			logger.debug("link is: " + cdsId.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Assert.assertEquals(cdsId.toString(), tempcdsId1.toString());
	}
	
	@Test
	public void testReadLinkTempCDSwithMultuValue() {
		// Both targets are read through the ids stored in link_M, and each must list
		// linkTempCDSId2 under "_link_M". The final check accepts the pair {tempcdsId2,
		// tempcdsId3} in either order, because the two embedded records had identical content.
		CDSId resId1 = null;
		CDSId resId2 = null;
		CDS linkedCDS = null;
		boolean result = false;
		try {
			CDS linkcds = hbaseStoreAccess.read(linkTempCDSId2, null, null);
			MultiValue multi = (MultiValue) linkcds.getFeature("link_M");
			String delinkName = linkcds.getCTS().getCTSName().toString() + "_link_M";
			
			resId1 = (CDSId) multi.get(0);
			linkedCDS = hbaseStoreAccess.read(resId1, null, null);
			Map<String, List<CDSId>> delinkMap = linkedCDS.getdeLinkMap();
			for (Map.Entry<String, List<CDSId>> entry : delinkMap.entrySet()) {
				for (CDSId delink : entry.getValue()) {
					if (entry.getKey().equals(delinkName))
						Assert.assertTrue(delink.toString().equals(linkTempCDSId2.toString()));
					logger.debug("delink: " + entry.getKey() + " " + delink.toString() + " " +
							delink.toString().equals(linkTempCDSId2.toString()));
				}
			}
			
			resId2 = (CDSId) multi.get(1);
			linkedCDS = hbaseStoreAccess.read(resId2, null, null);
			delinkMap = linkedCDS.getdeLinkMap();
			for (Map.Entry<String, List<CDSId>> entry : delinkMap.entrySet()) {
				for (CDSId delink : entry.getValue()) {
					if (entry.getKey().equals(delinkName))
						Assert.assertTrue(delink.toString().equals(linkTempCDSId2.toString()));
					logger.debug("delink: " + entry.getKey() + " " + delink.toString() + " " +
							delink.toString().equals(linkTempCDSId2.toString()));
				}
			}
			logger.debug("link_M is: " + resId1.toString() + " " + resId2.toString());
			if (resId1.toString().equals(tempcdsId2.toString()))
				result = (resId2.toString().equals(tempcdsId3.toString()));
			else if (resId1.toString().equals(tempcdsId3.toString()))
				result = (resId2.toString().equals(tempcdsId2.toString()));		
		} catch (Exception e) {
			e.printStackTrace();
		}

		Assert.assertTrue(result);
	}

	@Test
	public void testReadLinkTempCDSwithHierarchyPath() {
		// Like the multivalue temp test, but for the ordered link_H path with linkTempCDSId3 as
		// the expected back-reference. The pair {tempcdsId4, tempcdsId5} is accepted in either
		// position.
		CDSId resId1 = null;
		CDSId resId2 = null;
		CDS linkedCDS = null;
		boolean result = false;
		try {
			CDS linkcds = hbaseStoreAccess.read(linkTempCDSId3, null, null);
			HierarchyPath hierarchy = (HierarchyPath) linkcds.getFeature("link_H");
			String delinkName = linkcds.getCTS().getCTSName().toString() + "_link_H";
			
			resId1 = (CDSId) hierarchy.get(0);
			linkedCDS = hbaseStoreAccess.read(resId1, null, null);
			Map<String, List<CDSId>> delinkMap = linkedCDS.getdeLinkMap();
			for (Map.Entry<String, List<CDSId>> entry : delinkMap.entrySet()) {
				for (CDSId delink : entry.getValue()) {
					if (entry.getKey().equals(delinkName))
						Assert.assertTrue(delink.toString().equals(linkTempCDSId3.toString()));
					logger.debug("delink: " + entry.getKey() + " " + delink.toString() + " " +
							delink.toString().equals(linkTempCDSId3.toString()));
				}
			}
			
			resId2 = (CDSId) hierarchy.get(1);
			linkedCDS = hbaseStoreAccess.read(resId2, null, null);
			delinkMap = linkedCDS.getdeLinkMap();
			for (Map.Entry<String, List<CDSId>> entry : delinkMap.entrySet()) {
				for (CDSId delink : entry.getValue()) {
					if (entry.getKey().equals(delinkName))
						Assert.assertTrue(delink.toString().equals(linkTempCDSId3.toString()));
					logger.debug("delink: " + entry.getKey() + " " + delink.toString() + " " +
							delink.toString().equals(linkTempCDSId3.toString()));
				}
			}
			logger.debug("link_H is: " + resId1.toString() + " " + resId2.toString());
			if (resId1.toString().equals(tempcdsId4.toString()))
				result = (resId2.toString().equals(tempcdsId5.toString()));
			else if (resId1.toString().equals(tempcdsId5.toString()))
				result = (resId2.toString().equals(tempcdsId4.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Assert.assertTrue(result);
	}

	public void finishTest() {
		logger.debug("Test finished!");
	}

	/**
	 * Runs once after every test in the class has finished, so no test sees the tables removed. It
	 * calls deleteAllTable on the same factory setUp used, and an IOException is only printed.
	 */
	@AfterClass
	public static void tearDown() {
		try {
			hbaseTableFactory.deleteAllTable();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
