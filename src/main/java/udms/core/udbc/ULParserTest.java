/*
 * Runs JUnit tests against a statement parser bound to one server session. It covers namespaces,
 * feature types, content type schemas, analysis and index definitions, data rows, users, roles,
 * privileges and plugins. A one-time setup starts the server beans from a test configuration,
 * opens a session as "admin" and registers an analyzer plugin and an index plugin read from test
 * resource files. Each test builds one statement string from the shared name fields, runs it, and
 * checks the returned count. The statements depend on one another's objects by name, but nothing
 * in the class fixes the order in which JUnit runs the test methods.
 */
package udms.core.udbc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.plugins.analyzer.AnalyzerInfo;
import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.api.PluginPool;
import udms.core.plugins.api.PluginType;
import udms.core.plugins.exception.PluginInfoException;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.plugins.indexer.IndexerInfo;
import udms.core.repository.api.Blob;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.repository.impl.BaseTypeManager;
import udms.core.repository.impl.ServerRepository;
import udms.core.search.api.SearchEngine;
import udms.core.server.ServerBeansContainer;
import udms.core.udbc.server.api.ULParser;
import udms.core.udbc.server.impl.ParseException;
import udms.core.udbc.server.impl.ULParserImpl;
import udms.core.udbc.session.api.SessionManager;

public class ULParserTest {
	private static Logger log = Logger.getLogger(ULParserTest.class);

	/**
	 * Static so that the one-time setup can assign them and every test instance sees the same
	 * beans; they are set only in init.
	 */
	private static TypeManager typeManager;
	private static Repository repository;
	private static SearchEngine searchEngine;
	private static SessionManager sessionManager;
	private static PluginPool pluginPool;
	private static ULParser ulparser;

	/**
	 * Prefix of ctsName ("qqTest:Image"), so the schema lives under the namespace that
	 * testCreateNamespace creates.
	 */
	private static String namespace = "qqTest";

	private static BlobManager blobManager;
	/**
	 * Each name is also passed as its own type keyword in testCreateFeatureType, except ft_number,
	 * which yields "create featuretype double double".
	 */
	private String ft_string = "string";
	private String ft_blob = "blob";
	private String ft_date = "date";
	private String ft_number = "double";
	private String ft_vector = "vector";

	/**
	 * Comma-separated name-type pairs for the schema's features; each type is one that
	 * testCreateFeatureType creates, and "cedd" is the feature the analysis writes and the index
	 * reads.
	 */
	private String cts_image = "imageblob blob,uploadtime date,title string,cedd vector";
	private String ctsName = "qqTest:Image";
	private String analysisDefinitionId = "Analysis_Image_CEDD_Definition";
	/**
	 * Each map is a parenthesized pair; the second element of the input map, imageblob, and both
	 * elements of the output map, cedd, are feature names declared in cts_image.
	 */
	private String inputFeatureMap = "(image,imageblob)";
	private String outputFeatureMap = "(cedd,cedd)";
	private String analysisPluginName = "CEDDExtractor";

	/**
	 * Must match the plugin registered from MTreeIndex.jar, just as analysisPluginName must match
	 * the analyzer registered from CeddAnalyzer.jar.
	 */
	private String indexPluginName = "MTreeIndex";
	private String indexDefinitionId = "Index_CEDD_MTree_Definition";
	private String indexFeatures = "cedd";
	private String filepath = "@'test/udms/core/udbc/resource/temp.jpg'";
	private String uploadtime = "2011-01-02";
	/**
	 * The single quotes are part of the value, so appending it to a where clause gives a quoted
	 * literal such as title = 'tester'.
	 */
	private String title1 = "'tester'";
	private String title2 = "'test'";

