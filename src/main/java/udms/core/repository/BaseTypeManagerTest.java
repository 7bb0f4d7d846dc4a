/*
 * JUnit tests that walk the type manager through the lifecycle of one namespace, "Test": they
 * create the namespace, a String feature type, the CTS TESTCTS and a view over it, then check that
 * each delete is refused while something still depends on the item, and finally delete everything.
 * All tests share the static repository, type manager and task model loaded once in the
 * @BeforeClass method, and each test depends on the stored state left by earlier ones. For
 * example, the "already exists" tests need the matching create test to have run, and the "does not
 * exist" tests need the matching delete test to have run. Expected exception messages are compared
 * as exact strings, so the namespace name also appears inside those literals.
 */
package udms.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.plugins.api.RunMethod;
import udms.core.process.model.api.DefinitionGeneralState;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionExistsException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.api.View;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.CTSRelianceException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.FeatureTypeRelianceException;
import udms.core.repository.exception.IOTypeException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceExistsException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.NameSpaceRelianceException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.exception.ViewExistsException;
import udms.core.repository.exception.ViewNotFoundException;
import udms.core.server.ServerBeansContainer;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class BaseTypeManagerTest {
	/**
	 * Type manager taken from the repository once per class; every test creates, reads and deletes
	 * namespaces, feature types, CTSs and views through it.
	 */
	private static TypeManager  typeManager;
	/**
	 * Repository built by the server bean container; the CDS test also uses it directly to create
	 * and delete a data record.
	 */
	private static Repository repository;
	private static ZooKeeperItf zooKeeper;
	private static Logger logger = Logger.getLogger(BaseTypeManagerTest.class);
	/**
	 * Task model used only by the definition test, to register and remove a definition that
	 * references TESTCTS.
	 */
	private static BaseTaskModel baseTaskModel;
	/**
	 * Namespace name used in every QName here; the expected messages hardcode "Test" (for example
	 * "NameSpace <Test> already exists"), so changing this value also means changing those
	 * strings.
	 */
	private static String namespace = "Test";
	@SuppressWarnings("unused")
	@BeforeClass
	public static void initialization() throws NameSpaceNotFoundException, FeatureTypeNotFoundException, CTSNotFoundException, CTSRelianceException {
		// Loads the beans from a config path relative to the working directory, so the tests must
		// be started from the project root for the file to be found.
		ServerBeansContainer.initialize("./conf/test.xml");
		 repository = ServerBeansContainer.getRepository();
		 typeManager = repository.getTypeManager();
		 // The cast throws ClassCastException if the container returns a different task model
		 // implementation, which would fail the whole class before any test runs.
		 baseTaskModel = (BaseTaskModel) ServerBeansContainer.getTaskModel();
		 
	}
	
	/**
	 * 测试正常创建NameSpace
	 * @throws NameSpaceExistsException
	 * @throws TypeException
	 * @throws IllegalNameException
	 * @throws NameSpaceNotFoundException 
	 */
	@Test
	public void testCreateNameSpace() throws NameSpaceExistsException, TypeException, IllegalNameException, NameSpaceNotFoundException{
		// Creates the namespace that every later feature type, CTS and view is placed in.
		typeManager.createNameSpace(namespace);
		String namespaceCopy = typeManager.getNameSpaceByName(namespace);
		assertEquals(namespace, namespaceCopy);
	}
	
	/**
	 * 测试创建已经存在的NameSpace
	 */
	 @Test
	 public void testCreateExistNameSpace(){
		 try {
			// Runs after the namespace exists, so a second create of the same name must throw;
			// reaching the next line means no exception was raised.
			typeManager.createNameSpace(namespace);
			fail("NameSpaceExistsException expected");
		} catch (NameSpaceExistsException e) {
			logger.warn(e.getMessage());
			assertEquals(e.getMessage(), "NameSpace <Test> already exists");
		} catch (TypeException e) {
			logger.warn(e.getMessage());
		} catch (IllegalNameException e) {
			logger.warn(e.getMessage());
		} 
	 }
	
	 /**
	  * 测试正常创建FeatureType
	  * @throws PrimitiveValueTypeNotFoundException
	  * @throws IllegalNameException
	  * @throws NameSpaceNotFoundException
	  * @throws FeatureTypeExistsException
	  * @throws CTSNotFoundException
	  * @throws TypeException
	 * @throws FeatureTypeNotFoundException 
	  */
	 @Test
	 public void testCreateFeatureType() throws PrimitiveValueTypeNotFoundException, IllegalNameException, NameSpaceNotFoundException, FeatureTypeExistsException, CTSNotFoundException, TypeException, FeatureTypeNotFoundException{
		 // Looks up the primitive String value type; the two boolean flags are passed as false
		 // here and in every other lookup in this class.
		 ValueType valueType = typeManager.getValueType("String", false, false);
		 FeatureType featureType = typeManager.newFeatureType(new QName(namespace, "String"), valueType);
		 // Stores the feature type Test:String, which TESTCTS uses below and which the reliance
		 // and delete tests refer to by the same name.
		 typeManager.createFeatureType(featureType);
		 FeatureType featureTypeCopy = typeManager.getFeatureTypeByName(new QName(namespace, "String"));
		 // Compares the built object with the one read back by name, so the check relies on
		 // FeatureType's equals.
		 assertEquals(featureType, featureTypeCopy);
	 }
	 
	 /**
	  * 测试创建FeatureType已存在的FeatureType
	  */
	 @Test
	 public void testCreateExistFeatureType() throws PrimitiveValueTypeNotFoundException, IllegalNameException{
		 ValueType valueType = typeManager.getValueType("String", false, false);
		 // Builds a new object with the same QName as the stored one; the duplicate is detected by
		 // name when it is created, not by object identity.
		 FeatureType featureType = typeManager.newFeatureType(new QName(namespace, "String"), valueType);
		try {
			typeManager.createFeatureType(featureType);
			fail("FeatureTypeExistsException expected");
		} catch (NameSpaceNotFoundException e) {
			logger.warn(e.getMessage());
			fail(e.getMessage());
		} catch (FeatureTypeExistsException e) {
			logger.warn(e.getMessage());
			assertEquals(e.getMessage(), "FeatureType <Test:String> already exists");
		} catch (CTSNotFoundException e) {
			logger.warn(e.getMessage());
			fail(e.getMessage());
		} catch (TypeException e) {
			logger.warn(e.getMessage());
			fail(e.getMessage());
		}
	 }
	 
	 /**
	  * 正常创建CTS
	  * @throws IllegalNameException
	  * @throws FeatureNameExistsException
	  * @throws NameSpaceNotFoundException
	  * @throws FeatureTypeNotFoundException
	  * @throws CTSExistsException
	  * @throws CTSNotFoundException
	  * @throws TypeException
	  * @throws FeatureTypeExistsException 
	  */
	 @Test
	 public void testCreateCTS() throws IllegalNameException, FeatureNameExistsException, NameSpaceNotFoundException, FeatureTypeNotFoundException, CTSExistsException, CTSNotFoundException, TypeException, FeatureTypeExistsException{
		 CTS cts = typeManager.newCTS(new QName(namespace, "TESTCTS"));
		 // Gives the CTS a single feature, "Name", typed by Test:String; the view query and the
		 // CDS test both use this feature name.
		 cts.addFeature("Name", typeManager.getFeatureTypeByName(new QName(namespace, "String")));
		 // The object returned by createCTS replaces the local one, so the assertion compares what
		 // was stored with what is read back by name.
		 cts = typeManager.createCTS(cts);
		 CTS ctsCopyCts = typeManager.getCTSByName(new QName(namespace, "TESTCTS"));
		 assertEquals(cts, ctsCopyCts);
		 
	 }
	 
	 /**
	  * 测试创建null CTS
	  */
	 @Test
	 public void testCreatenullCTS() throws IllegalNameException, IllegalArgumentException, FeatureTypeExistsException{
		 // No feature is added to this CTS before it is created, and the expected TypeException
		 // carries the message checked below.
		 CTS cts1 = typeManager.newCTS(new QName("Test:nullcts"));
		 try {
			cts1 = typeManager.createCTS(cts1);
			fail("TypeException expected");
		} catch (NameSpaceNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (CTSExistsException e) {
			logger.warn(e.getMessage());
		} catch (CTSNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (FeatureTypeNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (TypeException e) {
			logger.warn(e.getMessage());
			assertEquals("Type <CTS> couldn't be a null", e.getMessage());
		}
	 }
	 
	 /**
	  * 测试创建已经存在的CTS
	  * @throws IllegalNameException
	  * @throws FeatureNameExistsException
	  * @throws NameSpaceNotFoundException
	  * @throws FeatureTypeNotFoundException
	  * @throws FeatureTypeExistsException
	  */
	 @Test
	 public void testCreateExistCTS() throws IllegalNameException, FeatureNameExistsException, NameSpaceNotFoundException, FeatureTypeNotFoundException, FeatureTypeExistsException{
		 CTS cts = typeManager.newCTS(new QName(namespace, "TESTCTS"));
		 // Same name and feature as in testCreateCTS, so creation must fail because TESTCTS
		 // already exists.
		 cts.addFeature("Name", typeManager.getFeatureTypeByName(new QName(namespace, "String")));
		try {
			cts = typeManager.createCTS(cts);
			fail("CTSExistsException expected");
		} catch (CTSExistsException e) {
			logger.warn(e.getMessage());
			assertEquals(e.getMessage(), "CTS <Test:TESTCTS> already exists");
		} catch (CTSNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (TypeException e) {
			logger.warn(e.getMessage());
		}
	 }
	 
	 @Test
	 public void testCreateView() throws IllegalNameException, IOTypeException, NameSpaceNotFoundException, CTSExistsException, ViewExistsException, TypeException, ViewNotFoundException{
		 // The view is bound to TESTCTS and selects records whose Name feature equals 'jim';
		 // TESTCTS must already exist for this to be stored.
		 View view = typeManager.newView(new QName(namespace, "TESTView"), new QName(namespace, "TESTCTS"), "select from Test:TESTCTS where Name = 'jim'");
		 typeManager.createView(view);
		 View viewCopy = typeManager.getViewByName(new QName(namespace, "TESTView"));
		 assertEquals(view, viewCopy);
	 }
	 
	 /**
	  * 创建已经存在的View 失败
	  * @throws IllegalNameException
	  */
	 @Test
	 public void testCreateExistView() throws IllegalNameException{
		 // Repeats the exact view from testCreateView, so this only fails as expected after that
		 // test has stored Test:TESTView.
		 View view = typeManager.newView(new QName(namespace, "TESTView"), new QName(namespace, "TESTCTS"), "select from Test:TESTCTS where Name = 'jim'");
		try {
			typeManager.createView(view);
			fail("ViewExistsException expected");
		} catch (IOTypeException e) {
			logger.warn(e.getMessage());
		} catch (NameSpaceNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (CTSExistsException e) {
			logger.warn(e.getMessage());
		} catch (ViewExistsException e) {
			logger.warn(e.getMessage());
			assertEquals(e.getMessage(), "View <Test:TESTView> already exists");
		} catch (TypeException e) {
			logger.warn(e.getMessage());
		}
	 }
	 
	 /**
	  * 测试修改CTS
	  * @throws NameSpaceNotFoundException
	  * @throws CTSNotFoundException
	  * @throws FeatureTypeNotFoundException
	  * @throws FeatureNameExistsException
	  * @throws IllegalNameException
	  * @throws TypeException
	  */
	 @Test
	 public void testUpdateCTS_AddFeature() throws NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException, FeatureNameExistsException, IllegalNameException, TypeException{
		 // Reads the stored CTS so that its name can be passed to the update call, which takes
		 // names rather than the CTS object.
		 CTS cts = typeManager.getCTSByName(new QName(namespace, "TESTCTS"));
		 FeatureType featureType = typeManager.getFeatureTypeByName(new QName(namespace, "String"));
		 // Title is added and stored, and the later definition test maps its output to it.
		 cts = typeManager.updateCTSAddFeature(cts.getCTSName(), Arrays.asList("Title"), Arrays.asList(featureType.getFeatureTypeName()));
		 // Reads TESTCTS again so the returned CTS, which now includes Title, is compared with
		 // what was persisted.
		 CTS ctsCopy = typeManager.getCTSByName(new QName(namespace, "TESTCTS"));
		 assertEquals(cts, ctsCopy);
	 }
	 
	 /**
	  * 删除非空的NameSpace，失败
	  */
	 @Test
	 public void testDeletenonemptyNameSpace(){
		 try {
			// The namespace still holds the String feature type and TESTCTS at this point, so
			// deletion must be refused with a reliance error rather than succeed.
			typeManager.deleteNamaSpace("Test");
			fail("NameSpaceRelianceException expected");
		} catch (NameSpaceNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (NameSpaceRelianceException e) {
			logger.warn(e.getMessage());
			assertEquals(e.getMessage(), "There are still CTS and featuretype in NameSpace<Test>");
		} catch (TypeException e) {
			logger.warn(e.getMessage());
		}
	 }
	 
	 /**
	  * 在使用的CTS中删除FeatureType
	  */
	 @Test
	 public void testDeleteFeatureTypeWithCTS(){
		 try {
			// Test:String types both the Name and Title features of TESTCTS, so the delete must be
			// refused while the CTS exists.
			typeManager.deleteFeatureTypeByName(new QName(namespace, "String"));
			fail("FeatureTypeRelianceException expected");
		} catch (NameSpaceNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (FeatureTypeNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (FeatureTypeRelianceException e) {
			logger.warn(e.getMessage());
			assertEquals(e.getMessage(), "FeatureType <Test:String> is used by CTS");
		} catch (TypeException e) {
			logger.warn(e.getMessage());
		}
	 }
	 
	 /**
	  * 在使用的FeatureType中删除CTS
	  * @throws PrimitiveValueTypeNotFoundException
	  * @throws IllegalNameException
	  * @throws NameSpaceNotFoundException
	  * @throws FeatureTypeExistsException
	  * @throws CTSNotFoundException
	  * @throws TypeException
	  * @throws FeatureTypeNotFoundException
	  * @throws FeatureTypeRelianceException
	  */
	 @Test
	 public void testDeleteCTSWithFeaturetype() throws PrimitiveValueTypeNotFoundException, IllegalNameException, NameSpaceNotFoundException, FeatureTypeExistsException, CTSNotFoundException, TypeException, FeatureTypeNotFoundException, FeatureTypeRelianceException{
		 // A LINK value type is pointed at TESTCTS, so the new TLink feature type depends on that
		 // CTS.
		 ValueType vType = typeManager.getValueType("LINK", false, false);
		 vType.setCTSName(new QName(namespace, "TESTCTS"));
		 FeatureType fType = typeManager.newFeatureType(new QName(namespace, "TLink"), vType);
		 typeManager.createFeatureType(fType);
		 try {
			// While TLink refers to TESTCTS, deleting the CTS is expected to throw
			// CTSRelianceException, and only that exception is checked in this block.
			typeManager.deleteCTSByName(new QName(namespace, "TESTCTS"));
		} catch (CTSRelianceException e) {
			logger.warn(e.getMessage());
			assertEquals(e.getMessage(), "CTS <Test:TESTCTS> is used by featuretype");
		}
		// TLink is removed in any case so that TESTCTS loses this dependent and the later CTS and
		// namespace deletes can succeed.
		typeManager.deleteFeatureTypeByName(new QName(namespace, "TLink"));
	 }
	 
	 /**
	  * 测试删除View
	  * @throws NameSpaceNotFoundException
	  * @throws ViewNotFoundException
	  * @throws TypeException
	  */
	 @Test
	 public void testDeleteView() throws NameSpaceNotFoundException, ViewNotFoundException, TypeException{
		 // Removes the view on TESTCTS; until it is gone, the later CTS delete would still have a
		 // dependent view.
		 typeManager.deleteViewByName(new QName(namespace, "TESTView"));
		 // The conditional turns hasViewName around, so the assertion passes only when the view
		 // name no longer exists.
		 assertTrue(typeManager.hasViewName(new QName(namespace, "TESTView")) ? false : true);
	 }
	 
	 /**
	  * 测试删除不存在的View
	  */
	 @Test
	 public void testDeleteNotFoundView(){
		 try {
			// Runs after testDeleteView, so the same name must now be reported as not existing.
			typeManager.deleteViewByName(new QName(namespace, "TESTView"));
			fail("ViewNotFoundException expected");
		} catch (NameSpaceNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (ViewNotFoundException e) {
			logger.warn(e.getMessage());
			assertEquals(e.getMessage(), "View <Test:TESTView> does not exist");
		} catch (TypeException e) {
			logger.warn(e.getMessage());
		}
	 }
	 
	 /**
	  * 根据definition存在删除CTS失败	 
	  * @throws DefinitionExistsException
	  * @throws TaskModelException
	  * @throws DefinitionNotFoundException
	  * @throws DefinitionDeleteFailException
	  */
	 @Test
	 public void testDeleteCTSWithDefinition() throws DefinitionExistsException, TaskModelException, DefinitionNotFoundException, DefinitionDeleteFailException{
		 AnalysisDefinition definition = new AnalysisDefinition();
		 // The definition ID is reused by the deleteDefinition call at the end of this test; both
		 // strings must stay the same.
		 definition.setDefinitionID("Analysis_analysis");
		 definition.setCTSName("Test:TESTCTS");
		 definition.setPluginName("analysis_plugin");
		 Map<String, String> mapi = new HashMap<String, String>();
		 // Maps the input key "name" to the CTS feature Name; the output map below sends "title"
		 // to the Title feature added by the update test.
		 mapi.put("name", "Name");
		 definition.setInputFeatureNameMap(mapi);
		 Map<String, String> mapo = new HashMap<>();
		 mapo.put("title", "Title");
		 definition.setOutputFeatureNameMap(mapo);
		 definition.setRunMethod(RunMethod.LOCAL);
		 // Once the definition is registered, TESTCTS has a definition bound to it, which the
		 // following delete must report as a reliance.
		 baseTaskModel.addDefinition(definition, new DefinitionState());
		 try {
			typeManager.deleteCTSByName(new QName(namespace, "TESTCTS"));
		} catch (NameSpaceNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (CTSNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (CTSRelianceException e) {
			logger.warn(e.getMessage());
			assertEquals("Definition exists on CTS <Test:TESTCTS>", e.getMessage());
		} catch (TypeException e) {
			logger.warn(e.getMessage());
		}
		 // Removes the definition after the check, using the delete-requested state, so that
		 // TESTCTS is left with no definition for testDeleteCTS.
		 baseTaskModel.deleteDefinition("Analysis_analysis", DefinitionGeneralState.DELETE_REQUESTED);
	 }
	 
	 /**
	  * 根据CTS存在CDS删除CTS失败
	  * @throws NameSpaceNotFoundException
	  * @throws CTSNotFoundException
	  * @throws InvalidCDSException
	  * @throws FeatureTypeNotFoundException
	  * @throws TypeException
	  * @throws BlobException
	  * @throws CDSException
	  * @throws IllegalFeatureValueException
	  * @throws CDSLockedException
	  * @throws FeatureNameNotFoundException
	 * @throws CDSNotFoundException 
	  */
	 @Test
	 public void testDeleteCTSWithCDS() throws NameSpaceNotFoundException, CTSNotFoundException, InvalidCDSException, FeatureTypeNotFoundException, TypeException, BlobException, CDSException, IllegalFeatureValueException, CDSLockedException, FeatureNameNotFoundException, CDSNotFoundException{
		 CTS cts = typeManager.getCTSByName(new QName(namespace, "TESTCTS"));
		 // Builds a data record of type TESTCTS with its Name feature set; storing it gives the
		 // CTS a record that blocks deletion.
		 CDS cds = repository.newCDS();
		 cds.setCTS(cts);
		 cds.setFeature("Name", "feature");
		 // The stored CDS returned by create replaces the local one, so cds.getId() below refers
		 // to the persisted record.
		 cds = repository.create(cds , null, null);
		 try {
			typeManager.deleteCTSByName(new QName(namespace, "TESTCTS"));
		} catch (CTSRelianceException e) {
			logger.warn(e.getMessage());
			assertEquals("You can not delete CTS <Test:TESTCTS> with CDS", e.getMessage());
		}
		 // Deletes the record by its ID after the check so that TESTCTS has no CDS left when
		 // testDeleteCTS runs.
		 repository.delete(cds.getId());
	 }
	 
	 /**
	  * 测试删除CTS
	  * @throws NameSpaceNotFoundException
	  * @throws CTSNotFoundException
	  * @throws CTSRelianceException
	  * @throws TypeException
	  */
	 @Test
	 public void testDeleteCTS() throws NameSpaceNotFoundException, CTSNotFoundException, CTSRelianceException, TypeException{
		 // This succeeds only after the view, TLink, the definition and the CDS that depend on
		 // TESTCTS have been removed by earlier tests.
		 typeManager.deleteCTSByName(new QName(namespace, "TESTCTS"));
		 // Passes only when hasCTSName reports false, meaning the CTS has been removed.
		 assertTrue(typeManager.hasCTSName(new QName(namespace, "TESTCTS")) ? false : true);
	 }
	 
	 /**
	  * 测试删除不存在的CTS
	  */
	 @Test
	 public void testDeleteNotFoundCTS(){
		 try {
			// Runs after testDeleteCTS, so the name must now be reported as not found; a reliance
			// error here would mean something still holds TESTCTS.
			typeManager.deleteCTSByName(new QName(namespace, "TESTCTS"));
			fail("CTSNotFoundException expected");
		} catch (NameSpaceNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (CTSNotFoundException e) {
			logger.warn(e.getMessage());
			assertEquals(e.getMessage(), "CTS <Test:TESTCTS> does not exist");
		} catch (CTSRelianceException e) {
			logger.warn(e.getMessage());
			fail(e.getMessage());
		} catch (TypeException e) {
			logger.warn(e.getMessage());
		}
	 }
	 
	 /**
	  * 测试删除FeatureType
	  * @throws NameSpaceNotFoundException
	  * @throws FeatureTypeNotFoundException
	  * @throws FeatureTypeRelianceException
	  * @throws TypeException
	  */
	 @Test
	 public void testDeleteFeatureType() throws NameSpaceNotFoundException, FeatureTypeNotFoundException, FeatureTypeRelianceException, TypeException{
		 // Allowed only once TESTCTS is gone, since the CTS was the last user of Test:String.
		 typeManager.deleteFeatureTypeByName(new QName(namespace, "String"));
		 // The conditional turns hasFeatureType around, so the check passes only when Test:String
		 // no longer exists.
		 assertTrue(typeManager.hasFeatureType(new QName(namespace, "String")) ? false : true);
	 }
	 
	 /**
	  * 测试删除不存在的FeatureType
	  */
	 @Test
	 public void testDeleteNotFoundFeatureType(){
		 try {
			typeManager.deleteFeatureTypeByName(new QName(namespace, "String"));
			fail("FeatureTypeNotFoundException expected");
		} catch (NameSpaceNotFoundException e) {
			logger.warn(e.getMessage());
		} catch (FeatureTypeNotFoundException e) {
			logger.warn(e.getMessage());
			assertEquals(e.getMessage(), "FeatureType <Test:String> does not exist");
		} catch (FeatureTypeRelianceException e) {
			logger.warn(e.getMessage());
		} catch (TypeException e) {
			logger.warn(e.getMessage());
		}
	 }
	 
	 /**
	  * 测试删除空的NameSpace
	  * @throws NameSpaceNotFoundException
	  * @throws NameSpaceRelianceException
	  * @throws TypeException
	  */
	 @Test
	 public void testDeleteNameSpace() throws NameSpaceNotFoundException, NameSpaceRelianceException, TypeException{
		 // Succeeds only after the String feature type and TESTCTS have both been removed, which
		 // leaves the namespace empty.
		 typeManager.deleteNamaSpace(namespace);
		 assertTrue(typeManager.hasNameSpace(namespace) ? false : true);
	 }
	 
	 /**
	  * 测试删除不存在的NameSpace
	  */
	 @Test
	 public void testDeleteNotFoundNameSpace(){
		 try {
			// The last step of the lifecycle: the namespace was just deleted, so deleting it again
			// must report that it does not exist.
			typeManager.deleteNamaSpace(namespace);
			fail("NameSpaceNotFoundException expected");
		} catch (NameSpaceNotFoundException e) {
			logger.warn(e.getMessage());
			assertEquals(e.getMessage(), "NameSpace <Test> does not exist");
		} catch (NameSpaceRelianceException e) {
			logger.warn(e.getMessage());
		} catch (TypeException e) {
			logger.warn(e.getMessage());
		}
	 }
	 
	 
	
}
