/*
 * Tests feature type creation, lookup, equality, cloning and XML import and export against a live
 * ZooKeeper and HBase. Class setup first wipes every namespace through ClearNameSpace. It then
 * builds its own type manager from a ZooKeeper client, an HBase table factory, a meta manager and
 * a task model. Next it creates namespace "Test", a String feature type "StringTest", and a CTS
 * "LINKTest" that holds StringTest. Tests run in name order, so testCreateFeatureType stores the
 * 44 types (11 kinds times 4 flag pairs) before the XML tests read String1 and Link1. clean then
 * removes everything setup and the tests created.
 */
package udms.core.repository;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.dom4j.DocumentException;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import udms.core.meta.MetaManager;
import udms.core.meta.MetaManagerImpl;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceExistsException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.FeatureTypeImpl;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * Name order gives testClone, testCreateFeatureType, testFeatureTypeFromXML, testValueType,
 * testXMLfromFeatureType. The XML tests depend on types stored by testCreateFeatureType, and
 * testClone sees featureType before testValueType changes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeatureTypeTest {

        private static TypeManager typeManager;
        private static ZooKeeperItf zooKeeper;
        static Logger logger = Logger.getLogger(FeatureTypeTest.class);
        /**
         * Holds the name returned by createNameSpace, or "Test" when it already exists. It stays
         * null if creation fails for any other caught reason, and every later QName then carries
         * null.
         */
        private static String namespace ;
         /**
          * Shared by setup and the tests. testValueType replaces its value type with Vector, so
          * tests that run after it see that change.
          */
         private static FeatureType featureType;
    /**
     * Target CTS for the Link feature types made in createFeatureType.
     */
    private static CTS cts;

        @BeforeClass
        public static void initialization() throws NameSpaceNotFoundException, FeatureTypeNotFoundException, CTSNotFoundException, CTSRelianceException, TypeException, FeatureTypeRelianceException, NameSpaceRelianceException, CDSException, IllegalFeatureValueException, CDSLockedException, DefinitionNotFoundException, DefinitionDeleteFailException, CDSNotFoundException, FeatureTypeExistsException {


            // Uses the container-backed type manager from ./conf/test.xml to wipe all namespaces,
            // CDS records and definitions before this class builds its own, separate type manager
            // below.
            ClearNameSpace.initialization();
            ClearNameSpace.clear();
            try {
                // An IOException stops setup, since the constructors below need zooKeeper.
                zooKeeper = new ZooKeeperImpl("172.20.1.1:2181", 60000);
            } catch (IOException e) {
                logger.info(e.getMessage());
                throw new IllegalStateException(e);
            }
            try {
                HBaseTableFactory tableFactory = null;
                try {
                    // HBase connection errors are logged as warnings and stop setup.
                    tableFactory = new HBaseTableFactory("172.20.1.1", "2181");
                } catch (MasterNotRunningException e) {
                    logger.warn(e.getMessage());
                    throw new IllegalStateException(e);
                } catch (org.apache.hadoop.hbase.ZooKeeperConnectionException e) {
                    logger.warn(e.getMessage());
                    throw new IllegalStateException(e);
                }
                // Build order follows the constructor arguments: the meta manager needs the table
                // factory, the task model needs ZooKeeper and the meta manager, and the type
                // manager needs all three.
                MetaManager metaManager = new MetaManagerImpl(tableFactory);
                BaseTaskModel baseTaskModel = new BaseTaskModel(zooKeeper,metaManager);
                typeManager = new BaseTypeManager(zooKeeper, metaManager,baseTaskModel);
            } catch (InterruptedException e) {
                logger.info(e.getMessage());
                // Restores the thread's interrupt flag before wrapping the exception, so callers
                // can still see the interrupt.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (KeeperException e) {
                logger.info(e.getMessage());
                throw new IllegalStateException(e);
            }
            // Only the exists case supplies a fallback name. TypeException and
            // IllegalNameException are only logged.
            try {
                namespace = typeManager.createNameSpace("Test");
            } catch (NameSpaceExistsException e) {
                logger.warn(e.getMessage());
                namespace="Test";
            } catch (TypeException e) {
                logger.warn(e.getMessage());
            } catch (IllegalNameException e) {
                logger.warn(e.getMessage());
            }

            ValueType valueType=null;
                try {
                    // A plain String value type: not multivalue, not hierarchical. If it is not
                    // found, valueType stays null and newFeatureType receives null.
                    valueType = typeManager.getValueType("String",false,false);
                } catch (PrimitiveValueTypeNotFoundException e) {
                    e.printStackTrace();
                }

            try {
                // Failures are only printed, which can leave featureType null for the steps below.
                featureType = typeManager.newFeatureType(new QName(namespace,"StringTest"),valueType);

            } catch (IllegalNameException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            try {
                typeManager.createFeatureType(featureType);
            } catch (NameSpaceNotFoundException e) {
                e.printStackTrace();
            } catch (FeatureTypeExistsException e) {
                e.printStackTrace();
                // When StringTest is already stored, the stored copy is fetched, so the CTS and
                // tests use the persisted version.
                featureType = typeManager.getFeatureTypeByName(new QName(namespace,"StringTest"));
            } catch (CTSNotFoundException e) {
                e.printStackTrace();
            } catch (TypeException e) {
                e.printStackTrace();
            }
            try {
                // LINKTest holds StringTest under the feature name "test". Creation errors,
                // including an already existing CTS, are only printed.
                cts = typeManager.newCTS(new QName(namespace,"LINKTest"));
                cts.addFeature("test",featureType);
                typeManager.createCTS(cts);
            } catch (IllegalNameException e) {
                e.printStackTrace();
            } catch (FeatureNameExistsException e) {
                e.printStackTrace();
            } catch (CTSExistsException e) {
                e.printStackTrace();
            } catch (TypeException e) {
                e.printStackTrace();
            }

        }
        //char *
    @Test
    public void testCreateFeatureType() throws PrimitiveValueTypeNotFoundException, IllegalNameException, IllegalArgumentException, NameSpaceNotFoundException, FeatureTypeExistsException, CTSNotFoundException, TypeException, FeatureTypeNotFoundException {

        // Each kind gets four variants by suffix: 1 = (multivalue false, hierarchical false), 2 =
        // (false, true), 3 = (true, false), 4 = (true, true). That gives 11 kinds times 4, or 44
        // feature types, all deleted again in clean.
        createFeatureType("String1",false,false);
        createFeatureType("String2",false,true);
        createFeatureType("String3",true,false);
        createFeatureType("String4",true,true);
        //integer
        createFeatureType("Integer1",false,false);
        createFeatureType("Integer2",false,true);
        createFeatureType("Integer3",true,false);
        createFeatureType("Integer4",true,true);
        //double
        createFeatureType("Double1",false,false);
        createFeatureType("Double2",false,true);
        createFeatureType("Double3",true,false);
        createFeatureType("Double4",true,true);
        //blob
        createFeatureType("Blob1",false,false);
        createFeatureType("Blob2",false,true);
        createFeatureType("Blob3",true,false);
        createFeatureType("Blob4",true,true);
        //uri
        createFeatureType("Uri1",false,false);
        createFeatureType("Uri2",false,true);
        createFeatureType("Uri3",true,false);
        createFeatureType("Uri4",true,true);
        //dateTime
        createFeatureType("DateTime1",false,false);
        createFeatureType("DateTime2",false,true);
        createFeatureType("DateTime3",true,false);
        createFeatureType("DateTime4",true,true);
        //boolean
        createFeatureType("Boolean1",false,false);
        createFeatureType("Boolean2",false,true);
        createFeatureType("Boolean3",true,false);
        createFeatureType("Boolean4",true,true);
        //decimal
        createFeatureType("Decimal1",false,false);
        createFeatureType("Decimal2",false,true);
        createFeatureType("Decimal3",true,false);
        createFeatureType("Decimal4",true,true);
        //Date
        createFeatureType("Date1",false,false);
        createFeatureType("Date2",false,true);
        createFeatureType("Date3",true,false);
        createFeatureType("Date4",true,true);
        //vector
        createFeatureType("Vector1",false,false);
        createFeatureType("Vector2",false,true);
        createFeatureType("Vector3",true,false);
        createFeatureType("Vector4",true,true);
        //link
        createFeatureType("Link1",false,false);
        createFeatureType("Link2",false,true);
        createFeatureType("Link3",true,false);
        createFeatureType("Link4",true,true);
    }
    private void createFeatureType(String primitiveValueType,boolean multivalue, boolean hierarchical) throws PrimitiveValueTypeNotFoundException, IllegalNameException, IllegalArgumentException, NameSpaceNotFoundException, FeatureTypeExistsException, CTSNotFoundException, TypeException, FeatureTypeNotFoundException {
        // Drops exactly one trailing character to get the primitive type name. For example,
        // "DateTime3" becomes "DateTime" with multivalue true and hierarchical false, so every
        // name passed in must end in a single digit.
        ValueType valueType=typeManager.getValueType(primitiveValueType.substring(0,primitiveValueType.length()-1), multivalue,  hierarchical);
        // Link value types must name the CTS they point at. Here that is LINKTest, which is
        // created in setup.
        if (valueType.isLink()) {
            valueType.setCTSName(new QName(namespace,"LINKTest"));
        }
        FeatureType featureType = null;
        featureType = typeManager.newFeatureType(new QName(namespace,primitiveValueType),valueType);
        // The value returned by createFeatureType replaces the local, so the assertion compares
        // what the store handed back with a fresh lookup by name.
        featureType = typeManager.createFeatureType(featureType);
        FeatureType featureTypeCopy = typeManager.getFeatureTypeByName(new QName(namespace,primitiveValueType));
        Assert.assertEquals(featureType,featureTypeCopy);
    }

    @Test
    public void testValueType() throws PrimitiveValueTypeNotFoundException, IllegalNameException {


        // The shared featureType is given a Vector value type. A new, unstored feature type with
        // the same name and that value type must then compare equal to it.
        ValueType valueType = typeManager.getValueType("Vector", false, false);
        featureType.setValueType(valueType);
        FeatureType featureTypeExcep = typeManager.newFeatureType(new QName(namespace, "StringTest"), valueType);
        Assert.assertEquals(featureTypeExcep, featureType);
        // A second Vector lookup with the same flags must equal what the feature type's getter now
        // returns.
        valueType = typeManager.getValueType("Vector", false, false);
        ValueType vt = featureType.getValueType();
        Assert.assertEquals(valueType, vt);
    }
    @Test
    public void testClone() {
        // Runs first by name order, so it clones featureType while it still has the value type set
        // in setup.
        FeatureType featureTypeClone = featureType.clone();
        Assert.assertEquals(featureType, featureTypeClone);
    }

    @Test
    public void testFeatureTypeFromXML() throws FileNotFoundException, NameSpaceNotFoundException, FeatureTypeExistsException, CTSNotFoundException, TypeException, PrimitiveValueTypeNotFoundException, CTSExistsException, IllegalNameException, FeatureTypeNotFoundException, FeatureNameExistsException, DocumentException, CTSRelianceException {
        // The stream is closed in the finally block whatever the assertions do. A failure to close
        // is only logged.
        InputStream is = new FileInputStream("./test/udms/core/repository/FeatureType.xml");
        try {
            // Expects the file's first entry to equal the stored String1 and its second to equal
            // Link1. Both are created by testCreateFeatureType, which runs earlier.
            List<FeatureType> ftList = FeatureTypeImpl.getFeatureTypeFromXML(typeManager,is);
            Assert.assertEquals(ftList.get(0),typeManager.getFeatureTypeByName(new QName(namespace,"String1")));
            Assert.assertEquals(ftList.get(1),typeManager.getFeatureTypeByName(new QName(namespace,"Link1")));
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                logger.warn(e.getMessage());
            }
        }
    }

    @Test
    public void testXMLfromFeatureType() throws NameSpaceNotFoundException, FeatureTypeNotFoundException {
        List<FeatureType> ftList = new ArrayList<FeatureType>();
        ftList.add(typeManager.getFeatureTypeByName(new QName(namespace,"String1")));
        ftList.add(typeManager.getFeatureTypeByName(new QName(namespace,"Link1")));
        // Writes String1 and Link1 to FeatureTypeCopy.xml. There is no assertion, so the test
        // passes unless an exception is thrown.
        FeatureTypeImpl.getXMLFromFeatureType(ftList, "./test/udms/core/repository/FeatureTypeCopy.xml");
    }
    /**
     * Deletes the 44 feature types, then LINKTest, then StringTest, then the namespace. The first
     * exception stops every deletion after it.
     */
    @AfterClass
        public static void clean() throws NameSpaceNotFoundException, FeatureTypeNotFoundException, FeatureTypeRelianceException, TypeException, CTSNotFoundException, CTSRelianceException, NameSpaceRelianceException {

        typeManager.deleteFeatureTypeByName(new QName(namespace,"String1"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"String2"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"String3"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"String4"));
        //integer
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Integer1"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Integer2"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Integer3"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Integer4"));
        //double
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Double1"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Double2"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Double3"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Double4"));
        //Date
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Date1"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Date2"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Date3"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Date4"));
        //DateTime
        typeManager.deleteFeatureTypeByName(new QName(namespace,"DateTime1"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"DateTime2"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"DateTime3"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"DateTime4"));
        //Boolean
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Boolean1"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Boolean2"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Boolean3"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Boolean4"));
        //blob
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Blob1"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Blob2"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Blob3"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Blob4"));
        //uri
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Uri1"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Uri2"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Uri3"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Uri4"));
        //Vector
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Vector1"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Vector2"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Vector3"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Vector4"));
        //Decimal
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Decimal1"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Decimal2"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Decimal3"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Decimal4"));
        //Link
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Link1"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Link2"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Link3"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"Link4"));
        // LINKTest is removed after Link1 to Link4, which point at it, and before StringTest,
        // which it holds. The namespace is deleted only once it is empty.
        typeManager.deleteCTSByName(new QName(namespace,"LINKTest"));
        typeManager.deleteFeatureTypeByName(new QName(namespace,"StringTest"));
        typeManager.deleteNamaSpace(namespace);
    }



    }
