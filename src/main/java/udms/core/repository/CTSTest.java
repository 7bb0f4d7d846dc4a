/*
 * Exercises the CTS operations of a BaseTypeManager against running ZooKeeper and HBase services.
 * One-time setup builds the manager, makes sure a namespace exists and runs FeatureTypeTest to put
 * feature types in place; teardown deletes the three CTSs the tests create and then calls
 * FeatureTypeTest.clean. The tests share static state (the manager, the namespace string and the
 * cts field), and most of them read or change a stored CTS named TestCTS. They therefore pass only
 * when testCreateCTS and the mixin tests have run before the lookups, updates and deletions that
 * expect their results.
 */
package udms.core.repository;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.dom4j.DocumentException;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.meta.MetaManager;
import udms.core.meta.MetaManagerImpl;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSException;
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
import udms.core.repository.exception.NameSpaceExistsException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.CTSImpl;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class CTSTest 
{
    /**
     * Built once in initialization and used by every test and by clean; it is the only route to
     * stored namespaces, feature types and CTSs here.
     */
    private static TypeManager typeManager;
    private static ZooKeeperItf zooKeeper;
    static Logger logger = Logger.getLogger(CTSTest.class);
    /**
     * Either the value returned by createNameSpace or the literal "Test" when that namespace
     * already exists. Every QName in the tests is built from it.
     */
    private static String namespace;
    /**
     * Shared between tests: most of them reload it from the type manager, but
     * testAddExistFeatureName and testGetFeatureType use whatever an earlier test left here.
     */
    private static CTS cts;
    /**
     * Held so setup can call the instance method testCreateFeatureType after FeatureTypeTest's own
     * static setup has run.
     */
    private static FeatureTypeTest featureTypeTest;
    /**
     * Runs once before any test. It connects to ZooKeeper and HBase, wires the meta manager, task
     * model and type manager together, creates or reuses the namespace, and then runs
     * FeatureTypeTest's creation step so the feature types used by testCreateCTS can be looked up.
     */
    @BeforeClass
    public static void initialization() throws NameSpaceNotFoundException, FeatureTypeNotFoundException, CTSNotFoundException, CTSRelianceException, TypeException, FeatureTypeRelianceException, NameSpaceRelianceException, CDSException, IllegalFeatureValueException, CDSLockedException, DefinitionNotFoundException, DefinitionDeleteFailException, CDSNotFoundException, FeatureTypeExistsException
    {
        try 
        {
            // A failed connection is fatal: without ZooKeeper none of the managers below can be
            // built, so the IOException is logged and rethrown unchecked, which aborts the whole
            // class.
            zooKeeper = new ZooKeeperImpl("172.20.1.1:2181", 60000);
        } 
        catch (IOException e) 
        {
            logger.info(e.getMessage());
            throw new RuntimeException(e);
        }
        
        
        try 
        {
            // Set to null first so the variable is definitely assigned for the inner try; both
            // failure cases rethrow, so it is never used while still null.
            HBaseTableFactory tableFactory = null;
			try {
				// Each HBase connection failure is wrapped in a RuntimeException, like the
				// ZooKeeper failure above, so setup stops at the first missing service.
				tableFactory = new HBaseTableFactory("172.20.1.1","2181");
			} catch (MasterNotRunningException e) {
				logger.warn(e.getMessage());
				throw new RuntimeException(e);
			} catch (ZooKeeperConnectionException e) {
				logger.warn(e.getMessage());
				throw new RuntimeException(e);
			}
			// One MetaManager instance is handed to both the task model and the type manager, and
			// both also receive the same ZooKeeper connection.
			MetaManager metaManager = new MetaManagerImpl(tableFactory);
			BaseTaskModel baseTaskModel = new BaseTaskModel(zooKeeper, metaManager);
			typeManager = new BaseTypeManager(zooKeeper, metaManager, baseTaskModel);
        } 
        catch (InterruptedException e) 
        {
            logger.info(e.getMessage());
        } 
        catch (KeeperException e) 
        {
            logger.info(e.getMessage());
        }
        // Creating the namespace is made repeatable: if it is already stored, for example after an
        // earlier run whose teardown did not finish, the exception is logged and the known name
        // "Test" is used instead.
        try
        {
            namespace = typeManager.createNameSpace("Test");
        }
        catch (NameSpaceExistsException e)
        {
        	logger.warn(e.getMessage());
            namespace = "Test";
        }
		catch (TypeException e) 
		{
			logger.warn(e.getMessage());
			// A general TypeException is logged and rethrown, which fails setup, unlike the
			// name-exists case that is recovered from above.
			throw e;
		}
		catch (IllegalNameException e) 
        {
        	logger.warn(e.getMessage());
		}
        
        // The static initialization of FeatureTypeTest is called directly because JUnit only runs
        // it for that class's own test run, not when another class uses it.
        featureTypeTest = new FeatureTypeTest();
        
        FeatureTypeTest.initialization();
        // Creating the feature types may report that they already exist or that a name or value
        // type is bad. Each case is only logged, so setup goes on, and testCreateCTS finds out
        // whether the types it needs are really present.
        try
        {
            featureTypeTest.testCreateFeatureType();
        } 
        catch (PrimitiveValueTypeNotFoundException e) 
        {
        	logger.warn(e.getMessage());
		}
        catch (IllegalNameException e) 
        {
        	logger.warn(e.getMessage());
		}
        catch (IllegalArgumentException e) 
        {
        	logger.warn(e.getMessage());
		} 
        catch (FeatureTypeExistsException e) 
        {
        	logger.warn(e.getMessage());
		} 
        catch (TypeException e) 
        {
        	logger.warn(e.getMessage());
		}
        
    }
    
    /**
     * create CTS with wrong name
     */
    @Test
    public void testCreateCTSWithWrongName()
    {
        
        // A 30-character local name; the check on the message expects the form "Name <name> is
        // illegal", with the rejected name between angle brackets.
        try 
        {
        	cts = typeManager.newCTS(new QName(namespace, "T12345678912345678900123456789"));
        }
        catch (IllegalNameException e) 
        {
        	logger.warn(e.getMessage());
        	Assert.assertEquals(e.getMessage(), "Name <T12345678912345678900123456789> is illegal");
		}
        try 
        {
        	// A name made only of digits must be rejected. Assert.fail is reached only if newCTS
        	// returns normally, and the catch checks the message follows the same pattern as
        	// above.
        	cts = typeManager.newCTS(new QName(namespace, "123456"));
        	Assert.fail("Illegal CTS name was accepted");
        }
        catch (IllegalNameException e) 
        {
        	logger.warn(e.getMessage());
        	Assert.assertEquals(e.getMessage(), "Name <123456> is illegal");
		}
    }
    
    
    /**
     * create CTS
     * @throws FeatureTypeNotFoundException 
     * @throws NameSpaceNotFoundException 
     * @throws CTSNotFoundException 
     * @throws CTSExistsException 
     * @throws FeatureNameExistsException 
     * @throws IllegalNameException 
     * @throws FeatureTypeExistsException 
     * @throws TypeException 
     */
    @Test
    public void testCreateCTS() throws IllegalNameException, NameSpaceNotFoundException, FeatureTypeNotFoundException, FeatureNameExistsException, CTSExistsException, CTSNotFoundException, TypeException, FeatureTypeExistsException
    {
        // newCTS only builds the CTS in memory; nothing is stored until createCTS further down.
        cts = typeManager.newCTS(new QName(namespace, "TestCTS"));
        
        // These 44 lookups cover eleven value kinds with four feature types each, all in the test
        // namespace. A type that is not stored raises FeatureTypeNotFoundException and fails the
        // test before anything is added.
        FeatureType ft1 = typeManager.getFeatureTypeByName(new QName(namespace, "String1"));
        FeatureType ft2 = typeManager.getFeatureTypeByName(new QName(namespace, "String2"));
        FeatureType ft3 = typeManager.getFeatureTypeByName(new QName(namespace, "String3"));
        FeatureType ft4 = typeManager.getFeatureTypeByName(new QName(namespace, "String4"));
        FeatureType ft5 = typeManager.getFeatureTypeByName(new QName(namespace, "Integer1"));
        FeatureType ft6 = typeManager.getFeatureTypeByName(new QName(namespace, "Integer2"));
        FeatureType ft7 = typeManager.getFeatureTypeByName(new QName(namespace, "Integer3"));
        FeatureType ft8 = typeManager.getFeatureTypeByName(new QName(namespace, "Integer4"));
        FeatureType ft9 = typeManager.getFeatureTypeByName(new QName(namespace, "Double1"));
        FeatureType ft10 = typeManager.getFeatureTypeByName(new QName(namespace, "Double2"));
        FeatureType ft11 = typeManager.getFeatureTypeByName(new QName(namespace, "Double3"));
        FeatureType ft12 = typeManager.getFeatureTypeByName(new QName(namespace, "Double4"));
        FeatureType ft13 = typeManager.getFeatureTypeByName(new QName(namespace, "Blob1"));
        FeatureType ft14 = typeManager.getFeatureTypeByName(new QName(namespace, "Blob2"));
        FeatureType ft15 = typeManager.getFeatureTypeByName(new QName(namespace, "Blob3"));
        FeatureType ft16 = typeManager.getFeatureTypeByName(new QName(namespace, "Blob4"));
        FeatureType ft17 = typeManager.getFeatureTypeByName(new QName(namespace, "Uri1"));
        FeatureType ft18 = typeManager.getFeatureTypeByName(new QName(namespace, "Uri2"));
        FeatureType ft19 = typeManager.getFeatureTypeByName(new QName(namespace, "Uri3"));
        FeatureType ft20 = typeManager.getFeatureTypeByName(new QName(namespace, "Uri4"));
        FeatureType ft21 = typeManager.getFeatureTypeByName(new QName(namespace, "DateTime1"));
        FeatureType ft22 = typeManager.getFeatureTypeByName(new QName(namespace, "DateTime2"));
        FeatureType ft23 = typeManager.getFeatureTypeByName(new QName(namespace, "DateTime3"));
        FeatureType ft24 = typeManager.getFeatureTypeByName(new QName(namespace, "DateTime4"));
        FeatureType ft25 = typeManager.getFeatureTypeByName(new QName(namespace, "Boolean1"));
        FeatureType ft26 = typeManager.getFeatureTypeByName(new QName(namespace, "Boolean2"));
        FeatureType ft27 = typeManager.getFeatureTypeByName(new QName(namespace, "Boolean3"));
        FeatureType ft28 = typeManager.getFeatureTypeByName(new QName(namespace, "Boolean4"));
        FeatureType ft29 = typeManager.getFeatureTypeByName(new QName(namespace, "Decimal1"));
        FeatureType ft30 = typeManager.getFeatureTypeByName(new QName(namespace, "Decimal2"));
        FeatureType ft31 = typeManager.getFeatureTypeByName(new QName(namespace, "Decimal3"));
        FeatureType ft32 = typeManager.getFeatureTypeByName(new QName(namespace, "Decimal4"));
        FeatureType ft33 = typeManager.getFeatureTypeByName(new QName(namespace, "Date1"));
        FeatureType ft34 = typeManager.getFeatureTypeByName(new QName(namespace, "Date2"));
        FeatureType ft35 = typeManager.getFeatureTypeByName(new QName(namespace, "Date3"));
        FeatureType ft36 = typeManager.getFeatureTypeByName(new QName(namespace, "Date4"));
        FeatureType ft37 = typeManager.getFeatureTypeByName(new QName(namespace, "Vector1"));
        FeatureType ft38 = typeManager.getFeatureTypeByName(new QName(namespace, "Vector2"));
        FeatureType ft39 = typeManager.getFeatureTypeByName(new QName(namespace, "Vector3"));
        FeatureType ft40 = typeManager.getFeatureTypeByName(new QName(namespace, "Vector4"));
        FeatureType ft41 = typeManager.getFeatureTypeByName(new QName(namespace, "Link1"));
        FeatureType ft42 = typeManager.getFeatureTypeByName(new QName(namespace, "Link2"));
        FeatureType ft43 = typeManager.getFeatureTypeByName(new QName(namespace, "Link3"));
        FeatureType ft44 = typeManager.getFeatureTypeByName(new QName(namespace, "Link4"));
        
        // Each feature is added under the local part of its feature type's QName, so the CTS ends
        // up with feature names String1 through Link4, matching the type names. The plain names
        // are what later tests rely on, for example "String1" in testAddExistFeatureName and
        // testMixin2.
        cts.addFeature(ft1.getFeatureTypeName().getName(), ft1);
        cts.addFeature(ft2.getFeatureTypeName().getName(), ft2);
        cts.addFeature(ft3.getFeatureTypeName().getName(), ft3);
        cts.addFeature(ft4.getFeatureTypeName().getName(), ft4);
        cts.addFeature(ft5.getFeatureTypeName().getName(), ft5);
        cts.addFeature(ft6.getFeatureTypeName().getName(), ft6);
        cts.addFeature(ft7.getFeatureTypeName().getName(), ft7);
        cts.addFeature(ft8.getFeatureTypeName().getName(), ft8);
        cts.addFeature(ft9.getFeatureTypeName().getName(), ft9);
        cts.addFeature(ft10.getFeatureTypeName().getName(), ft10);
        cts.addFeature(ft11.getFeatureTypeName().getName(), ft11);
        cts.addFeature(ft12.getFeatureTypeName().getName(), ft12);
        cts.addFeature(ft13.getFeatureTypeName().getName(), ft13);
        cts.addFeature(ft14.getFeatureTypeName().getName(), ft14);
        cts.addFeature(ft15.getFeatureTypeName().getName(), ft15);
        cts.addFeature(ft16.getFeatureTypeName().getName(), ft16);
        cts.addFeature(ft17.getFeatureTypeName().getName(), ft17);
        cts.addFeature(ft18.getFeatureTypeName().getName(), ft18);
        cts.addFeature(ft19.getFeatureTypeName().getName(), ft19);
        cts.addFeature(ft20.getFeatureTypeName().getName(), ft20);
        cts.addFeature(ft21.getFeatureTypeName().getName(), ft21);
        cts.addFeature(ft22.getFeatureTypeName().getName(), ft22);
        cts.addFeature(ft23.getFeatureTypeName().getName(), ft23);
        cts.addFeature(ft24.getFeatureTypeName().getName(), ft24);
        cts.addFeature(ft25.getFeatureTypeName().getName(), ft25);
        cts.addFeature(ft26.getFeatureTypeName().getName(), ft26);
        cts.addFeature(ft27.getFeatureTypeName().getName(), ft27);
        cts.addFeature(ft28.getFeatureTypeName().getName(), ft28);
        cts.addFeature(ft29.getFeatureTypeName().getName(), ft29);
        cts.addFeature(ft30.getFeatureTypeName().getName(), ft30);
        cts.addFeature(ft31.getFeatureTypeName().getName(), ft31);
        cts.addFeature(ft32.getFeatureTypeName().getName(), ft32);
        cts.addFeature(ft33.getFeatureTypeName().getName(), ft33);
        cts.addFeature(ft34.getFeatureTypeName().getName(), ft34);
        cts.addFeature(ft35.getFeatureTypeName().getName(), ft35);
        cts.addFeature(ft36.getFeatureTypeName().getName(), ft36);
        cts.addFeature(ft37.getFeatureTypeName().getName(), ft37);
        cts.addFeature(ft38.getFeatureTypeName().getName(), ft38);
        cts.addFeature(ft39.getFeatureTypeName().getName(), ft39);
        cts.addFeature(ft40.getFeatureTypeName().getName(), ft40);
        cts.addFeature(ft41.getFeatureTypeName().getName(), ft41);
        cts.addFeature(ft42.getFeatureTypeName().getName(), ft42);
        cts.addFeature(ft43.getFeatureTypeName().getName(), ft43);
        cts.addFeature(ft44.getFeatureTypeName().getName(), ft44);
        
        // The CTS is stored and then read back by name. The equality check holds only if
        // CTS.equals compares the read-back copy with the in-memory one by content, because they
        // are different objects.
        typeManager.createCTS(cts);
        CTS ctsCopy = typeManager.getCTSByName(new QName(namespace, "TestCTS"));
        Assert.assertEquals(cts, ctsCopy);
    }
    
    /**
     * In one CTS, the name of feature added must not already exist in the CTS
     * @throws FeatureTypeNotFoundException 
     * @throws NameSpaceNotFoundException 
     */
    @Test
    public void testAddExistFeatureName() throws NameSpaceNotFoundException, FeatureTypeNotFoundException
    {
        // Relies on the static cts already holding a feature named String1, as testCreateCTS
        // leaves it. The duplicate check is on the feature name, whatever type is passed.
        FeatureType ft = typeManager.getFeatureTypeByName(new QName(namespace, "String1"));
        try 
        {
        	// Assert.fail sits inside the try but throws AssertionError, which the two catch
        	// clauses do not catch, so an accepted duplicate still fails the test.
        	cts.addFeature("String1", ft);
        	Assert.fail("Existing feature name was accepted");
        } 
        catch (FeatureNameExistsException e) 
        {
        	logger.warn(e.getMessage());
        	// The expected message format is "FeatureName <name> already exists".
        	Assert.assertEquals("FeatureName <String1> already exists", e.getMessage());
        } 
        catch (IllegalNameException e) 
        {
        	logger.warn(e.getMessage());
        	Assert.fail(e.getMessage());
		}
    }
    
    /**
     * a feature of a mixin CTS whose name does not conflict appears under its plain feature name
     * @throws FeatureTypeNotFoundException 
     * @throws CTSNotFoundException 
     * @throws NameSpaceNotFoundException 
     * @throws CTSExistsException 
     * @throws FeatureNameExistsException 
     * @throws IllegalNameException 
     * @throws FeatureTypeExistsException 
     * @throws TypeException 
     */
    @Test
    public void testMixin1() throws NameSpaceNotFoundException, CTSNotFoundException, IllegalNameException, FeatureNameExistsException, FeatureTypeNotFoundException, CTSExistsException, TypeException, FeatureTypeExistsException
    {
        // TestCTS is reloaded from storage, so this test depends on testCreateCTS having stored
        // it.
        cts = typeManager.getCTSByName(new QName(namespace, "TestCTS"));
        CTS mixin1 = typeManager.newCTS(new QName(namespace, "TestMixin1"));
        
        // The mixin reuses the String1 feature type under a name, StringMixin, that TestCTS does
        // not use, so no name conflict arises.
        mixin1.addFeature("StringMixin", typeManager.getFeatureTypeByName(new QName(namespace, "String1")));
        // The mixin CTS must be stored before addMixin, which refers to it only by QName.
        mixin1 = typeManager.createCTS(mixin1);
        
        // After addMixin, getFeatures on the owning CTS reports the mixin's non-conflicting
        // feature under its plain name, StringMixin.
        cts.addMixin(new QName(namespace, "TestMixin1"), false);
        Map<String, FeatureType> features = cts.getFeatures();
        Assert.assertTrue(features.containsKey("StringMixin"));
    }
    
    /**
     * when conflict of feature names occurs, the mixin feature is prefixed with the mixin CTS name
     * @throws FeatureTypeNotFoundException 
     * @throws CTSNotFoundException 
     * @throws NameSpaceNotFoundException 
     * @throws CTSExistsException 
     * @throws FeatureNameExistsException 
     * @throws IllegalNameException 
     * @throws FeatureTypeExistsException 
     * @throws TypeException 
     */
    @Test
    public void testMixin2() throws NameSpaceNotFoundException, CTSNotFoundException, IllegalNameException, FeatureNameExistsException, FeatureTypeNotFoundException, CTSExistsException, TypeException, FeatureTypeExistsException
    {
        cts = typeManager.getCTSByName(new QName(namespace, "TestCTS"));
        // This mixin's single feature is named String1, the same as a feature already in TestCTS,
        // to force the conflict case.
        CTS mixin2 = typeManager.newCTS(new QName(namespace, "TestMixin2"));
        
        mixin2.addFeature("String1", typeManager.getFeatureTypeByName(new QName(namespace, "String1")));
        mixin2 = typeManager.createCTS(mixin2);
        
        cts.addMixin(new QName(namespace, "TestMixin2"), false);
        Map<String, FeatureType> features = cts.getFeatures();
        // The conflicting feature is keyed as namespace, colon, mixin CTS name, dot, feature name.
        // With namespace "Test", mixin "TestMixin2" and feature "String1" that gives
        // "Test:TestMixin2.String1". The key is written out literally, so it matches only while
        // the namespace is "Test", which both setup branches produce.
        Assert.assertTrue(features.containsKey("Test:TestMixin2.String1"));
        
    }
    
    /**
     * list the mixins of the current CTS
     * @throws CTSNotFoundException 
     * @throws NameSpaceNotFoundException 
     */
    @Test
    public void testMixin3() throws NameSpaceNotFoundException, CTSNotFoundException
    {
        // Reads TestCTS from storage and expects exactly TestMixin1 then TestMixin2, so it relies
        // on both addMixin calls above being reflected in the stored CTS, in that order.
        cts = typeManager.getCTSByName(new QName(namespace, "TestCTS"));
        List<QName> mixins = cts.listMixins();
        List<QName> mixinCopy = new ArrayList<QName>();
        mixinCopy.add(new QName(namespace, "TestMixin1"));
        mixinCopy.add(new QName(namespace, "TestMixin2"));
        // List equality compares element by element in order, using QName.equals, so the same
        // mixins listed in a different order would fail.
        Assert.assertEquals(mixins, mixinCopy);
        
    }
    
    /**
     * clone an existing CTS
     * @throws CTSNotFoundException 
     * @throws NameSpaceNotFoundException 
     */
    @Test
    public void testClone() throws NameSpaceNotFoundException, CTSNotFoundException
    {
        // The clone is compared by equals against the CTS it was made from, so the check depends
        // on CTS.equals covering the copied content.
        cts = typeManager.getCTSByName(new QName(namespace, "TestCTS"));
        CTS ctsCopy = cts.clone();
        Assert.assertEquals(ctsCopy, cts);
    }
    
    /**
     * create a CTS from an XML input stream; it should match the one stored by the type manager
     * @throws CTSNotFoundException 
     * @throws NameSpaceNotFoundException 
     * @throws TypeException 
     * @throws CTSExistsException 
     * @throws IllegalNameException 
     * @throws FeatureNameExistsException 
     * @throws FeatureTypeNotFoundException 
     * @throws DocumentException 
     * @throws CTSRelianceException 
     * @throws FileNotFoundException 
     * @throws FeatureNameNotFoundException 
     */
    @Test
    public void testCTSFromXML() throws FileNotFoundException, NameSpaceNotFoundException, FeatureTypeExistsException, CTSNotFoundException, TypeException, PrimitiveValueTypeNotFoundException, CTSExistsException, IllegalNameException, FeatureTypeNotFoundException, FeatureNameExistsException, DocumentException, CTSRelianceException, CTSException, FeatureNameNotFoundException
    {
        // The stored TestCTS is deleted first, so that storing the CTS read from XML under the
        // same name does not clash with it.
        typeManager.deleteCTSByName(new QName(namespace, "TestCTS"));
        
        // The path is relative and resolves against the working directory of the test run.
        InputStream is = new FileInputStream("./test/udms/core/repository/CTS.xml");  
        List<CTS> ctsList;
        try
        {
            // Parsing resolves feature types through typeManager, so the types named in the XML
            // must already be stored. The stream is closed in the finally block whether or not
            // parsing throws, and a failure while closing is only logged.
            ctsList = CTSImpl.getCTSFromXML(typeManager, is);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                logger.warn(e.getMessage());
            }
        }
        // Only the first parsed CTS is stored. The lookup below by the name TestCTS expects that
        // first entry to carry that name.
        CTS ctsCopy = typeManager.createCTS(ctsList.get(0));
        
        cts = typeManager.getCTSByName(new QName(namespace, "TestCTS"));
        // Compares the CTS returned by createCTS with a fresh read from storage.
        Assert.assertEquals(ctsCopy, cts);
    }
    
    /**
     * create xml from cts
     * @throws CTSNotFoundException 
     * @throws NameSpaceNotFoundException 
     */
    @Test
    public void testXMLFromCTS() throws NameSpaceNotFoundException, CTSNotFoundException
    {
        // Writes the stored TestCTS out to a file at a relative path, in a list because
        // getXMLFromCTS takes several CTSs. The test asserts nothing, so it fails only if an
        // exception is thrown.
        CTS cts1 = typeManager.getCTSByName(new QName(namespace, "TestCTS"));
        List<CTS> ctsList = new ArrayList<CTS>();
        ctsList.add(cts1);
        CTSImpl.getXMLFromCTS(ctsList, "./test/udms/core/repository/CTSCopy.xml");
    }
    
    /**
     * get feature type by feature name, from the current CTS and from a mixin CTS; an unknown name fails
     * @throws CTSNotFoundException 
     * @throws FeatureTypeNotFoundException 
     * @throws NameSpaceNotFoundException 
     * @throws FeatureNameNotFoundException 
     */
    @Test
    public void testGetFeatureType() throws FeatureNameNotFoundException, NameSpaceNotFoundException, FeatureTypeNotFoundException, CTSNotFoundException
    {
        // Uses the static cts as left by an earlier test rather than reloading it. It must hold
        // String1 with its original type and have TestMixin1 attached, which is true after
        // testMixin1 and before testUpdateFeature or testDeleteMixin change it.
        FeatureType ftGet = cts.getFeatureTypeByName("String1");
        FeatureType ftOrig = typeManager.getFeatureTypeByName(new QName(namespace, "String1"));
        Assert.assertEquals(ftGet, ftOrig);
        
        // The two-argument lookup names the mixin CTS and the feature name used inside that mixin,
        // StringMixin. It returns the same type as String1 because testMixin1 built the mixin from
        // the String1 feature type.
        ftGet = cts.getFeatureTypeByName(new QName(namespace, "TestMixin1"), "StringMixin");
        Assert.assertEquals(ftGet, ftOrig);
        
        // A name that is a prefix of existing names ("String") must still be unknown, so lookup is
        // by exact name. Catching Exception does not swallow the AssertionError from Assert.fail,
        // so an unexpected success still fails the test.
        try
        {
            cts.getFeatureTypeByName("String");
            Assert.fail("Lookup of a nonexistent feature name succeeded");
        }
        catch (Exception e)
        {
            logger.warn(e.getMessage());
            Assert.assertEquals(e.getMessage(), "FeatureName <String> does not exist");
        }
    }
    
    /**
     * update features contained in current CTS
     * @throws FeatureTypeNotFoundException 
     * @throws CTSNotFoundException 
     * @throws NameSpaceNotFoundException 
     * @throws FeatureNameNotFoundException 
     */
    @Test
    public void testUpdateFeature() throws NameSpaceNotFoundException, CTSNotFoundException, FeatureNameNotFoundException, FeatureTypeNotFoundException
    {
        // The feature keeps its name, String1, but is pointed at the String2 feature type, and the
        // lookup by the same name then returns String2's type. Only the in-memory CTS is changed
        // here; nothing is stored.
        cts = typeManager.getCTSByName(new QName(namespace, "TestCTS"));
        cts.updateFeature("String1", typeManager.getFeatureTypeByName(new QName(namespace, "String2")));
        
        FeatureType ft = cts.getFeatureTypeByName("String1");
        Assert.assertEquals(ft, typeManager.getFeatureTypeByName(new QName(namespace, "String2")));
    }
    
    /**
     * delete a feature in the current CTS
     * @throws CTSNotFoundException 
     * @throws NameSpaceNotFoundException 
     * @throws FeatureNameNotFoundException 
     */
    @Test
    public void testDeleteFeature() throws NameSpaceNotFoundException, CTSNotFoundException, FeatureNameNotFoundException
    {
        // getFeaturesMap is keyed by CTS QName. The entry for the CTS's own name holds its own
        // features, keyed by feature name, so after the delete String1 must be missing from that
        // inner map. The map is cast to the raw Map type to reach it.
        cts = typeManager.getCTSByName(new QName(namespace, "TestCTS"));
        cts.deleteFeature("String1");
        Assert.assertTrue(!((Map) cts.getFeaturesMap().get(cts.getCTSName())).containsKey("String1"));
    }
    
    /**
     * delete a mixin from the current CTS
     * @throws CTSNotFoundException 
     * @throws NameSpaceNotFoundException 
     */
    @Test
    public void testDeleteMixin() throws NameSpaceNotFoundException, CTSNotFoundException
    {
        // After the mixin is removed, the features map must no longer hold an entry keyed by that
        // mixin's QName. Only the in-memory copy is checked.
        cts = typeManager.getCTSByName(new QName(namespace, "TestCTS"));
        cts.deleteMixin(new QName(namespace, "TestMixin1"));
        Assert.assertTrue(!cts.getFeaturesMap().containsKey(new QName(namespace, "TestMixin1")));
    }
    
    /**
     * Runs once after all tests. TestCTS is deleted before the two mixin CTSs that testMixin1 and
     * testMixin2 attached to it, and then FeatureTypeTest removes what its setup created.
     */
    @AfterClass
    public static void clean() throws NameSpaceNotFoundException, CTSNotFoundException, CTSRelianceException, TypeException, NameSpaceRelianceException
    {
        typeManager.deleteCTSByName(new QName(namespace, "TestCTS"));
        typeManager.deleteCTSByName(new QName(namespace, "TestMixin1"));
        typeManager.deleteCTSByName(new QName(namespace, "TestMixin2"));
        
        // Every failure reported by FeatureTypeTest.clean is only logged, so a missing namespace
        // or feature type, or one still in use, does not fail the teardown.
        try 
        {
            FeatureTypeTest.clean();
        } 
        catch (NameSpaceNotFoundException e) 
        {
        	logger.warn(e.getMessage());
		}
        catch (FeatureTypeNotFoundException e)
        {
        	logger.warn(e.getMessage());
        }
        catch (FeatureTypeRelianceException e)
        {
        	logger.warn(e.getMessage());
        }
        catch (TypeException e)
        {
        	logger.warn(e.getMessage());
        }
        catch (CTSNotFoundException e)
        {
        	logger.warn(e.getMessage());
        }
        catch (CTSRelianceException e)
        {
        	logger.warn(e.getMessage());
        }
        catch (NameSpaceRelianceException e)
        {
        	logger.warn(e.getMessage());
        }
    }
}
