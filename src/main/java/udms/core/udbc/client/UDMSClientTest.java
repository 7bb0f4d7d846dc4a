/*
 * Runs UDMSClient calls against a live server as JUnit 4 tests that assert nothing: each test
 * passes unless a call throws, and results are only printed. init runs once before any test. It
 * opens a client as admin and creates namespace tt, a string and a blob feature type, CTS mm and
 * one record, whose id it keeps in cdsId. end runs once after all tests and deletes that fixture.
 * All tests share the static client, statement and fixture names, so the lookups rely on init's
 * data, and the definition and plugin lookups rely on what importXML and addPlugin install.
 */
package udms.core.udbc.client;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.log.exception.NullTransactionException;
import udms.core.log.exception.TransactionCommitFailException;
import udms.core.log.exception.TransactionException;
import udms.core.log.exception.TransactionIdAssignException;
import udms.core.log.exception.TransactionRollbackFailException;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.QName;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.udbc.client.api.Statement;
import udms.core.udbc.client.impl.UDMSClient;
import udms.core.udbc.server.exception.NotSetNameSpaceException;
import udms.core.udbc.server.impl.ParseException;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

public class UDMSClientTest {

	private static UDMSClient udmsClient;
	private static Statement statement;
	/**
	 * Id of the record inserted by init; getCDS fetches it by its string form.
	 */
	private static CDSId cdsId;
	/**
	 * Target directory handed to exportXML.
	 */
	private static String downPath = "d:/test/down";
	// 插件
	private static String BTreeIndexPath = "d:/test/BTreeIndex.zip";
	/**
	 * Archives uploaded by addPlugin, the first into the index pool and the second into the
	 * analysis pool.
	 */
	private static String CEDDExtractorPath = "d:/test/CEDDExtractor.zip";
	// 定义
	private static String indexXMLPath = "d:/test/BTree_takedate_IndexDefinition.xml";
	/**
	 * Definition files loaded by importXML; the ids below are the ones getDefinitionState asks
	 * about.
	 */
	private static String analysisXMLPath = "d:/test/Cedd_Analysisdefinition.xml";
	// 定义id
	private static String indexDefinitionID = "Index_Flickr_BTree_Date_Definition";
	private static String analysisDefinitionID = "Analysis_Flickr_CEDD_Definition";
	// 插件id
	private static String indexName = "BTreeIndex";
	/**
	 * Names looked up by the plugin info tests, which can only find them once such plugins are
	 * installed on the server, for example by addPlugin.
	 */
	private static String analysisName = "CEDDExtractor";
	// 测试的cts
	private static QName ctsName = new QName("tt", "mm");
	// 测试使用的featureType
	private static QName string = new QName("tt", "string");
	/**
	 * Namespace tt and these local names match what init creates, so getCTS, getFeatureType,
	 * getCTSDefinition and getTaskCounter address that fixture.
	 */
	private static QName blob = new QName("tt", "blob");

	public static void print(Object s) {
		System.out.println(s);
	}