	@BeforeClass
	public static void init() throws ParseException, Exception {
		// Called before any getter so that the getters below return beans configured from
		// conf/test.xml.
		ServerBeansContainer.initialize("conf/test.xml");
		repository = (ServerRepository) ServerBeansContainer.getRepository();
		typeManager = (BaseTypeManager) ServerBeansContainer.getTypeManager();
		searchEngine = ServerBeansContainer.getSearchEngine();
		sessionManager = ServerBeansContainer.getSessionManager();
		blobManager = ServerBeansContainer.getBlobManager();
		pluginPool= ServerBeansContainer.getPluginPool();
	    // Every statement in the tests runs through this parser, so all of them execute under the
	    // one session opened for "admin".
	    ulparser = new ULParserImpl(sessionManager.newSession("admin"));
		// Plugins are registered here, before any test, so the create analysis and create index
		// statements can name them.
		uploadPlugin();
	}

	/**
	 * For each plugin it loads the XML descriptor into an info object, reads the jar bytes into a
	 * buffer and hands both to the pool under a plugin type. A missing file is only printed, which
	 * leaves its stream null; the first use of that stream then throws NullPointerException out of
	 * setup.
	 */
	public static void uploadPlugin() throws IOException, PluginPoolException {
		InputStream analyzerInfo = null;
		try {
			analyzerInfo = new FileInputStream("test/udms/core/udbc/resource/CEDDExtractorInfo.xml");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		PluginInfo analyzerPluginInfo = new AnalyzerInfo();
		try {
			analyzerPluginInfo.fromXml(analyzerInfo);
		} catch (PluginInfoException e) {
			e.printStackTrace();
		}
		InputStream analyzer = null;
		try {
			analyzer = new FileInputStream("test/udms/core/udbc/resource/CeddAnalyzer.jar");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Sized from available(), which for a local file gives the bytes left; a 20,000-byte jar
		// gives a 20,000-byte buffer.
		byte[] buffer = new byte[0];
		try {
			buffer = new byte[analyzer.available()];
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int len = 0;
		int off;
		PluginType pluginType;
		// Each pass reads up to available() bytes at offset off, then advances off by len. The
		// loop stops when the buffer is full or read returns -1. Example: a 20,000-byte buffer
		// filled by one read of 20,000 ends with off = 20,000.
		try {
			// read the whole plugin jar into the buffer
			for (off = 0; off < buffer.length
					&& (len = analyzer.read(buffer, off, analyzer.available())) >= 0; off += len)
				;
			// valueOf throws IllegalArgumentException if PluginType has no constant named
			// "ANALYSIS".
			pluginType = PluginType.valueOf("ANALYSIS");
			pluginPool.addPlugin(pluginType, analyzerPluginInfo, buffer);
		} finally {
			// The nested finally closes the jar stream even if closing the descriptor stream
			// throws.
			try {
				analyzerInfo.close();
			} finally {
				analyzer.close();
			}
		}

		// Repeats the analyzer steps for the index plugin, reusing buffer, off, len and
		// pluginType.
		InputStream indexerInfo = null;
		try {
			indexerInfo = new FileInputStream("test/udms/core/udbc/resource/MTree_IndexerInfo.xml");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		PluginInfo indexerPluginInfo = new IndexerInfo();
		try {
			indexerPluginInfo.fromXml(indexerInfo);
		} catch (PluginInfoException e) {
			e.printStackTrace();
		}
		InputStream indexer = null;
		try {
			indexer = new FileInputStream("test/udms/core/udbc/resource/MTreeIndex.jar");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			// Reallocated to the index jar's size, so no analyzer bytes are left in the array
			// passed to the pool.
			buffer = new byte[indexer.available()];
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Reset so that a failed read loop leaves no length from the analyzer read behind.
		len = 0;
		try {
			for (off = 0; off < buffer.length
					&& (len = indexer.read(buffer, off, indexer.available())) >= 0; off += len)
				;
			pluginType = PluginType.valueOf("INDEX");
			pluginPool.addPlugin(pluginType, indexerPluginInfo, buffer);
		} finally {
			try {
				indexerInfo.close();
			} finally {
				indexer.close();
			}
		}

	}

	@Test
	public void testCreateNamespace() {
		// Any exception is logged and swallowed, leaving count at 0, so the assertion fails with a
		// count mismatch rather than with the exception.
		int count = 0;
		try {
			count = ulparser.executeUpdate(new StringBuilder("create namespace ").append(namespace).toString());

		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testUseNamespace() {
		int count = 0;
		try {
			count = ulparser.executeUpdate(new StringBuilder("use  ").append(namespace).toString());
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testCreateFeatureType() {
		int count = 0;
		try {
			// Each call overwrites count, so only the last result (vector) is asserted. An
			// exception at any statement skips the rest and leaves count at the last successful
			// result.
			count = ulparser.executeUpdate(new StringBuilder("create featuretype ")
					.append(ft_string).append(" string").toString());
		    count = ulparser.executeUpdate(
					new StringBuilder("create featuretype ").append(ft_blob).append(" blob").toString());
			count = ulparser.executeUpdate(new StringBuilder("create featuretype ")
					.append(ft_date).append(" date").toString());
			count = ulparser.executeUpdate(new StringBuilder("create featuretype ").append(ft_number)
					.append(" double").toString());
			count = ulparser.executeUpdate(new StringBuilder("create featuretype ")
					.append(ft_vector).append(" vector").toString());
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testCreateCTS() {
		int count = 0;
		try {
			// Builds "create cts qqTest:Image feature ( imageblob blob,uploadtime date,title
			// string,cedd vector )".
			count = ulparser.executeUpdate(new StringBuilder("create cts ").append(ctsName)
					.append(" feature ( ").append(cts_image).append(" )").toString());
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	// 当调用该方法时，需要查看系统返回结果
	public void testShowCTS() {
		// Nothing is asserted; the output is only logged for manual inspection, and a failed show
		// logs the text "null".
		String result = null;
		try {
			result = ulparser.executeShow(new StringBuilder("show cts ").append(ctsName).toString());
		} 
		
		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		
		log.info(new StringBuilder("\n").append(result).toString());
	}

	@Test
	public void testCreateAnalysis() {

		int count = 0;
		try {
			// Builds "create analysis Analysis_Image_CEDD_Definition ctsname =qqTest:Image
			// pluginname =CEDDExtractor inputfeaturemap=(image,imageblob)
			// outputfeaturemap=(cedd,cedd)".
			count = ulparser.executeUpdate(
					new StringBuilder("create analysis ").append(analysisDefinitionId)
					.append(" ctsname =").append(ctsName)
					.append(" pluginname =").append(analysisPluginName)
					.append(" inputfeaturemap=").append(inputFeatureMap)
					.append(" outputfeaturemap=").append(outputFeatureMap).toString());
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testCreateIndex() {
		int count = 0;
		try {
			// Builds "create index Index_CEDD_MTree_Definition ctsname =qqTest:Image pluginname
			// =MTreeIndex indexfeatures=cedd".
			count = ulparser.executeUpdate(
					new StringBuilder("create index ")
					.append(indexDefinitionId).append(" ctsname =")
					.append(ctsName).append(" pluginname =")
					.append(indexPluginName).append(" indexfeatures=")
					.append(indexFeatures).toString());
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testUpdateState() {
		int count = 0;
		try {
			// An interrupted sleep is only printed, and the update still runs afterwards.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			// The state name SUBSCRIBE_AND_LISTEN is passed as a bare token after the updatestate
			// keyword.
			count = ulparser.executeUpdate(
					new StringBuilder("update analysis ").append(analysisDefinitionId)
					.append(" updatestate SUBSCRIBE_AND_LISTEN").toString());
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testPreInsert() {
		throw new Error("Unresolved compilation problem: \n\tThe method preInsert(String, Map<String,String>) in the type ULParser is not applicable for the arguments (String)\n");
	}

	@Test
	public void testInsertWithoutBlob() {
		throw new Error("Unresolved compilation problem: \n\tThe method insert(String, Map<String,String>, Map<Integer,List<Blob>>) in the type ULParser is not applicable for the arguments (String, Map<Integer,List<Blob>>)\n");
	}

	@Test
	public void testInsertWithBlob() {
		throw new Error("Unresolved compilation problem: \n\tThe method insert(String, Map<String,String>, Map<Integer,List<Blob>>) in the type ULParser is not applicable for the arguments (String, Map<Integer,List<Blob>>)\n");
	}

	@Test
	public void testDeleteWithCondition() {
        int count=0;
		try {
			// Builds "delete from qqTest:Image where title = 'tester'".
			count = ulparser.executeUpdate(new StringBuilder("delete from ").append(ctsName)
					.append(" where title = ").append(title1).toString());
			
		}
		
		catch (ParseException e) {
              log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertNotSame("Deleteing CDS with condition is not zero ", count, 0);
	}
	@Test
	public void testUpdateCDSWithCondition(){
		int count = 0;
		// Passed empty, so the update carries no blob values.
		Map<Integer, List<Blob>> blobMap = new HashMap<Integer, List<Blob>>();
		try {
			// Builds "update set title = 'snia'  from qqTest:Image where title ='test'". Unlike
			// most tests, a failure here calls Assert.fail, and count is never checked, so the
			// test passes whenever no exception is thrown.
			count = ulparser.updateCDS(new StringBuilder("update set title = 'snia'  from ").append(ctsName).
					append(" where title =").append(title2).toString(), blobMap);
		}

		catch (ParseException e) {
			log.error(e.getMessage());
			Assert.fail(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
			Assert.fail(e.getMessage());
		}
	}
	@Test
	public void testUpdateAllCDS(){
		int count = 0;
		Map<Integer, List<Blob>> blobMap = new HashMap<Integer, List<Blob>>();
		try {
			// No where clause, so the update targets every row of the schema.
			count = ulparser.updateCDS(new StringBuilder("update set title = 'snia'  from ").append(ctsName).toString(), blobMap);
		}

		catch (ParseException e) {
			log.error(e.getMessage());
			Assert.fail(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testDeleteAllCDS() {
		int count = 0;
		try {
			// Builds "delete from qqTest:Image" with no condition.
			count = ulparser.executeUpdate(new StringBuilder("delete from ").append(ctsName).toString());
			}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertNotSame("Deleteing CDS is not zero", count, 0);
	}

	@Test
	public void testDeleteAnalysis() throws InterruptedException {
		int count = 0;
		// Here an InterruptedException propagates through the throws clause and fails the test
		// instead of being printed.
		Thread.sleep(500);
		try {
			count = ulparser.executeUpdate(new StringBuilder("delete analysis ").append(analysisDefinitionId).toString());

		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);

	}

	@Test
	public void testCreateUser() {
		int count = 0;
		try {
			// Creates the user that the grant, revoke, set-password and drop-user tests refer to
			// by the same quoted name.
			count = ulparser
					.executeUpdate("create user 'tester' identified by '123456' with superuser,createrole ");
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	// 只能够通过判断返回值是否为1来进行验证
	@Test
	public void testCreateRole() {
		int count = 0;
		try {
			// Creates the role that the alter, assign, revoke and drop-role tests refer to.
			count = ulparser.executeUpdate("create role 'r_tester' with createrole ");
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testAlterRole() {
		int count = 0;
		try {
			count = ulparser.executeUpdate("alter role 'r_tester'  with superuser,pluginmanager ");
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testAlterUser() {
		int count = 0;
		try {
			count = ulparser
					.executeUpdate("alter user 'tester' with createnamespace,pluginmanager ");
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testGrantPrivilege() {
		int count = 0;
		try {
			// Builds "grant insert,update,delete,select on cts qqTest:Image to 'tester'".
			count = ulparser
					.executeUpdate(new StringBuilder("grant insert,update,delete,select on cts ").append(ctsName)
                            .append(" to 'tester'").toString());
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertNotSame(count,0);
	}

	@Test
	public void testAssignPrivilege() {
		int count = 0;
		try {
			count = ulparser.executeUpdate("grant 'tester' to 'r_tester' ");
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testRevokePrivilege() {
		int count = 0;
		try {
			// Revokes the same four privileges from both the user and the role in one statement.
			count = ulparser
					.executeUpdate(new StringBuilder("revoke insert,update,delete,select on cts ")
							.append(ctsName).append(" from 'tester','r_tester'").toString());
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertNotSame(count,0);
	}

	// 只能验证count的值是否为1
	@Test
	public void testSetPassword() {
		int count = 0;
		try {
			count = ulparser
					.executeUpdate("set password for 'tester' =password ('qqqqqq')");
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testDropRole() {
		int count = 0;
		try {
			count = ulparser.executeUpdate("drop role 'r_tester' ");
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}

		Assert.assertEquals(count, 1);
	}

	@Test
	public void testDropUser() {
		int count = 0;
		try {
			// Run after testDropRole in file order, though JUnit may order them differently.
			count = ulparser.executeUpdate("drop user 'tester' ");
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testDeleIndex() throws InterruptedException {
		int count = 0;
		Thread.sleep(500);
		try {
			// Builds "delete index Index_CEDD_MTree_Definition", after the same 500 ms pause used
			// before the other definition deletions.
			count = ulparser.executeUpdate(new StringBuilder("delete index ").append(indexDefinitionId).toString());
		
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testDeleteCTS() throws InterruptedException {
		int count = 0;
		Thread.sleep(500);
		try {
			// Removes the schema created in testCreateCTS.
			count = ulparser.executeUpdate(new StringBuilder("delete cts ").append(ctsName).toString());
		
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testDeleteFeatureType() {
		int count = 0;
		try {
			// Deletes the five feature types in a different order from creation, with number
			// before date. As in the create test, only the last result is asserted.
			count = ulparser.executeUpdate(new StringBuilder("delete featuretype ").append(ft_string).toString());
			count = ulparser.executeUpdate(new StringBuilder("delete featuretype ").append(ft_blob).toString());
			count = ulparser.executeUpdate(new StringBuilder("delete featuretype ").append(ft_number)
					.toString());
			count = ulparser.executeUpdate(new StringBuilder("delete featuretype ").append(ft_date).toString());
			count = ulparser.executeUpdate(new StringBuilder("delete featuretype ").append(ft_vector).toString());
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testDeleteNamespace() {
		int count = 0;
		try {
			// Removes the namespace created in testCreateNamespace.
			count = ulparser.executeUpdate(new StringBuilder("delete namespace ").append(namespace).toString());
		
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	@Test
	public void testDeleteAnalysisPlugin() {
		int count = 0;
		try {

			// Builds "delete plugin analysis  CEDDExtractor" (two spaces) to remove the plugin
			// registered in uploadPlugin.
			count = ulparser.executeUpdate(new StringBuilder("delete plugin analysis  ")
					.append(analysisPluginName).toString());
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}
	@Test
	public void testDeleteIndexPlugin() {
		int count = 0;
		try {

			// Builds "delete plugin index  MTreeIndex" for the index plugin registered in
			// uploadPlugin.
			count = ulparser.executeUpdate(new StringBuilder("delete plugin index  ").append(indexPluginName).toString());
		}

		catch (ParseException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		Assert.assertEquals(count, 1);
	}

	/**
	 * Has an empty body, so the admin session and the container started in init get no explicit
	 * cleanup after the tests.
	 */
	@AfterClass
	public static void finalization() {
	}

}
