/*
 * Exercises the MySQL-backed store access end to end: helpers register a test namespace, one
 * feature type per primitive value type and a CTS marked for MySQL access, then create three CDS
 * records, update the second and delete the third. The test methods read those records back
 * through the same store access and compare each feature with what was written, and tearDown
 * deletes all HBase tables. State passes between steps only through static fields: the CTS, the
 * three record ids, the two timestamps and the two vector arrays. The helpers must run in that
 * order, because each one looks up or uses what the previous one registered, and the tests for the
 * second and third record assume the update and delete have already run.
 */
package udms.core.store.test;

import Jama.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.meta.MetaManager;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.Blob;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.IdGenerator;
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
import udms.core.repository.impl.CDSImpl;
import udms.core.store.api.StoreAccessType;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.store.impl.MySqlStoreAccess;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.MySqlConnFactory;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class MySqlStoreAccessTestV2 {
	
	/**
	 * Connection settings for ZooKeeper, the HDFS area that holds blob contents, and the MySQL
	 * server.
	 */
	private static String zkIp = "172.20.1.1";
	private static String zkPort = "2181";
	private static int zkTimeOut = 5000;
	private static String dfsUri = "hdfs://172.20.1.1:9000/udms/blobs";
	private static String dfsName = "hdfs://172.20.1.1:9000";
	private static String mysqlHost = "192.168.1.108";
	private static String username = "root";
	private static String password = "YOUR_MYSQL_PASSWORD";
	
	/**
	 * Collaborators are static so the static class-level hooks and every test instance share them;
	 * JUnit builds a new instance of this class for each test method.
	 */
	private static ZooKeeperItf zookeeper;
	private static MySqlConnFactory mysqlConnFactory;
	
	private static MetaManager metaManager;
	private static BaseTaskModel taskModel;
	private static TypeManager typeManager;
	private static BlobManager blobManager;
	
	private static HBaseTableFactory hbaseTableFactory;
	private static IdGenerator idGenerator;
	
	private static MySqlStoreAccess mysqlStoreAccess;
	
	private static Logger logger = Logger.getLogger(MySqlStoreAccessTest.class);
	
	/**
	 * The CTS and the three record ids are static for the same reason: only static fields carry
	 * what the helpers created over to the separate test instances. cdsId1 is the record left as
	 * created, cdsId2 the updated one and cdsId3 the deleted one.
	 */
	private static CTS cts;
	private static CDSId cdsId1, cdsId2, cdsId3;
	
	/**
	 * millis is taken once while cds1 is built and reused for the date, date-time and decimal
	 * features of all three records; millis2 is taken during the update. The read tests compare
	 * against these exact values.
	 */
	private static long millis = 0;
	private static long millis2 = 0;

	
	@BeforeClass
	public static void setup() {
		throw new Error("Unresolved compilation problem: \n\tThe constructor MetaManagerImpl(HBaseTableFactory, MySqlConnFactory) is undefined\n");
	}
	
	/**
	 * Registers the "test" namespace, which every QName below uses, so it must run before any
	 * feature type or CTS is created.
	 */
	public static void createNameSpace() throws NameSpaceExistsException, TypeException, IllegalNameException{
		String ns = "test";
		typeManager.createNameSpace(ns);
		logger.debug("create namespace!");
	}
	
	/**
	 * Looks up the ten primitive value types by name and registers one feature type for each under
	 * the "test" namespace. newFeatureType only builds the definition; createFeatureType stores
	 * it. createCTS later fetches these by QName, so the names here must match the ones used
	 * there.
	 */
	public static void createVTandFT() throws IllegalNameException,
			PrimitiveValueTypeNotFoundException, NameSpaceNotFoundException,
			FeatureTypeExistsException, CTSNotFoundException, TypeException {
		ValueType blobVT = typeManager.getValueType("BLOB", false, false);
		ValueType booleanVT = typeManager.getValueType("BOOLEAN", false, false);
		ValueType dateTimeVT = typeManager.getValueType("DATETIME", false, false);
		ValueType dateVT = typeManager.getValueType("DATE", false, false);
		ValueType decimalVT = typeManager.getValueType("DECIMAL", false, false);
		ValueType doubleVT = typeManager.getValueType("DOUBLE", false, false);
		ValueType integerVT = typeManager.getValueType("INTEGER", false, false);
		ValueType stringVT = typeManager.getValueType("STRING", false, false);
		ValueType uriVT = typeManager.getValueType("URI", false, false);
		ValueType vectorVT = typeManager.getValueType("VECTOR", false, false);
		
		
		FeatureType blobFT = typeManager.newFeatureType(new QName("test", "blobFT"), blobVT);
		FeatureType booleanFT = typeManager.newFeatureType(new QName("test", "booleanFT"), booleanVT);
		FeatureType dateTimeFT = typeManager.newFeatureType(new QName("test", "dateTimeFT"), dateTimeVT);
		FeatureType dateFT = typeManager.newFeatureType(new QName("test", "dateFT"), dateVT);
		FeatureType decimalFT = typeManager.newFeatureType(new QName("test", "decimalFT"), decimalVT);
		FeatureType doubleFT = typeManager.newFeatureType(new QName("test", "doubleFT"), doubleVT);
		FeatureType integerFT = typeManager.newFeatureType(new QName("test", "integerFT"), integerVT);
		FeatureType stringFT = typeManager.newFeatureType(new QName("test", "stringFT"), stringVT);
		FeatureType uriFT = typeManager.newFeatureType(new QName("test", "uriFT"), uriVT);
		FeatureType vectorFT = typeManager.newFeatureType(new QName("test", "vectorFT"), vectorVT);
		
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
		logger.debug("create VT and FT!");
	}

	/**
	 * Fetches the registered feature types by QName instead of taking them from createVTandFT, so
	 * it only needs them to exist. Each is bound to a feature name such as "Fblob"; createCDS,
	 * updateCDS and the tests address values by these names, so renaming one here means renaming
	 * it everywhere.
	 */
	public static void createCTS() throws NameSpaceNotFoundException,
			FeatureTypeNotFoundException, IllegalNameException,
			FeatureNameExistsException, CTSExistsException,
			CTSNotFoundException, TypeException, FeatureTypeExistsException {
		cts = typeManager.newCTS(new QName("test", "cts1"));
		FeatureType blobFT = typeManager.getFeatureTypeByName(new QName(
				"test", "blobFT"));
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
		
		FeatureType vectorFT = typeManager.getFeatureTypeByName(new QName("test",
				"vectorFT"));
		
		cts.addFeature("Fblob", blobFT);
		cts.addFeature("Fboolean", booleanFT);
		cts.addFeature("FdateTime", dateTimeFT);
		cts.addFeature("Fdate", dateFT);
		cts.addFeature("Fdecimal", decimalFT);
		cts.addFeature("Fdouble", doubleFT);
		cts.addFeature("Finteger", integerFT);
		cts.addFeature("Fstring", stringFT);
		cts.addFeature("Furi", uriFT);
		cts.addFeature("Fvector", vectorFT);
		// Marks the CTS with the MYSQL access type before it is registered; the result of
		// createCTS replaces the static cts that every new record is attached to.
		cts.setAcessType(StoreAccessType.MYSQL);
		cts = typeManager.createCTS(cts);
	}

	public static void createCDS() throws FeatureNameNotFoundException,
			IllegalFeatureValueException, URISyntaxException,
			InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, FeatureTypeNotFoundException, TypeException,
			CDSException, CDSLockedException, BlobException, IOException {
		// Builds three records on the shared CTS. The same blob and timestamp go into each. Only
		// cds1 gets a vector; cds2 receives one later through the update.
		CDS cds1;
		CDSId tempId = null;
		// The content is 26 ASCII characters, so Bytes.toBytes gives 26 bytes and the Blob is
		// given that byte count.
		String blob_str = "This is a tiny blob string";
		byte[] blob_bytes = Bytes.toBytes(blob_str);
		Blob blob = new Blob("txt", Long.valueOf(blob_bytes.length),
				"testBlob.txt");
		// The content is written and the stream closed before any record refers to the Blob, so it
		// is complete by the time cds1, cds2 and cds3 store the reference.
		OutputStream out = blobManager.getOutputStream(blob);
		out.write(blob_bytes);
		out.flush();
		out.close();
		
		// CDS cds1
		cds1 = new CDSImpl();
		// A random UUID keeps each run's ids distinct from those of earlier runs. tempId is reused
		// for every record, since setId takes the value at once.
		tempId = idGenerator.newCDSId(cts,
				UUID.randomUUID().toString());
		cds1.setId(tempId);
		cds1.setCTS(cts);
		cds1.setFeature("Fblob", blob);
		cds1.setFeature("Fboolean", true);
		millis = System.currentTimeMillis();
		cds1.setFeature("FdateTime", new DateTime(millis));
		cds1.setFeature("Fdate", new LocalDate(millis));
		cds1.setFeature("Fdecimal", new BigDecimal(millis));
		// The two-element array from the matrix field; testReadCDSwithVectorValue rebuilds it as a
		// 2x1 matrix and compares element by element.
		cds1.setFeature("Fvector", matrix);
		cds1.setFeature("Fdouble", 3.141592657);
		cds1.setFeature("Finteger", 2012);
		cds1.setFeature("Fstring", "hello");
		cds1.setFeature("Furi",
				new URI("http://svn.example/svn/UDMS/trunk"));
		// The record returned by create supplies the id kept for the tests, rather than tempId.
		cds1 = mysqlStoreAccess.create(cds1, false, null, null);
		cdsId1 = cds1.getId();
		logger.debug("create cds1: " + cdsId1.toString());
		
		// CDS cds2
		CDS cds2 = new CDSImpl();
		tempId = idGenerator.newCDSId(cts,
				UUID.randomUUID().toString());
		cds2.setId(tempId);
		cds2.setCTS(cts);
		cds2.setFeature("Fblob", blob);
		cds2.setFeature("Fboolean", true);
		cds2.setFeature("FdateTime", new DateTime(millis));
		cds2.setFeature("Fdate", new LocalDate(millis));
		cds2.setFeature("Fdecimal", new BigDecimal(millis));
		cds2.setFeature("Fdouble", 3.141592657);
		cds2.setFeature("Finteger", 2012);
		cds2.setFeature("Fstring", "hello, udms");
		cds2.setFeature("Furi",
				new URI("http://svn.example/svn/UDMS/trunk"));
		cds2 = mysqlStoreAccess.create(cds2, false, null, null);
		cdsId2 = cds2.getId();
		logger.debug("create cds2: " + cdsId2.toString());
		
		// CDS cds3
		CDS cds3 = new CDSImpl();
		tempId = idGenerator.newCDSId(cts,
				UUID.randomUUID().toString());
		cds3.setId(tempId);
		cds3.setCTS(cts);
		cds3.setFeature("Fblob", blob);
		cds3.setFeature("Fboolean", true);
		cds3.setFeature("FdateTime", new DateTime(millis));
		cds3.setFeature("Fdate", new LocalDate(millis));
		cds3.setFeature("Fdecimal", new BigDecimal(millis));
		cds3.setFeature("Fdouble", 3.141592657);
		cds3.setFeature("Finteger", 2012);
		cds3.setFeature("Fstring", "hello, udms");
		cds3.setFeature("Furi",
				new URI("http://svn.example/svn/UDMS/trunk"));
		cds3 = mysqlStoreAccess.create(cds3, false, null, null);
		cdsId3 = cds3.getId();
		logger.debug("create cds3: " + cdsId3.toString());
	}
	
	/**
	 * Writes a new 35-byte blob, reads cds2 back from the store, replaces all ten features with
	 * new values and saves them. The new values are exactly those expected by the testReadUpdated
	 * tests. millis2 is taken here, so those tests depend on this helper having run.
	 */
	public static void updateCDS() throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException, FeatureNameNotFoundException, URISyntaxException, InvalidCDSException, FeatureTypeNotFoundException, CDSTaskLockedException, BlobException, IOException{
		String blob_str = "This is an updated tiny blob string";
		byte[] blob_bytes = Bytes.toBytes(blob_str);
		Blob blob = new Blob("txt", Long.valueOf(blob_bytes.length),
				"testBlob.txt");
		OutputStream out = blobManager.getOutputStream(blob);
		out.write(blob_bytes);
		out.flush();
		out.close();
		
		// Reads the stored record rather than rebuilding it, so its id and CTS come from the store
		// and the update applies to an existing record.
		CDS cds2 = mysqlStoreAccess.read(cdsId2, null, null);
		cds2.setFeature("Fblob", blob);
		cds2.setFeature("Fboolean", false);
		millis2 = System.currentTimeMillis();
		cds2.setFeature("FdateTime", new DateTime(millis2));
		cds2.setFeature("Fdate", new LocalDate(millis2));
		cds2.setFeature("Fdecimal", new BigDecimal(millis2));
		cds2.setFeature("Fvector", matrix2);
		cds2.setFeature("Fdouble", 6.283185314);
		cds2.setFeature("Finteger", 4024);
		cds2.setFeature("Fstring", "hello, lab");
		cds2.setFeature("Furi",
				new URI("http://svn.example/svn/UDMSCore/trunk"));
		cds2 = mysqlStoreAccess.update(cds2, false, null, null, null);
	}
	
	/**
	 * Removes only cds3; cds1 and cds2 must stay for the other read tests.
	 */
	public static void deleteCDS() throws CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException{
		mysqlStoreAccess.delete(cdsId3, null, null);
	}


	@Test
	public void testReadCDSwithBlob(){
		Blob blob = null;
		String blobValue = null;
		// Any failure inside the try is only logged, so blobValue stays null and the assertion
		// below fails instead of the test erroring out.
		try {
			CDS cds = mysqlStoreAccess.read(cdsId1, null, null);
			blob = (Blob) cds.getFeature("Fblob");
			InputStream is = blobManager.getBlobInputStream(blob);
			// The buffer is sized from available() and filled by a single read; Bytes.toString
			// decodes it as UTF-8, the encoding Bytes.toBytes used when writing.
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
	
	@Test
	public void testReadCDSwithBoolean(){
		// The default of false differs from the expected true, so a failed read cannot pass the
		// assertion.
		boolean bool = false;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId1, null, null);
			bool = (Boolean)cds.getFeature("Fboolean");
			logger.info("booleanFT is: " + bool);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertEquals(bool, true);
	}
	
	@Test
	public void testReadCDSwithDateTime(){
		DateTime datetime = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId1, null, null);
			datetime = (DateTime) cds.getFeature("FdateTime");
			logger.info("dateTime is : " + datetime.getMillis());
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		// isEqual(long) compares instants in milliseconds, so the stored date-time must keep full
		// millisecond precision of millis.
		Assert.assertTrue(datetime.isEqual(millis));
	}
	
	@Test
	public void testReadCDSwithDate(){
		LocalDate date = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId1, null, null);
			date = (LocalDate) cds.getFeature("Fdate");
			logger.info("date is : " + date.isEqual(new LocalDate(millis)));
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		// new LocalDate(millis) takes the calendar date of millis in the default time zone, so the
		// reader and the writer must resolve that zone to the same date.
		Assert.assertTrue(date.isEqual(new LocalDate(millis)));
	}
	
	@Test
	public void testReadCDSwithDecimal(){
		BigDecimal bigDecimal = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId1, null, null);
			bigDecimal = (BigDecimal) cds.getFeature("Fdecimal");
			logger.info("decimal is equal to 1304583080 ? " + (bigDecimal.longValue() == millis));
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		// BigDecimal(long) holds millis exactly, so longValue must return the same number; a null
		// bigDecimal from a failed read throws NullPointerException here.
		Assert.assertTrue(bigDecimal.longValue() ==  millis);
	}
	
	@Test
	public void testReadCDSwithDouble(){
		double double_value = 0.0;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId1, null, null);
			double_value = (Double) cds.getFeature("Fdouble");
			logger.info("double is : " + double_value);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		// Exact == on doubles: the stored value must come back bit for bit, and the 0.0 default
		// cannot match.
		Assert.assertTrue(double_value == 3.141592657);
	}
	
	@Test
	public void testReadCDSwithIntegerValue(){
		int int_value = 0;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId1, null, null);
			int_value = (Integer) cds.getFeature("Finteger");
			logger.info("integerFT is ? " + int_value);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertTrue(int_value == 2012);
	}
	
	@Test
	public void testReadCDSwithStringValue(){
		String str = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId1, null, null);
			str = (String) cds.getFeature("Fstring");
			logger.info("stringFT is ? " + str);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		// The expected value goes second in assertEquals, so the failure message swaps expected
		// and actual.
		Assert.assertEquals(str, "hello");
	}
	
	@Test
	public void testReadCDSwithUriValue(){
		URI uri = null;
		URI expected_uri = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId1, null, null);
			uri = (URI) cds.getFeature("Furi");
			expected_uri = new URI("http://svn.example/svn/UDMS/trunk");
			logger.info("uriFT is ? " + uri.toString());
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		// URI.equals compares the parsed components, so both URIs must be built from the same
		// string.
		Assert.assertEquals(uri, expected_uri);
	}
	
	/**
	 * Matrix(double[], m) fills column by column into m rows, so with m equal to the length 2 each
	 * array becomes a 2x1 column vector: matrix gives get(0,0)=3.1415 and get(1,0)=2.1878, and
	 * matrix2 the reverse.
	 */
	static double[] matrix = {3.1415,2.1878};
	static double[] matrix2 = {2.1878,3.1415};
	@Test
	public void testReadCDSwithVectorValue(){
		Matrix vector_value = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId1, null, null);
			// The feature is expected back as a double[], not as a Matrix; the cast and the
			// rebuild both fail if the store returns another type or a length that 2 does not
			// divide.
			vector_value = new Matrix((double[]) cds.getFeature("Fvector"), matrix.length);
			logger.info("vector_value: " + vector_value.get(0, 0));
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		
		Matrix expected = new Matrix(matrix, matrix.length);
		// Loops over the expected shape, so a null vector_value from a failed read throws inside
		// the first get call.
		for(int i = 0; i < expected.getRowDimension(); i++){
			for(int j = 0; j < expected.getColumnDimension(); j++){
				Assert.assertTrue(vector_value.get(i, j) == expected.get(i, j));
				logger.debug(i + " " + j + " " + " " + vector_value.get(i, j) + " " +  expected.get(i, j));
			}
		}
		// The dimension checks after the loop also catch a result with more rows or columns than
		// expected, which the element loop alone would not see.
		Assert.assertEquals(vector_value.getRowDimension(), expected.getRowDimension());
		Assert.assertEquals(vector_value.getColumnDimension(), expected.getColumnDimension());
	}
	
	@Test
	public void testReadUpdatedCDSwithBlob(){
		Blob blob = null;
		String blobValue = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId2, null, null);
			blob = (Blob) cds.getFeature("Fblob");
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

	@Test
	public void testReadUpdatedCDSwithBoolean(){
		// Starts at true, the opposite of the expected false, so a failed read cannot pass.
		boolean bool = true;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId2, null, null);
			bool = (Boolean)cds.getFeature("Fboolean");
			logger.info("booleanFT is: " + bool);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertEquals(bool, false);
	}
	
	@Test
	public void testReadUpdatedCDSwithDateTime(){
		DateTime datetime = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId2, null, null);
			datetime = (DateTime) cds.getFeature("FdateTime");
			logger.info("dateTime is : " + datetime.getMillis());
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertTrue(datetime.isEqual(millis2));
	}
	
	@Test
	public void testReadUpdatedCDSwithDate(){
		LocalDate date = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId2, null, null);
			date = (LocalDate) cds.getFeature("Fdate");
			logger.info("date is : " + date.isEqual(new LocalDate(millis2)));
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertTrue(date.isEqual(new LocalDate(millis2)));
	}
	
	@Test
	public void testReadUpdatedCDSwithDecimal(){
		BigDecimal bigDecimal = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId2, null, null);
			bigDecimal = (BigDecimal) cds.getFeature("Fdecimal");
			logger.info("decimal is : " + (bigDecimal.longValue() == millis2));
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertTrue(bigDecimal.longValue() ==  millis2);
	}
	
	@Test
	public void testReadUpdatedCDSwithDouble(){
		double double_value = 0.0;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId2, null, null);
			double_value = (Double) cds.getFeature("Fdouble");
			logger.info("double is : " + double_value);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		// Exact == again: 6.283185314 must round-trip through the store unchanged.
		Assert.assertTrue(double_value == 6.283185314);
	}
	
	@Test
	public void testReadUpdatedCDSwithIntegerValue(){
		int int_value = 0;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId2, null, null);
			int_value = (Integer) cds.getFeature("Finteger");
			logger.info("integerFT is ? " + int_value);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertTrue(int_value == 4024);
	}
	
	@Test
	public void testReadUpdatedCDSwithStringValue(){
		String str = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId2, null, null);
			str = (String) cds.getFeature("Fstring");
			logger.info("stringFT is ? " + str);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertEquals(str, "hello, lab");
	}
	
	@Test
	public void testReadUpdatedCDSwithUriValue(){
		URI uri = null;
		URI expected_uri = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId2, null, null);
			uri = (URI) cds.getFeature("Furi");
			expected_uri = new URI("http://svn.example/svn/UDMSCore/trunk");
			logger.info("uriFT is ? " + uri.toString());
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		Assert.assertEquals(uri, expected_uri);
	}
	
	@Test
	public void testReadUpdatedCDSwithVectorValue(){
		Matrix vector_value = null;
		try {
			CDS cds = mysqlStoreAccess.read(cdsId2, null, null);
			// Same rebuild as for cds1 but against matrix2, the vector added to cds2 by updateCDS.
			vector_value = new Matrix((double[]) cds.getFeature("Fvector"), matrix2.length);
			logger.info("vector_value: " + vector_value.get(0, 0));
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		
		Matrix expected = new Matrix(matrix2, matrix2.length);
		for(int i = 0; i < expected.getRowDimension(); i++){
			for(int j = 0; j < expected.getColumnDimension(); j++){
				Assert.assertTrue(vector_value.get(i, j) == expected.get(i, j));
				logger.debug(i + " " + j + " " + " " + vector_value.get(i, j) + " " +  expected.get(i, j));
			}
		}
		Assert.assertEquals(vector_value.getRowDimension(), expected.getRowDimension());
		Assert.assertEquals(vector_value.getColumnDimension(), expected.getColumnDimension());
	}
	
	/**
	 * Passes only when reading the deleted id throws CDSNotFoundException.
	 */
	@Test
	public void testReadDeletedCDS(){
		try {
			mysqlStoreAccess.read(cdsId3, null, null);
			// Assert.fail throws AssertionError, which extends Error rather than Exception, so
			// neither catch below swallows it and the test fails when the record is still present.
			Assert.fail("cds3 still exists");
		} catch (CDSNotFoundException e){
			Assert.assertTrue(true);
		} catch (Exception e) {
			// Any other exception also fails the test, so an unrelated store error is not taken as
			// a successful delete.
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} 
	}
	
	@Test
	public void finishTest(){
		logger.debug("Test finished!");
	}
	
	/**
	 * Drops all HBase tables after every test has run; an IOException is printed and not rethrown,
	 * so a cleanup failure does not fail the run.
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
