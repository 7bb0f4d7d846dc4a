/*
 * Integration test for a database-backed CDS store. A one-time class setup first builds the
 * ZooKeeper, HBase, type, blob and id services. It then defines a test namespace, ten typed
 * feature types and a CTS that uses them, creates three CDS records, updates the second and
 * deletes the third. Static fields carry the ids, two capture timestamps and two vectors from that
 * setup into the test methods, which read each record back through the same store access and
 * compare every feature with what was written. The setup steps must keep their order, since each
 * one looks up what the step before it registered.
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
import udms.core.meta.MetaManagerImpl;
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
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.BlobManagerImpl;
import udms.core.repository.impl.CDSImpl;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.store.impl.MySqlStoreAccess;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class MySqlStoreAccessTest {
  /**
   * ZooKeeper settings: host and port are joined as host:port for ZooKeeperImpl and passed
   * separately to HBaseTableFactory; the third value is given to ZooKeeperImpl as its timeout.
   */
  private static String zkIp = "172.20.1.1";
  private static String zkPort = "2181";
  private static int zkTimeOut = 5000;

  /**
   * Blob manager settings: the first is the blob directory URI, the second the file system name;
   * both go to BlobManagerImpl.
   */
  private static String dfsUri = "hdfs://172.20.1.1:9000/udms/blobs";
  private static String dfsName = "hdfs://172.20.1.1:9000";

  /**
   * Database host and account handed to the MySqlStoreAccess constructor.
   */
  private static String mysqlHost = "192.168.1.108";
  private static String username = "root";
  private static String password = "PASSWORD_PLACEHOLDER";

  private static ZooKeeperItf zookeeper;
  private static MetaManager metaManager;
  private static BaseTaskModel taskModel;
  private static TypeManager typeManager;
  private static BlobManager blobManager;
  private static HBaseTableFactory hbaseTableFactory;
  private static IdGenerator idGenerator;
  private static MySqlStoreAccess mysqlStoreAccess;
  private static Logger logger = Logger.getLogger(MySqlStoreAccessTest.class);

  /**
   * Set by createCTS; every CDS id is generated from it and every record is bound to it.
   */
  private static CTS cts;
  /**
   * Ids returned by create: the first record holds all ten features and is never changed, the
   * second is overwritten by updateCDS, and the third is deleted by deleteCDS so that reading it
   * must fail.
   */
  private static CDSId cdsId1;
  private static CDSId cdsId2;
  private static CDSId cdsId3;

  /**
   * Timestamps taken once in createCDS and once in updateCDS; each one feeds the datetime, date
   * and decimal features, so the read tests can rebuild every expected value from it.
   */
  private static long millis=0L;
  private static long millis2=0L;

  /**
   * Two-element vectors: the first is written to Fvector of the first record, the second to the
   * second record by updateCDS; the read tests pack them into Jama matrices to compare.
   */
  static double[] matrix = {3.1415, 2.1878};
  static double[] matrix2 = {2.1878, 3.1415};


  /**
   * Each step sits in its own try block, so an exception is printed and the next step is still
   * attempted. The steps build on one another in this order, so an early failure makes the later
   * lookups fail as well.
   */
  @BeforeClass
  public static void setup() {
    // 连接HBase、Zookeeper

    try {
      // The ZooKeeper connection and the HBase table factory are shared down the chain: meta
      // manager, task model and type manager each take the objects built just before them.
      zookeeper =
          new ZooKeeperImpl(zkIp + ":" + zkPort, zkTimeOut);
      hbaseTableFactory = new HBaseTableFactory(zkIp, zkPort);
      metaManager = new MetaManagerImpl(hbaseTableFactory);
      taskModel = new BaseTaskModel(zookeeper, metaManager);
      typeManager = new BaseTypeManager(zookeeper, metaManager, taskModel);
      blobManager = new BlobManagerImpl(dfsUri, dfsName, hbaseTableFactory);
      idGenerator = new IdGeneratorImpl();
      // The store access gets the same id generator and type manager that are used below to build
      // the CDS ids and types.
      mysqlStoreAccess =
          new MySqlStoreAccess(mysqlHost, username, 
                  password, idGenerator, typeManager);
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      createNameSpace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      createVTandFT();
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      createCTS();
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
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
      deleteCDS();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void createNameSpace() throws NameSpaceExistsException,
      TypeException, IllegalNameException {
    // Every QName in createVTandFT and createCTS uses this namespace, so it must exist before they
    // run.
    String ns = "test";
    typeManager.createNameSpace(ns);
    logger.debug("create namespace!");
  }

  public static void createVTandFT()
      throws IllegalNameException, PrimitiveValueTypeNotFoundException,
      NameSpaceNotFoundException, FeatureTypeExistsException,
      CTSNotFoundException, TypeException {

    // Fetches the ten primitive value types by name, passing the same two false flags for each.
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
    

    // newFeatureType only builds each feature type in the test namespace; createFeatureType below
    // registers it and returns the registered object, which replaces the local.
    FeatureType blobFT = typeManager.newFeatureType(
        new QName("test", "blobFT"), blobVT);
    FeatureType booleanFT = typeManager.newFeatureType(new QName("test",
        "booleanFT"), booleanVT);

    FeatureType dateTimeFT = typeManager.newFeatureType(new QName("test",
        "dateTimeFT"), dateTimeVT);
    FeatureType dateFT = typeManager.newFeatureType(new QName("test", "dateFT"),
        dateVT);
    FeatureType decimalFT = typeManager.newFeatureType(new QName("test",
        "decimalFT"), decimalVT);
    FeatureType doubleFT = typeManager.newFeatureType(new QName("test",
        "doubleFT"), doubleVT);
    FeatureType integerFT = typeManager.newFeatureType(new QName("test",
        "integerFT"), integerVT);
    FeatureType stringFT = typeManager.newFeatureType(new QName("test",
        "stringFT"), stringVT);
    FeatureType uriFT = typeManager.newFeatureType(new QName("test", "uriFT"),
        uriVT);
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

  public static void createCTS()
      throws NameSpaceNotFoundException, FeatureTypeNotFoundException,
      IllegalNameException, FeatureNameExistsException, CTSExistsException,
      CTSNotFoundException, TypeException, FeatureTypeExistsException {
    // newCTS builds the type in memory; features are added to it, and createCTS then registers it
    // and returns the stored version, which is kept in the static cts field.
    cts = typeManager.newCTS(new QName("test", "cts"));

    // Each feature type is fetched by the QName registered in createVTandFT, so that method must
    // have run first or these lookups fail.
    FeatureType blobFT = typeManager.getFeatureTypeByName(new QName("test",
        "blobFT"));
    FeatureType booleanFT = typeManager.getFeatureTypeByName(new QName("test",
        "booleanFT"));

    FeatureType dateTimeFT = typeManager.getFeatureTypeByName(new QName("test",
        "dateTimeFT"));
    FeatureType dateFT = typeManager.getFeatureTypeByName(new QName("test",
        "dateFT"));
    FeatureType decimalFT = typeManager.getFeatureTypeByName(new QName("test",
        "decimalFT"));
    FeatureType doubleFT = typeManager.getFeatureTypeByName(new QName("test",
        "doubleFT"));
    FeatureType integerFT = typeManager.getFeatureTypeByName(new QName("test",
        "integerFT"));
    FeatureType stringFT = typeManager.getFeatureTypeByName(new QName("test",
        "stringFT"));
    FeatureType uriFT = typeManager.getFeatureTypeByName(new QName("test",
        "uriFT"));
    FeatureType vectorFT = typeManager.getFeatureTypeByName(new QName("test",
            "vectorFT"));

    // These feature names are the keys that every setFeature and getFeature call in this class
    // uses; renaming one means changing all of them.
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

    cts = typeManager.createCTS(cts);
    
  }

  public static void createCDS()
      throws FeatureNameNotFoundException, IllegalFeatureValueException,
      URISyntaxException, InvalidCDSException, NameSpaceNotFoundException,
      CTSNotFoundException, FeatureTypeNotFoundException, TypeException,
      CDSException, CDSLockedException, BlobException, IOException {
    CDSId tempId=null;
    
    // The blob content is written before any record refers to it. Bytes.toBytes encodes the string
    // as UTF-8, giving 26 bytes here, and that count is stored as the Blob's length.
    String blob_str="This is a tiny blob string";
    byte[] blob_bytes=Bytes.toBytes(blob_str);
    Blob blob = new Blob("txt",Long.valueOf(blob_bytes.length),"testBlob.txt");
    OutputStream out=blobManager.getOutputStream(blob);
    out.write(blob_bytes);
    out.flush();
    out.close();

    CDS cds1 = new CDSImpl();
    // Each record's id combines the CTS with a new random UUID string, so the three records get
    // distinct ids.
    tempId=idGenerator.newCDSId(cts, UUID.randomUUID().toString());
    cds1.setId(tempId);
    cds1.setCTS(cts);
    
    // The same Blob object is shared by all three records.
    cds1.setFeature("Fblob", blob);
    cds1.setFeature("Fboolean", true);
    
    // One timestamp drives three features: the DateTime keeps the instant, the LocalDate keeps
    // only the calendar day in the default time zone, and the BigDecimal holds the millisecond
    // count exactly. The read tests compare all three against millis.
    millis=System.currentTimeMillis();
    cds1.setFeature("FdateTime", new DateTime(millis));
    cds1.setFeature("Fdate", new LocalDate(millis));
    cds1.setFeature("Fdecimal", new BigDecimal(millis));
    
    // The tests compare Fdouble and Finteger with ==, so these literals must match the expected
    // values there exactly.
    cds1.setFeature("Fdouble", 3.141592657);
    
    cds1.setFeature("Finteger", 2012);

    // A long multi-byte string that testReadCDSwithStringValue compares in full; the two copies
    // must stay identical.
    cds1.setFeature(
        "Fstring",
        "在之前的9个月，Android的需求看起来超过了iPhone。对此我感到非常惊讶，于是做了一点深入的研究："
        +"如果把iPad的需求加到iPhone里面并没有多大影响，但如果把iOS加进去，这条橘色的曲线就跟Android的曲线类似，但比Android高出大约50%；"
        +"Blackberry一直处于衰落期，顶峰大概在2010年10月的时候；Symbian看起来并没有增长，并且出现了轻微的衰落；"
        +"Windows Phones 与PhoneGap 一样在缓慢的增长；WebOS已逐渐消亡，而据消息说，2012将不再有它的身影。");
    cds1.setFeature("Furi", new URI("http://svn.example/svn/UDMS/trunk"));
    // Only the first record gets Fvector when it is created.
    cds1.setFeature("Fvector", matrix);

    // create returns the stored record, and the id taken from that returned record is the one the
    // tests use.
    cds1 = mysqlStoreAccess.create(cds1,false,null,null);
    cdsId1 = cds1.getId();
    logger.debug("create cds1: " + cdsId1.toString());

    // The second record repeats the first record's values, except for a short string and no
    // vector; updateCDS later changes all of its features.
    CDS cds2 = new CDSImpl();
    tempId=idGenerator.newCDSId(cts, UUID.randomUUID().toString());
    cds2.setId(tempId);
    cds2.setCTS(cts);
    
    cds2.setFeature("Fblob", blob);
    cds2.setFeature("Fboolean", true);
    cds2.setFeature("FdateTime", new DateTime(millis));
    cds2.setFeature("Fdate", new LocalDate(millis));
    cds2.setFeature("Fdecimal", new BigDecimal(millis));
    cds2.setFeature("Fdouble", 3.141592657);
    cds2.setFeature("Finteger", 2012);
    cds2.setFeature("Fstring","hello, udms");
    cds2.setFeature("Furi", new URI("http://svn.example/svn/UDMS/trunk"));
    
    cds2 = mysqlStoreAccess.create(cds2,false,null,null);
    cdsId2 = cds2.getId();
    logger.debug("create cds2: " + cdsId2.toString());
    
    
    // The third record exists only to be deleted by deleteCDS.
    CDS cds3 = new CDSImpl();
    tempId=idGenerator.newCDSId(cts, UUID.randomUUID().toString());
    cds3.setId(tempId);
    cds3.setCTS(cts);
    
    cds3.setFeature("Fblob", blob);
    cds3.setFeature("Fboolean", true);
    cds3.setFeature("FdateTime", new DateTime(millis));
    cds3.setFeature("Fdate", new LocalDate(millis));
    cds3.setFeature("Fdecimal", new BigDecimal(millis));
    cds3.setFeature("Fdouble", 3.141592657);
    cds3.setFeature("Finteger", 2012);
    cds3.setFeature("Fstring","hello, udms");
    cds3.setFeature("Furi", new URI("http://svn.example/svn/UDMS/trunk"));
    
    cds3 = mysqlStoreAccess.create(cds3,false,null,null);
    cdsId3 = cds3.getId();
    logger.debug("create cds3: " + cdsId3.toString());
  }

  public static void updateCDS()
      throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException,
      CTSNotFoundException, TypeException, CDSException,
      IllegalFeatureValueException, FeatureNameNotFoundException,
      URISyntaxException, InvalidCDSException, FeatureTypeNotFoundException, CDSTaskLockedException, BlobException, IOException { 
    // New blob content of 35 UTF-8 bytes under the same file name and type;
    // testReadUpdatedCDSwithBlob expects this text.
    String blob_str="This is an updated tiny blob string";
    byte[] blob_bytes=Bytes.toBytes(blob_str);
    Blob blob = new Blob("txt",Long.valueOf(blob_bytes.length),"testBlob.txt");
    OutputStream out=blobManager.getOutputStream(blob);
    out.write(blob_bytes);
    out.flush();
    out.close();

    // Reads the stored second record back first, then overwrites every feature, including Fvector,
    // which the record did not have when it was created.
    CDS cds2 = mysqlStoreAccess.read(cdsId2,null,null);
    cds2.setFeature("Fblob", blob);
    cds2.setFeature("Fboolean", false);
    
    // A second timestamp taken after createCDS is kept apart from millis, so the update tests
    // check the new values and not the original ones.
    millis2=System.currentTimeMillis();
    cds2.setFeature("FdateTime", new DateTime(millis2));
    cds2.setFeature("Fdate", new LocalDate(millis2));
    cds2.setFeature("Fdecimal", new BigDecimal(millis2));
    
    cds2.setFeature("Fdouble", 6.283185314);
    
    cds2.setFeature("Finteger", 4024);
    
    cds2.setFeature("Fstring", "hello, zju");
    cds2.setFeature("Furi", new URI("http://svn.example/svn/UDMSCore/trunk"));
    cds2.setFeature("Fvector", matrix2);
    // 更新CDS
    cds2 = mysqlStoreAccess.update(cds2,false,null,null,null);
  }

  /**
   * Deletes the third record; testReadDeletedCDS then expects reading it to throw
   * CDSNotFoundException.
   */
  public static void deleteCDS()
      throws CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException {
    // 删除CDS
    mysqlStoreAccess.delete(cdsId3,null,null);
  }

  /**
   * Reads the first record's blob back: the buffer is sized from available() and filled by one
   * read, then decoded from UTF-8 and compared with the text written in createCDS. If anything
   * throws, a warning is logged and blobValue stays null, so the assertion fails.
   */
  @Test
  public void testReadCDSwithBlob() {
    Blob blob=null;
    String blobValue=null;
    InputStream is;    
    try {
      CDS cds = mysqlStoreAccess.read(cdsId1,null,null);
      blob=(Blob)cds.getFeature("Fblob");
      // 读取Blob
      is=blobManager.getBlobInputStream(blob);
      long length=is.available();
      byte[] value=new byte[(int)length];
      is.read(value);
      is.close();
      blobValue=Bytes.toString(value);
      logger.info("blobFT value is: " + blobValue);
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertEquals(blobValue, "This is a tiny blob string");
  }

  @Test
  public void testReadCDSwithBoolean() {
    // bool starts as false, so the test passes only if the stored true is actually read back.
    boolean bool=false;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId1,null,null);
      bool=(Boolean)cds.getFeature("Fboolean");
      logger.info("booleanFT is: " + bool);
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertEquals(Boolean.valueOf(bool), Boolean.valueOf(true));
  }
  
  /**
   * isEqual(long) compares the stored instant with millis to the millisecond; if the read throws,
   * datetime stays null and the assertion fails.
   */
  @Test
  public void testReadCDSwithDateTime(){
    DateTime datetime=null;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId1,null,null);
      datetime=(DateTime)cds.getFeature("FdateTime");
      logger.info("dateTime is : " + datetime.getMillis());
    } catch (Exception e) {
        logger.warn(e.getMessage());
    }
    Assert.assertTrue(datetime.isEqual(millis));
  }
  
  /**
   * Rebuilds the expected day from millis the same way createCDS did, so both sides convert in the
   * default time zone.
   */
  @Test
  public void testReadCDSwithDate(){
    LocalDate date=null;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId1,null,null);
      date=(LocalDate)cds.getFeature("Fdate");
      logger.info("date is : " + date.isEqual(new LocalDate(millis)));
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertTrue(date.isEqual(new LocalDate(millis)));
  }
  
  /**
   * The decimal was built from millis, so longValue must return the same count exactly.
   */
  @Test
  public void testReadCDSwithDecimal(){
    BigDecimal bigDecimal=null;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId1,null,null);
      bigDecimal=(BigDecimal)cds.getFeature("Fdecimal");
      logger.info("decimal is equal to 1304583080 ? " + (bigDecimal.longValue() == millis));
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertTrue(bigDecimal.longValue() == millis);
  }
  
  /**
   * Exact == comparison works only if the stored double comes back bit-for-bit; 0 stays in place
   * when the read fails.
   */
  @Test
  public void testReadCDSwithDouble(){
    double double_value=0;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId1,null,null);
      double_value=(Double)cds.getFeature("Fdouble");
      logger.info("double is : " + double_value);
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertTrue(double_value == 3.141592657);

  }
  
  @Test
  public void testReadCDSwithIntegerValue(){
    int int_value=0;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId1,null,null);
      int_value=(Integer)cds.getFeature("Finteger");
      logger.info("integerFT is ? " + int_value);
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertTrue(int_value == 2012);

  }
  
  /**
   * The expected text must match the string set in createCDS character for character.
   */
  @Test
  public void testReadCDSwithStringValue(){
    String str=null;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId1,null,null);
      str=(String)cds.getFeature("Fstring");
      logger.info("stringFT is ? " + str);
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertEquals(str,"在之前的9个月，Android的需求看起来超过了iPhone。对此我感到非常惊讶，于是做了一点深入的研究："
        +"如果把iPad的需求加到iPhone里面并没有多大影响，但如果把iOS加进去，这条橘色的曲线就跟Android的曲线类似，但比Android高出大约50%；"
        +"Blackberry一直处于衰落期，顶峰大概在2010年10月的时候；Symbian看起来并没有增长，并且出现了轻微的衰落；"
        +"Windows Phones 与PhoneGap 一样在缓慢的增长；WebOS已逐渐消亡，而据消息说，2012将不再有它的身影。");

  }
  
  /**
   * Compares the URI read back with a fresh URI built from the same text used in createCDS.
   */
  @Test  
  public void testReadCDSwithUriValue(){
    URI uri=null;
    URI expected_uri=null;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId1,null,null);
      uri=(URI)cds.getFeature("Furi");
      expected_uri=new URI("http://svn.example/svn/UDMS/trunk");
      logger.info("uriFT is ? " + uri.toString());

    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertEquals(uri,expected_uri);
  }
  
  /**
   * Jama's Matrix(double[], m) packs the array column by column into m rows. With m set to the
   * array length, {3.1415, 2.1878} becomes a 2x1 matrix with (0,0)=3.1415 and (1,0)=2.1878. Each
   * cell is then compared exactly, followed by both dimensions.
   */
  @Test
  public void testReadCDSwithVectorValue(){
    Matrix vector_value=null;   
    try {
      CDS cds = mysqlStoreAccess.read(cdsId1,null,null);
      vector_value=new Matrix((double[])cds.getFeature("Fvector"),matrix.length);
      logger.info("vector_value: " + vector_value.get(0, 0));
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Matrix expected=new Matrix(matrix,matrix.length);
    for(int i=0;i<expected.getRowDimension();i++)
      for(int j=0;j<expected.getColumnDimension();j++){
        Assert.assertTrue(vector_value.get(i, j)==expected.get(i, j));
        logger.debug(i + " " + j + " " + " " + vector_value.get(i, j)+" "+expected.get(i, j));        
      }
    Assert.assertEquals(vector_value.getRowDimension(),expected.getRowDimension());
    Assert.assertEquals(vector_value.getColumnDimension(),expected.getColumnDimension());
  }

  /**
   * Same read as testReadCDSwithBlob, but on the second record, which must now hold the 35-byte
   * text from updateCDS.
   */
  @Test
  public void testReadUpdatedCDSwithBlob() {
    Blob blob=null;
    String blobValue=null;
    InputStream is;    
    try {
      CDS cds = mysqlStoreAccess.read(cdsId2,null,null);
      blob=(Blob)cds.getFeature("Fblob");
      // 读取Blob
      is=blobManager.getBlobInputStream(blob);
      long length=is.available();
      byte[] value=new byte[(int)length];
      is.read(value);
      is.close();
      blobValue=Bytes.toString(value);
      logger.info("blobFT value is: " + blobValue);
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertEquals(blobValue,"This is an updated tiny blob string");
  }

  @Test
  public void testReadUpdatedCDSwithBoolean() {
    // bool starts as true, the opposite of the expected false, so an unset value cannot pass.
    boolean bool=true;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId2,null,null);
      bool=(Boolean)cds.getFeature("Fboolean");
      logger.info("booleanFT is: " + bool);
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertEquals(Boolean.valueOf(bool), Boolean.valueOf(false));
  }
  
  /**
   * Checks the instant against millis2, the timestamp taken in updateCDS.
   */
  @Test
  public void testReadUpdatedCDSwithDateTime(){
    DateTime datetime=null;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId2,null,null);
      datetime=(DateTime)cds.getFeature("FdateTime");
      logger.info("dateTime is : " + datetime.getMillis());
    } catch (Exception e) {
        logger.warn(e.getMessage());
    }
    Assert.assertTrue(datetime.isEqual(millis2));
  }
  
  @Test
  public void testReadUpdatedCDSwithDate(){
    LocalDate date=null;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId2,null,null);
      date=(LocalDate)cds.getFeature("Fdate");
      logger.info("date is : " + date.isEqual(new LocalDate(millis2)));
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertTrue(date.isEqual(new LocalDate(millis2)));
  }
  
  /**
   * The decimal was rebuilt from millis2 in updateCDS, so longValue must equal it exactly.
   */
  @Test
  public void testReadUpdatedCDSwithDecimal(){
    BigDecimal bigDecimal=null;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId2,null,null);
      bigDecimal=(BigDecimal)cds.getFeature("Fdecimal");
      logger.info("decimal is : " + (bigDecimal.longValue() == millis2));
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertTrue(bigDecimal.longValue() == millis2);
  }
  
  /**
   * 6.283185314 is the literal set in updateCDS; == requires an exact round trip.
   */
  @Test
  public void testReadUpdatedCDSwithDouble(){
    double double_value=0;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId2,null,null);
      double_value=(Double)cds.getFeature("Fdouble");
      logger.info("double is : " + double_value);
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertTrue(double_value == 6.283185314);

  }
  
  @Test
  public void testReadUpdatedCDSwithIntegerValue(){
    int int_value=0;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId2,null,null);
      int_value=(Integer)cds.getFeature("Finteger");
      logger.info("integerFT is ? " + int_value);
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertTrue(int_value == 4024);

  }
  
  /**
   * Expects the short string written by updateCDS in place of the one from creation.
   */
  @Test
  public void testReadUpdatedCDSwithStringValue(){
    String str=null;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId2,null,null);
      str=(String)cds.getFeature("Fstring");
      logger.info("stringFT is ? " + str);
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertEquals(str,"hello, zju");

  }
  
  @Test
  public void testReadUpdatedCDSwithUriValue(){
    URI uri=null;
    URI expected_uri=null;
    try {
      CDS cds = mysqlStoreAccess.read(cdsId2,null,null);
      uri=(URI)cds.getFeature("Furi");
      expected_uri=new URI("http://svn.example/svn/UDMSCore/trunk");
      logger.info("uriFT is ? " + uri.toString());

    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Assert.assertEquals(uri,expected_uri);
  }
  
  /**
   * Same packing as the first vector test, but with matrix2, which updateCDS wrote to a record
   * that had no vector before.
   */
  @Test
  public void testReadUpdatedCDSwithVectorValue(){
    Matrix vector_value=null;   
    try {
      CDS cds = mysqlStoreAccess.read(cdsId2,null,null);
      vector_value=new Matrix((double[])cds.getFeature("Fvector"),matrix2.length);
      logger.info("vector_value: " + vector_value.get(0, 0));
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
    Matrix expected=new Matrix(matrix2,matrix2.length);
    for(int i=0;i<expected.getRowDimension();i++)
      for(int j=0;j<expected.getColumnDimension();j++){
        Assert.assertTrue(vector_value.get(i, j)==expected.get(i, j));
        logger.debug(i + " " + j + " " + " " + vector_value.get(i, j)+" "+expected.get(i, j));        
      }
    Assert.assertEquals(vector_value.getRowDimension(),expected.getRowDimension());
    Assert.assertEquals(vector_value.getColumnDimension(),expected.getColumnDimension());
  }

  /**
   * Passes only when read throws CDSNotFoundException. A normal return reaches Assert.fail, whose
   * AssertionError is an Error and so escapes both catch clauses; any other exception fails the
   * test with its message.
   */
  @Test
  public void testReadDeletedCDS() {
    try {
      mysqlStoreAccess.read(cdsId3,null,null);
      Assert.fail("deleted CDS is still readable");
    } catch (CDSNotFoundException e) {
      Assert.assertTrue(true);
    } catch (Exception e) {
      e.printStackTrace();
      Assert.fail(e.getMessage());
    }

  }

  /**
   * Only logs a message and checks nothing.
   */
  @Test
  public void finishTest() {
    logger.debug("Test finished!");
  }

  /**
   * Runs once after all tests in the class and calls deleteAllTable on the HBase table factory; an
   * IOException is only printed.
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