	/**
	 * Each create sits in its own try, so its failure is printed and setup goes on. The use and
	 * the insert are not guarded, so if either fails, the whole class aborts before any test runs.
	 */
	@BeforeClass
	public static void init() throws BlobException, Exception {
		udmsClient = new UDMSClient("admin", "<password>");
		statement = udmsClient.createStatement();
		// 创建命名空间
		try {
			statement.executeUpdate("create namespace tt");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// WebMediaDSv1 is created here but is neither switched to nor removed in this class.
			statement.executeUpdate("create namespace WebMediaDSv1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Later unqualified names such as mm, string and blob are given after this switch to tt,
		// so it must come before the feature type and CTS creates and the insert.
		statement.executeUpdate("use tt");
		// 创建featureType，及相关cts用于测试
		try {
			statement.executeUpdate("create featuretype string string");
			statement.executeUpdate("create featuretype blob blob");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// CTS mm declares features name and pp using the two feature types just created, so it
			// needs them to exist first.
			statement.executeUpdate("create cts mm feature (name string,pp blob)");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 插入数据用于测试
		statement.executeUpdate("insert into mm (name,pp) values ('meinv',@'d:/a.jpg')");
		// Read straight after the insert so it refers to the record just added, which getCDS then
		// fetches.
		cdsId = statement.getCDSId();
	}

	/**
	 * Removes records, then the CTS, then the feature types, then the namespace, the reverse of
	 * creation. None of these calls is guarded, so one failed delete skips all that follow.
	 */
	@AfterClass
	public static void end() throws BlobException, IOException, Exception {
		// 清除数据
		statement.executeUpdate("delete from mm");
		statement.executeUpdate("delete cts mm");
		statement.executeUpdate("delete featuretype string");
		statement.executeUpdate("delete featuretype blob");
		statement.executeUpdate("delete namespace tt");
	}

	@Test
	public void listNameSpace() throws SessionExpiredException,
			SessionNotFoundException {
		print(udmsClient.listNamespace());
	}

	@Test
	public void listCTS() throws SessionExpiredException,
			SessionNotFoundException, NameSpaceNotFoundException {
		print(udmsClient.listCTS("tt"));
	}

	@Test
	public void listFeatureType() throws SessionExpiredException,
			SessionNotFoundException, NameSpaceNotFoundException {
		print(udmsClient.listFeatureType("tt"));
	}

	@Test
	public void listAnalysisDefinition() throws SessionExpiredException,
			SessionNotFoundException, TaskModelException, DefinitionException {
		print(udmsClient.listAnalysisDefinition());
	}

	@Test
	public void listIndexDefinition() throws SessionExpiredException,
			SessionNotFoundException, TaskModelException, DefinitionException {
		print(udmsClient.listIndexDefinition());
	}

	@Test
	public void listAnalysisPlugin() throws SessionExpiredException,
			SessionNotFoundException {
		print(udmsClient.listAnalysisPlugin());
	}

	@Test
	public void listIndexPlugin() throws SessionExpiredException,
			SessionNotFoundException {
		print(udmsClient.listIndexPlugin());
	}

	@Test
	public void getCTS() throws NameSpaceNotFoundException,
			CTSNotFoundException, NotSetNameSpaceException, IOException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		print(udmsClient.getCTS(ctsName));
	}

	@Test
	public void getFeatureType() throws NameSpaceNotFoundException,
			FeatureTypeNotFoundException, NotSetNameSpaceException,
			SessionExpiredException, SessionNotFoundException {
		print(udmsClient.getFeatureType(string));
		print(udmsClient.getFeatureType(blob));
	}

	@Test
	public void getCDS() throws CDSNotFoundException, CDSLockedException,
			NameSpaceNotFoundException, CTSNotFoundException, TypeException,
			CDSException, IllegalFeatureValueException, IOException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		// cdsId is always set here, since a failed insert in init stops the class before any test.
		print(udmsClient.getCDS(cdsId.toString()));
	}

	/**
	 * Calls begin, rollback and commit in that order, and passes only if none of the three throws.
	 */
	@Test
	public void transaction() throws TransactionIdAssignException,
			TransactionException, SessionExpiredException,
			SessionNotFoundException, TransactionCommitFailException,
			TransactionRollbackFailException, NullTransactionException {
		udmsClient.beginTransaction();
		udmsClient.rollback();
		udmsClient.commit();
	}

	/**
	 * JUnit 4 does not guarantee method order, so the plugin info tests see these plugins only if
	 * this ran earlier or the plugins were already installed; nothing here removes them.
	 */
	@Test
	public void addPlugin() throws Exception {
		udmsClient.addPlugin("index", BTreeIndexPath);
		udmsClient.addPlugin("analysis", CEDDExtractorPath);
	}

	@Test
	public void importXML() throws Exception {
		print(udmsClient.importXML(indexXMLPath));
		print(udmsClient.importXML(analysisXMLPath));
		Thread.sleep(500);
	}

	@Test
	public void exportXML() throws ParseException, Exception {
		// Passes downPath and namespace tt to exportXML and prints what it returns.
		print(udmsClient.exportXML(downPath, "tt"));
	}

	@Test
	public void getCTSDefinition() throws IOException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		print(udmsClient.getCTSDefinition(ctsName));
	}

	@Test
	public void getDefinitionState() throws DefinitionNotFoundException,
			IOException, SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		// Both ids belong to the definitions in the files importXML loads, so the same ordering
		// caveat as for plugins applies.
		print(udmsClient.getDefinitionState(analysisDefinitionID));
		print(udmsClient.getDefinitionState(indexDefinitionID));
	}

	@Test
	public void getIndexPluginInfo() throws PluginPoolException, IOException,
			SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		print(udmsClient.getIndexPluginInfo(indexName));
	}

	@Test
	public void getAnalysisPluginInfo() throws PluginPoolException,
			IOException, SessionExpiredException, SessionNotFoundException,
			NoPermissionException {
		print(udmsClient.getAnalysisPluginInfo(analysisName));
	}

	@Test
	public void getTaskCounter() throws IOException, SessionExpiredException,
			SessionNotFoundException {
		// Prints directly rather than through print, which has the same effect.
		System.out.println(udmsClient.getTaskCounter(ctsName));
	}
}
