/*
 * Integration tests for the task manager, run against a server built from conf/test.xml. setUp
 * first wipes definitions, plugins, repository content, feature types and namespaces, then init
 * rebuilds a fixed schema with UL statements and registers one analysis, one index and one search
 * plugin from jar files. The tests load definitions from XML resources and either pass them to the
 * task manager for validation or push them through the task model. They then poll the task manager
 * or model until the change shows. All collaborators are static fields filled once, and test()
 * replays the same clean, init and test order by hand.
 */
package udms.core.process.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.plugins.analyzer.AnalyzerInfo;
import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.api.PluginPool;
import udms.core.plugins.api.PluginType;
import udms.core.plugins.exception.PluginNotFoundException;
import udms.core.plugins.indexer.IndexerInfo;
import udms.core.plugins.searcher.SearcherInfo;
import udms.core.process.manager.api.TaskManager;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.DefinitionBatchBuildState;
import udms.core.process.model.api.DefinitionGeneralState;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.DefinitionUpdateState;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionExistsException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.DefinitionConverter;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.server.ServerBeansContainer;
import udms.core.udbc.server.api.ULProcessor;
import udms.core.udbc.server.impl.ParseException;
import udms.core.udbc.server.impl.ULProcessorImpl;
import udms.core.udbc.session.api.SessionManager;

/**
 * The tests depend on shared server state, so each one reuses the definition from
 * ValidIndexDef.xml if an earlier test left it in the model, and adds it otherwise.
 */
public class testBaseManager {

	private static TaskManager taskManager = null;
	private static TaskModel taskModel = null;
	private static PluginPool pluginPool = null;
	private static BaseTypeManager typeManager = null;
	private static Repository repository = null;
	private static ULProcessor ulProcessor = null;
	private static SessionManager sessionManager = null;
	private static Logger logger = Logger.getLogger(testBaseManager.class);
	/**
	 * Counts poll iterations and is reset to 0 before each wait loop. A loop ends when its
	 * condition is met or trytimes reaches 5. assertNotSame(5, trytimes) boxes both values, and
	 * small Integers share cached instances. So if the wait ends after 3 sleeps, the boxes differ
	 * and the assertion passes; after 5 sleeps both are the same cached Integer 5 and the
	 * assertion fails.
	 */
	int trytimes = 0;
	
	/**
	 * Runs once before any test in this class.
	 */
	@BeforeClass
	public static void setUp() throws InterruptedException {
		
		// Must come first, because every getter below reads from the container it initializes.
		ServerBeansContainer.initialize("conf/test.xml");
		taskManager = ServerBeansContainer.getTaskManager();
		taskModel = ServerBeansContainer.getTaskModel();
		pluginPool = ServerBeansContainer.getPluginPool();
		typeManager = (BaseTypeManager) ServerBeansContainer.getTypeManager();
		repository = ServerBeansContainer.getRepository();
		// The UL processor comes from its static instance, not from the container.
		ulProcessor = ULProcessorImpl.instance;
		sessionManager = ServerBeansContainer.getSessionManager();

		// Cleanup runs before init so that init's create statements start from an empty type
		// system. The three-second pause separates the two phases.
		cleanEnvironment();
		Thread.sleep(3000);
		init();
	}
	
