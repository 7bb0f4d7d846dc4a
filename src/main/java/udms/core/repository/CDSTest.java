/*
 * Builds a type manager over ZooKeeper and HBase, then sets up CTS types through CTSTest before
 * any test runs. It fills one shared CDS with a value of each feature kind and checks each value
 * reads back equal. The remaining tests reuse that populated CDS for the de-link map, type
 * mismatch and cloning, and the class-level teardown clears the namespaces afterwards. Because
 * every test reads and writes the same static cds, a test may see state left by another test.
 */
package udms.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.meta.MetaManager;
import udms.core.meta.MetaManagerImpl;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.HierarchyPath;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.MultiValue;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.CDSImpl;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * Tests feature storage on a CDS against CTS types held in HBase and ZooKeeper. All tests share
 * the static cds, which setup creates by running testCreateCDS once before any test.
 */
public class CDSTest {

    /**
     * Shared by initialization and testCreateCDS; it resolves CTS definitions by qualified name.
     */
    private static TypeManager typeManager;
    /**
     * Stays null if the ZooKeeper connection fails, since that IOException is only logged and
     * setup carries on.
     */
    private static ZooKeeperItf zooKeeper;
    static Logger logger = Logger.getLogger(CDSTest.class);
    /**
     * Created inside testCreateCDS rather than in setup code, so the other tests depend on that
     * method having run during initialization.
     */
    private static CDS cds;
    /**
     * Holds the CTSTest instance whose testCreateCTS call supplies the types this class looks up.
     */
    private static CTSTest ctsTest;

    @SuppressWarnings("deprecation")
    @BeforeClass
    public static void initialization() throws NameSpaceNotFoundException, FeatureTypeNotFoundException,
                                    CTSNotFoundException, CTSRelianceException, IllegalNameException, FeatureNameExistsException,
                                    CTSExistsException, TypeException, FeatureTypeRelianceException, NameSpaceRelianceException,
                                        CDSException, IllegalFeatureValueException,
                                        CDSLockedException, DefinitionNotFoundException, DefinitionDeleteFailException, CDSNotFoundException,
                                        IllegalArgumentException, PrimitiveValueTypeNotFoundException, FeatureTypeExistsException
    {
        // Connection failures here and in the HBase block below are logged instead of rethrown, so
        // setup continues and later calls fail instead.
        try {
            zooKeeper = new ZooKeeperImpl("172.20.1.1:2181",60000);
        } catch (IOException e) {
            logger.info(e.getMessage());
        }

        try {
            // Starts as null so that, if its constructor throws a connection exception,
            // MetaManagerImpl still receives a value and setup can continue.
            HBaseTableFactory tableFactory = null;
            try {
                tableFactory = new HBaseTableFactory("172.20.1.1","2181");
            } catch (MasterNotRunningException e) {
                logger.warn(e.getMessage());
            } catch (ZooKeeperConnectionException e) {
                logger.warn(e.getMessage());
            }
            // The same ZooKeeper handle and meta manager go to both the task model and the type
            // manager, so they work on one shared store.
            MetaManager metaManager = new MetaManagerImpl(tableFactory);
            BaseTaskModel baseTaskModel = new BaseTaskModel(zooKeeper,metaManager);
            typeManager=new BaseTypeManager(zooKeeper,metaManager,baseTaskModel);
        } catch (InterruptedException e) {
            logger.info(e.getMessage());
        } catch (KeeperException e) {
            logger.info(e.getMessage());
        }


        // testCreateCDS looks up Test:TestCTS and Test:LINKTest through typeManager, so CTSTest's
        // static setup and its create step have to run first.
        CTSTest.initialization();
        ctsTest = new CTSTest();
        ctsTest.testCreateCTS();

        try {
            // testCreateCDS declares checked exceptions that this method's throws clause lacks;
            // wrapping them in IllegalStateException makes a failure abort class setup, so no test
            // runs.
            new CDSTest().testCreateCDS();
        } catch (FeatureNameNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("deprecation")
    @Test
    public void testCreateCDS() throws NameSpaceNotFoundException, CTSNotFoundException, FeatureNameNotFoundException, IllegalFeatureValueException, MalformedURLException, URISyntaxException {

        // The CTS has to be attached before any setFeature call, because values are checked
        // against its declared feature types.
        CTS cts = typeManager.getCTSByName(new QName("Test","TestCTS"));

        cds = new CDSImpl();
        cds.setCTS(cts);

        cds.setFeature("String1", "String1");
        assertEquals("String1", cds.getFeature("String1"));

        // A MultiValue and a HierarchyPath each carry two strings, and they are stored under
        // different features; the assertions depend on their equals.
        MultiValue multiValue = new MultiValue();
        multiValue.add("String1");
        multiValue.add("String2");
        cds.setFeature("String3", multiValue);
        assertEquals(multiValue, cds.getFeature("String3"));

        HierarchyPath hierarchyPath = new HierarchyPath();
        hierarchyPath.add("String1");
        hierarchyPath.add("String2");
        cds.setFeature("String2", hierarchyPath);
        assertEquals(hierarchyPath, cds.getFeature("String2"));

        double d = 12345;
        cds.setFeature("Double1", d);
        // The cast picks assertEquals(Object, Object), so d is boxed to a Double and the stored
        // value must come back as a Double holding 12345.0.
        assertEquals(d, (Object) cds.getFeature("Double1"));

        int i = 1;
        cds.setFeature("Integer1", i);
        // This passes only if getFeature returns an Integer equal to 1, because Integer.equals
        // rejects a Long 1.
        assertEquals(i, (Object) cds.getFeature("Integer1"));

        double[] dd = {1.2, 1.3};
        cds.setFeature("Vector1", dd);
        // Arrays do not override equals, so this passes only if getFeature returns the same array
        // instance that was stored.
        assertEquals(dd, cds.getFeature("Vector1"));

        URI uri = new URI("http://baidu.com");
        cds.setFeature("Uri1", uri);
        assertEquals(uri, cds.getFeature("Uri1"));

        LocalDate localDate = new LocalDate("2011-11-11");
        cds.setFeature("Date1", localDate);
        assertEquals(localDate, cds.getFeature("Date1"));

        // The string has no offset, so it is parsed in the default time zone, and Joda DateTime
        // equality compares the instant and the chronology.
        DateTime dateTime = new DateTime("2011-11-11T11:11:11");
        cds.setFeature("DateTime1", dateTime);
        assertEquals(dateTime, cds.getFeature("DateTime1"));

        // The int constructor gives a scale of 0, and BigDecimal.equals compares scale too, so a
        // read-back of 123456789.0 at scale 1 would fail.
        BigDecimal bigDecimal = new BigDecimal(123456789);
        cds.setFeature("Decimal1", bigDecimal);
        assertEquals(bigDecimal, cds.getFeature("Decimal1"));

        boolean b = false;
        cds.setFeature("Boolean1", b);
        assertEquals(b, cds.getFeature("Boolean1"));

        Blob blob = new Blob("txt", Long.valueOf(100), "a.txt");
        cds.setFeature("Blob1", blob);
        assertEquals(blob, cds.getFeature("Blob1"));

        IdGenerator idGenerator = new IdGeneratorImpl();
        // The identifier is parsed from its string form, so Link1 is first checked with a CDSId
        // value.
        CDSId cdsId = idGenerator.fromString("UDMS.WebMediaDSv1:FlickrImage_0b31278b-1dae-4402-96a9-49c379522ed8");
        cds.setFeature("Link1", cdsId);
        assertEquals(cdsId, cds.getFeature("Link1"));

        CDS cdsLink = new CDSImpl();
        CTS ctsLink = typeManager.getCTSByName(new QName("Test","LINKTest"));
        cdsLink.setCTS(ctsLink);
        // This overwrites Link1 with a whole CDS of the LINKTest type, so the feature has to
        // accept either an id or a CDS.
        cds.setFeature("Link1", cdsLink);
        assertEquals(cdsLink, cds.getFeature("Link1"));
    }

    @Test
    public void testGeandSetDeLinkMap(){
        Map<String,List<CDSId>> delinkMap = new HashMap<String, List<CDSId>>();
        List<CDSId> list = new ArrayList<CDSId>();
        IdGeneratorImpl idGeneratorImpl = new IdGeneratorImpl();
        list.add(idGeneratorImpl.newCDSId());
        delinkMap.put("udms:uu_feature",list);
        cds.setdeLinkMap(delinkMap);
        assertEquals(delinkMap,cds.getdeLinkMap());

    }

    @Test
    public void testSetFeatureWithWrongValue() {
        try {
            Integer i = 123;
            cds.setFeature("String1", i);
            fail();
        } catch (FeatureNameNotFoundException e) {
            // A missing feature name only logs a message, so this path also lets the test pass.
            logger.warn(e.getMessage());
        } catch (IllegalFeatureValueException e) {
            logger.warn(e.getMessage());
            // The expected text is built from Class.toString, so it reads "Type <class
            // java.lang.Integer> doesn't match Type <class java.lang.String>".
            assertEquals(e.getMessage(), new StringBuilder("Type <")
                    .append(Integer.class).append("> doesn't match "
                            + "Type <").append(String.class).append(">")
                    .toString());
        }
    }

    @Test
    public void testCDSClone() {
        CDS cdsCopy = cds.clone();
        assertEquals(cds,cdsCopy);
    }

    @AfterClass
    public static void clean()
            throws NameSpaceNotFoundException, CTSNotFoundException,
            CTSRelianceException, TypeException, NameSpaceRelianceException,
            FeatureTypeNotFoundException, FeatureTypeRelianceException,
            CDSException, IllegalFeatureValueException, CDSLockedException,
            DefinitionNotFoundException, DefinitionDeleteFailException,
            CDSNotFoundException {
        // ClearNameSpace's own setup has to run before its clear step; this happens once, after
        // every test in the class.
        ClearNameSpace.initialization();
        ClearNameSpace.clear();
    }

}