	public static void init(){
		try {
			// One admin session is used for every statement. Each "use X" makes later statements
			// in this session apply to namespace X until the next "use".
			UUID uuid = sessionManager.newSession("admin");

			// The global namespace holds every feature type. The CTSs created later refer to them
			// as global:Name, so these statements must run first.
			ulProcessor.executeUpdate(uuid, "create namespace global");
			ulProcessor.executeUpdate(uuid, "use global");
			ulProcessor.executeUpdate(uuid, "create featuretype String STRING");
			ulProcessor.executeUpdate(uuid, "create featuretype StringList STRING -h");
			ulProcessor.executeUpdate(uuid, "create featuretype Double DOUBLE");
			ulProcessor.executeUpdate(uuid, "create featuretype DoubleList DOUBLE -h");
			ulProcessor.executeUpdate(uuid, "create featuretype DoublePair DOUBLE -h");
			ulProcessor.executeUpdate(uuid, "create featuretype Uri URI");
			ulProcessor.executeUpdate(uuid, "create featuretype UriList URI -h");
			ulProcessor.executeUpdate(uuid, "create featuretype Integer INTEGER");
			ulProcessor.executeUpdate(uuid, "create featuretype IntegerList INTEGER -h");
			ulProcessor.executeUpdate(uuid, "create featuretype Boolean BOOLEAN");
			ulProcessor.executeUpdate(uuid, "create featuretype BooleanList BOOLEAN -h");
			ulProcessor.executeUpdate(uuid, "create featuretype Vector VECTOR");
			ulProcessor.executeUpdate(uuid, "create featuretype VectorList VECTOR -h");
			ulProcessor.executeUpdate(uuid, "create featuretype Blob BLOB");
			ulProcessor.executeUpdate(uuid, "create featuretype BlobList BLOB -h");
			ulProcessor.executeUpdate(uuid, "create featuretype ImageBlob BLOB");
			ulProcessor.executeUpdate(uuid, "create featuretype VideoBlob BLOB");
			ulProcessor.executeUpdate(uuid, "create featuretype AudioBlob BLOB");
			ulProcessor.executeUpdate(uuid, "create featuretype DocumentBlob BLOB");
			ulProcessor.executeUpdate(uuid, "create featuretype Date DATE");
			ulProcessor.executeUpdate(uuid, "create featuretype DateList DATE -h");
			ulProcessor.executeUpdate(uuid, "create featuretype DateTime DATETIME");
			ulProcessor.executeUpdate(uuid, "create featuretype DateTimeList DATETIME -h");
			ulProcessor.executeUpdate(uuid, "create featuretype Decimal DECIMAL");
			ulProcessor.executeUpdate(uuid, "create featuretype DecimalList DECIMAL -h");
			ulProcessor.executeUpdate(uuid, "create featuretype CEDD VECTOR");
			// The temp namespace gets a single CTS whose only feature uses global:Blob.
			ulProcessor.executeUpdate(uuid, "create namespace temp");
			ulProcessor.executeUpdate(uuid, "use temp");
			ulProcessor.executeUpdate(uuid, "create cts tempCTS feature(tempBlob global:Blob)");
			ulProcessor.executeUpdate(uuid, "create namespace WebMediaDSv1");
			ulProcessor.executeUpdate(uuid, "use WebMediaDSv1");
			// Three CTSs in WebMediaDSv1, each field typed by a feature type created above in
			// global.
			ulProcessor.executeUpdate(uuid, "create cts FlickrImage feature "
					+ "(userid global:String,username global:String,title global:String,"
					+ "description global:String,tags global:StringList,takedate global:DateTime,"
					+ "image global:ImageBlob,position global:DoublePair,postdate global:Integer,"
					+ "cedd global:CEDD)");
			ulProcessor.executeUpdate(uuid, "create cts BaiduNewspage feature "
					+ "(source global:String,pubdatetime global:DateTime,title global:String,"
					+ "link global:String,text global:String,category global:String)");
			ulProcessor.executeUpdate(uuid, "create cts CntvVideo feature "
					+ "(pagelink global:String,title global:String,src global:String,"
					+ "program global:String,pubdate global:Date,videolink global:String,"
					+ "text global:String,videoblob global:VideoBlob)");
			

			// Each plugin follows the same pattern: its descriptor XML is parsed into an info
			// object, and its jar is read into a byte array for addPlugin.
			AnalyzerInfo analyzerInfo = new AnalyzerInfo();
			analyzerInfo.fromXml(new FileInputStream(new File("test/udms/core/process/manager/CEDDExtractor/CEDDExtractorInfo.xml")));
			byte[] buffer1 = null;
			FileInputStream analyzer = new FileInputStream(new File("test/udms/core/process/manager/CEDDExtractor/CeddAnalyzer.jar"));
			// The buffer is sized from available() on the freshly opened jar stream.
			buffer1 = new byte[analyzer.available()];
			analyzer.read(buffer1);
			analyzer.close();
			
			IndexerInfo indexInfo = new IndexerInfo();
			indexInfo.fromXml(new FileInputStream(new File("test/udms/core/process/manager/SolrIndex/Solr_IndexerInfo.xml")));
			byte[] buffer2 = null;
			FileInputStream indexer = new FileInputStream(new File("test/udms/core/process/manager/SolrIndex/SolrIndex.jar"));
			buffer2 = new byte[indexer.available()];
			indexer.read(buffer2);
			indexer.close();
			
			
			SearcherInfo searcherInfo = new SearcherInfo();
			searcherInfo.fromXml(new FileInputStream(new File("test/udms/core/process/manager/SolrSearcher/SolrSearcherInfo.xml")));
			byte[] buffer3 = null;
			FileInputStream searcher = new FileInputStream(new File("test/udms/core/process/manager/SolrSearcher/SolrSearcher.jar"));
			buffer3 = new byte[searcher.available()];
			searcher.read(buffer3);
			searcher.close();
			
			//add plugins
			pluginPool.addPlugin(PluginType.ANALYSIS, analyzerInfo, buffer1);
			pluginPool.addPlugin(PluginType.INDEX, indexInfo, buffer2);
			pluginPool.addPlugin(PluginType.SEARCH, searcherInfo, buffer3);
			// Three-second pause after registering all three plugins, before setUp returns to the
			// tests.
			Thread.sleep(3000); 
		} catch (ParseException e) {
			// Any failure is only printed, so setUp still returns normally and the tests run
			// against whatever part of the schema and plugins was created.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * clean the environment, which means delete all the definitions, plugins,
	 * CDSs, CTSs, feature types and namespaces
	 */
	public static void cleanEnvironment() {

		// The order matters. Definitions go first, then plugins, then each CTS's CDSs before the
		// CTS itself, then feature types (which the CTSs referenced), and namespaces last.
		try {
			// delete exist definition
			List<Definition> analysisDefinitions = taskModel.getDefinitions("AnalysisDefinition");
			// Deletion is requested by marking each definition DELETE_REQUESTED. The definition
			// lists are then polled below until they empty.
			for (Definition analysisDefinition : analysisDefinitions) {
				taskModel.deleteDefinition(analysisDefinition.getDefinitionID(),
						DefinitionGeneralState.DELETE_REQUESTED);
			}

			List<Definition> indexDefinitions = taskModel.getDefinitions("IndexDefinition");
			for (Definition indexDefinition : indexDefinitions) {
				taskModel.deleteDefinition(indexDefinition.getDefinitionID(),
						DefinitionGeneralState.DELETE_REQUESTED);
			}
			
			//wait definition to be deleted from definitionlist
			while (taskModel.getDefinitions("AnalysisDefinition").size() != 0
					|| taskModel.getDefinitions("IndexDefinition").size() != 0) {
				// Polls every five seconds with no retry limit, so cleanup blocks until both
				// definition lists are empty before any plugin is removed.
				Thread.sleep(5000);
			}
			
			//delete analysis plugins
			List<PluginInfo> analysisPluginInfos = pluginPool.getPlugins(PluginType.ANALYSIS);
			for (PluginInfo pluginInfo : analysisPluginInfos) {
				// Plugins are removed by type and name, one list per plugin type.
				pluginPool.deletePlugin(PluginType.ANALYSIS, pluginInfo.getPluginName());
			}
			//delete index plugins
			List<PluginInfo> indexPluginInfos = pluginPool.getPlugins(PluginType.INDEX);
			for (PluginInfo pluginInfo : indexPluginInfos) {
				pluginPool.deletePlugin(PluginType.INDEX, pluginInfo.getPluginName());
			}
			//delete search plugins
			List<PluginInfo> searchPluginInfos = pluginPool.getPlugins(PluginType.SEARCH);
			for (PluginInfo pluginInfo : searchPluginInfos) {
				pluginPool.deletePlugin(PluginType.SEARCH, pluginInfo.getPluginName());
			}


			//clean repository
			for (QName ctsName: typeManager.listAllCTSName()){
				// Every CDS stored under this CTS is deleted before the CTS itself is removed.
				for (CDSId cdsId : repository.listCDSbyCTS(typeManager.getCTSByName(ctsName))){
					repository.delete(cdsId);
				}
				typeManager.deleteCTSByName(ctsName);
			}
			for (QName featuretypes: typeManager.listAllFeatureTypeName()){
				typeManager.deleteFeatureTypeByName(featuretypes);
			}
			for (String namespace: typeManager.listAllNameSpace()){
				// Namespaces go last, after all CTSs and feature types are gone.
				typeManager.deleteNamaSpace(namespace);
			}
		}catch (Exception e) {
			// An exception anywhere skips every remaining cleanup step and is only printed.
			e.printStackTrace();
		}
	
	}

	/**
	 * Builds seven index definitions from XML resources: the valid one at index 0 and the invalid
	 * ones at indices 1 to 6. The valid file is parsed last but added first.
	 */
	public List<IndexDefinition> createIndexDefinition() {
		List<IndexDefinition> indexDefList = new ArrayList<IndexDefinition>();

		IndexDefinition indexdef0 = new IndexDefinition(); //valid
		IndexDefinition indexdef1 = new IndexDefinition();
		IndexDefinition indexdef2 = new IndexDefinition();
		IndexDefinition indexdef3 = new IndexDefinition();
		IndexDefinition indexdef4 = new IndexDefinition();
		IndexDefinition indexdef5 = new IndexDefinition();
		IndexDefinition indexdef6 = new IndexDefinition();
		// One DefinitionState is passed to every parse and is never read afterwards.
		DefinitionState state = new DefinitionState();
		try {
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/InvalidIndexDef1.xml")), indexdef1, state);
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/InvalidIndexDef2.xml")), indexdef2, state);
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/InvalidIndexDef3.xml")), indexdef3, state);
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/InvalidIndexDef4.xml")), indexdef4, state);
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/InvalidIndexDef5.xml")), indexdef5, state);
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/InvalidIndexDef6.xml")), indexdef6, state);
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/ValidIndexDef.xml")), indexdef0, state);
		} catch (FileNotFoundException e) {
			// A missing file stops the remaining parses, but all seven objects are still added.
			// Any definition not parsed stays as freshly constructed.
			e.printStackTrace();
		}
		indexDefList.add(indexdef0);
		indexDefList.add(indexdef1);	
		indexDefList.add(indexdef2);
		indexDefList.add(indexdef3);
		indexDefList.add(indexdef4);
		indexDefList.add(indexdef5);
		indexDefList.add(indexdef6);
		return indexDefList;
	}

	/**
	 * Returns two analysis definitions: the valid one at index 0 and the invalid one at index 1. A
	 * missing file is handled as in createIndexDefinition.
	 */
	public List<AnalysisDefinition> createAnalysisDefinition() {
		List<AnalysisDefinition> analysisDefList = new ArrayList<AnalysisDefinition>();

		AnalysisDefinition analysisDef0 = new AnalysisDefinition();
		AnalysisDefinition analysisDef1 = new AnalysisDefinition();
		DefinitionState state = new DefinitionState();
		try {
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/ValidAnalysisDef.xml")), analysisDef0, state);
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/InvalidAnalysisDef.xml")), analysisDef1, state);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		analysisDefList.add(analysisDef0);
		analysisDefList.add(analysisDef1);
		return analysisDefList;
	}

	@Test
	public void testCheckDefinitionValid() {
		logger.info("check Index definitions............. ");

		for (IndexDefinition def : createIndexDefinition()) {
			try {
				// Each checked exception is only logged, so invalid definitions are reported in
				// the log but never fail the test. Only an unlisted unchecked exception or an
				// Error would stop the loop.
				taskManager.checkDefinitionValid(def);
			} catch (NameSpaceNotFoundException e) {
				logger.error(e.getMessage());
			} catch (CTSNotFoundException e) {
				logger.error(e.getMessage());
			} catch (IllegalArgumentException e) {
				logger.error(e.getMessage());
			} catch (DefinitionNotFoundException e) {
				logger.error(e.getMessage());
			} catch (PluginNotFoundException e) {
				logger.error(e.getMessage());
			} catch (DefinitionException e) {
				logger.error(e.getMessage());
			}
		}

		logger.info("check Analysis  definitions............. ");
		for (AnalysisDefinition def : createAnalysisDefinition()) {
			try {
				taskManager.checkDefinitionValid(def);
			} catch (NameSpaceNotFoundException e) {
				logger.error(e.getMessage());
			} catch (CTSNotFoundException e) {
				logger.error(e.getMessage());
			} catch (IllegalArgumentException e) {
				logger.error(e.getMessage());
			} catch (DefinitionNotFoundException e) {
				logger.error(e.getMessage());
			} catch (PluginNotFoundException e) {
				logger.error(e.getMessage());
			} catch (DefinitionException e) {
				logger.error(e.getMessage());
			}
		}
	}

	@Test
	public void testModelEventHandle_ADD_AND_DELETE(){
		IndexDefinition indexdef = new IndexDefinition();
		DefinitionState state = new DefinitionState();
		try {
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/ValidIndexDef.xml")), indexdef, state);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			// The definition is added only if absent. If it already exists, the add wait and its
			// assertion are skipped.
			trytimes = 0;
			String definitionId = indexdef.getDefinitionID();
			//add the definition if it does not exist yet
			if (!taskModel.hasDefinition(definitionId)) {
				taskModel.addDefinition(indexdef, new DefinitionState());
				// wait the receiver to be created
				while (!(taskManager.checkTaskReceiverStatus(definitionId))
						&& trytimes < 5) {
					// Waits up to five one-second polls for the task manager to report a receiver
					// for the new definition.
					Thread.sleep(1000);
					trytimes++;
				}
				Assert.assertNotSame(5, trytimes);
			}
			
			// Deletion is requested through the general state, with null for the batch and update
			// states. The second loop then waits up to five seconds for the receiver to disappear.
			taskModel.updateDefinition(definitionId,
					DefinitionGeneralState.DELETE_REQUESTED, null, null);
			trytimes = 0;
			// wait the receiver to be destroyed
			while (taskManager.checkTaskReceiverStatus(definitionId) && trytimes < 5) {
				Thread.sleep(1000);
				trytimes++;
			}
			Assert.assertNotSame(5, trytimes);
		
		} catch (DefinitionExistsException e2) {
			e2.printStackTrace();
			Assert.fail(e2.toString());
		} catch (TaskModelException e1) {
			e1.printStackTrace();
			Assert.fail(e1.toString());
		} catch (DefinitionNotFoundException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		} catch (InterruptedException e1) {
			// An interrupted sleep is only printed, so the test ends without failing.
			e1.printStackTrace();
		}
	}
	
	@Test
	public void testModelEventHandle_UPDATE_BATCH(){
		
		IndexDefinition indexdef = new IndexDefinition();
		DefinitionState state = new DefinitionState();
		try {
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/ValidIndexDef.xml")), indexdef, state);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			String definitionId = indexdef.getDefinitionID();
			if(!taskModel.hasDefinition(definitionId)){
				taskModel.addDefinition(indexdef, new DefinitionState());
				// Here a fixed five-second pause stands in for polling after the add.
				Thread.sleep(5000);
			}
			
			trytimes = 0;
			// Only the batch-build state is set. The loop then re-reads the definition every two
			// seconds, up to five times (ten seconds in all), until its batch state is INACTIVE
			// again.
			taskModel.updateDefinition(definitionId, null,
					DefinitionBatchBuildState.BUILD_REQUESTED,
					null);
			// Each pass fetches the definition fresh from the task model, so it sees changes made
			// by other components.
			while ((taskModel.getTaskDefinition(definitionId).getDefinitionState().getDefinitionBatchBuildState() != DefinitionBatchBuildState.INACTIVE)
					&& trytimes < 5) {
				Thread.sleep(2000);
				trytimes++;
				logger.debug("still waitting");
			}
			Assert.assertNotSame(5, trytimes);
		
		} catch (DefinitionNotFoundException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (DefinitionExistsException e1) {
			e1.printStackTrace();
			Assert.fail(e1.toString());
		} catch (TaskModelException e1) {
			e1.printStackTrace();
			Assert.fail(e1.toString());
		}
		
	}
	
	@Test
	public void testModelEventHandle_UPDATE_SUBSCIBE(){
		
		// Cycles the update state through six transitions, covering the moves between all three
		// states. Each change sets only the fourth argument of updateDefinition.
		IndexDefinition indexdef = new IndexDefinition();
		DefinitionState state = new DefinitionState();
		try {
			DefinitionConverter.fromXml(
					new FileInputStream(new File( "test/udms/core/process/manager/resources/ValidIndexDef.xml")), indexdef, state);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			String definitionId = indexdef.getDefinitionID();
			logger.debug("switch to SUBSCRIBE_DO_NOT_LISTEN.................................................");
			if(!taskModel.hasDefinition(definitionId)){
				taskModel.addDefinition(indexdef, new DefinitionState());
				Thread.sleep(2000);
			}
			//1.SUBSCRIBE_DO_NOT_LISTEN
			taskModel.updateDefinition(definitionId,
					null,
					null,
					DefinitionUpdateState.SUBSCRIBE_DO_NOT_LISTEN);
			// Each two-second pause lets one transition take effect before the next. Nothing is
			// asserted, and every exception is only printed, so this test fails only on an
			// unchecked exception.
			Thread.sleep(2000);
			
			//2.DO_NOT_SUBSCRIBE
			logger.debug("switch to DO_NOT_SUBSCRIBE.................................................");
			taskModel.updateDefinition(definitionId,
					null,
					null,
					DefinitionUpdateState.DO_NOT_SUBSCRIBE);
			Thread.sleep(2000);
			
			//3.SUBSCRIBE_AND_LISTEN
			logger.debug("switch to SUBSCRIBE_AND_LISTEN.................................................");
			taskModel.updateDefinition(definitionId,
					null,
					null,
					DefinitionUpdateState.SUBSCRIBE_AND_LISTEN);
			Thread.sleep(2000);

			//4.DO_NOT_SUBSCRIBE
			logger.debug("switch to DO_NOT_SUBSCRIBE.................................................");
			taskModel.updateDefinition(definitionId,
					null,
					null,
					DefinitionUpdateState.DO_NOT_SUBSCRIBE);
			Thread.sleep(2000);
			
			//5.SUBSCRIBE_DO_NOT_LISTEN
			logger.debug("switch to SUBSCRIBE_DO_NOT_LISTEN.................................................");
			taskModel.updateDefinition(definitionId,
					null,
					null,
					DefinitionUpdateState.SUBSCRIBE_DO_NOT_LISTEN);
			Thread.sleep(2000);
			
			//6.SUBSCRIBE_AND_LISTEN
			logger.debug("switch to SUBSCRIBE_AND_LISTEN.................................................");
			taskModel.updateDefinition(definitionId,
					null, 
					null,
					DefinitionUpdateState.SUBSCRIBE_AND_LISTEN);
			// The last pause is five seconds, leaving the definition in SUBSCRIBE_AND_LISTEN when
			// the test ends.
			Thread.sleep(5000);
		
		} catch (DefinitionNotFoundException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (DefinitionExistsException e1) {
			e1.printStackTrace();
		} catch (TaskModelException e1) {
			e1.printStackTrace();
		}
		
	}
	
	// runs the whole sequence on a freshly cleaned environment
	public void test() throws InterruptedException  {
		// Not annotated with @Test, so JUnit never runs it. It repeats setUp's clean, pause and
		// init steps, then calls the four tests in a fixed order.
		cleanEnvironment();
		Thread.sleep(3000);
		init();
		logger.info("check definition******************");
		testCheckDefinitionValid();
		logger.info("test definition add and delete**********************");
		testModelEventHandle_ADD_AND_DELETE();
		logger.info("test definition update batchstate***********************");
		testModelEventHandle_UPDATE_BATCH();
		logger.info("test definition update updatestate**********************");
		testModelEventHandle_UPDATE_SUBSCIBE();
		logger.info("test finished************");
	}
}
