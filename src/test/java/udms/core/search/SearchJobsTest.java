/*
 * Runs whole search queries against a live bean container. setUp creates a namespace for this run
 * with two CTSs that hold the same rows. It registers the searcher and index plugins, defines
 * indexes on "indexed" and fills the index servers with those rows. It then polls until the engine
 * has bound a plugin to each indexed feature. Each test builds query XML with leaf and query,
 * feeds it to the engine as a UTF-8 stream and turns the returned ids back into row keys with
 * names. Most tests run the same query on both CTSs and expect equal answers, so the reading path
 * and the plugin path check each other.
 */
package udms.core.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.BTreeIndexServer;
import stubs.MTreeIndexServer;
import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.api.PluginPool;
import udms.core.plugins.api.PluginType;
import udms.core.plugins.api.PropertyValue;
import udms.core.plugins.impl.BasePluginInfo;
import udms.core.plugins.indexer.IndexerInfo;
import udms.core.plugins.searcher.SearcherInfo;
import udms.core.process.manager.MockIndexer;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.QName;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.impl.primitivevaluetype.IntegerValueType;
import udms.core.repository.impl.primitivevaluetype.VectorValueType;
import udms.core.search.api.ResultList;
import udms.core.search.api.SearchEngine;
import udms.core.search.impl.QueryCacheImpl;
import udms.core.search.impl.SearchEngine_Impl;
import udms.core.search.impl.btree_relevance.BTreeClient;
import udms.core.search.impl.btree_relevance.BTreeSearcher;
import udms.core.search.impl.mtree_relevance.MTreeSearcher;
import udms.core.search.impl.mtree_relevance.MtreeClient;
import udms.core.server.ServerBeansContainer;
import udms.core.udbc.server.impl.ConnectionImpl;
import udms.core.udbc.server.impl.CursorIdOrPrimitiveValueList;
import udms.core.udbc.server.impl.ULProcessorImpl;

/**
 * Needs the hosts. Builds the beans from conf/test.xml, makes two CTSs with the same rows in a
 * namespace of its own (dropped at the end) and runs queries, as the UL parser writes them,
 * through the search engine: on "plain" by reading the CDSs, on "indexed" through the B-tree and
 * M-tree searcher plugins, whose index servers are the stand-ins under stubs/ (filled here as the
 * index plugins would fill them).
 */
public class SearchJobsTest {
	/**
	 * The clock remainder keeps up to six digits, so each run most likely gets a namespace that
	 * earlier runs left unused; both CTS names are qualified with it.
	 */
	private static final String NS = "search" + System.currentTimeMillis() % 1000000;
	private static final String PLAIN = NS + ":plain", INDEXED = NS + ":indexed";
	/**
	 * Columns are name (the primary key), age, score and vec. The expected answers below are
	 * worked from these rows: the ages sum to 89, and age > 18 matches b, c and d.
	 */
	private static final Object[][] ROWS = { { "a", 18, 1.5, new double[] { 1, 0, 0 } },
			{ "b", 20, 2.5, new double[] { 0, 1, 0 } }, { "c", 21, 3.5, new double[] { 1, 1, 0 } },
			{ "d", 30, 4.5, new double[] { 0, 0, 1 } } };
	private static SearchEngine engine;
	private static Repository repository;
	private static TypeManager types;
	private static TaskModel model;
	/**
	 * Port 0 lets the system pick a free port for each server, read back later with getAddress.
	 */
	private static HttpServer btree, mtree;

	@BeforeClass
	public static void setUp() throws Exception {
		ServerBeansContainer.initialize("conf/test.xml");
		engine = ServerBeansContainer.getSearchEngine();
		repository = ServerBeansContainer.getRepository();
		types = ServerBeansContainer.getTypeManager();
		model = ServerBeansContainer.getTaskModel();
		types.createNameSpace(NS);
		// Each feature type is created once in the namespace and shared by both CTSs, so the two
		// have the same columns under the same names.
		String[][] features = { { "name", "STRING" }, { "age", "INTEGER" }, { "score", "DOUBLE" }, { "vec", "VECTOR" } };
		for (String[] f : features) {
			types.createFeatureType(types.newFeatureType(new QName(NS, f[0]), types.getValueType(f[1], false, false)));
		}
		for (String name : new String[] { PLAIN, INDEXED }) {
			CTS cts = types.newCTS(new QName(name));
			for (String[] f : features) {
				cts.addFeature(f[0], types.getFeatureTypeByName(new QName(NS, f[0])));
			}
			// The id strings are expected to end with an underscore and this key, which names()
			// relies on.
			cts.addPrimaryKey("name");
			types.createCTS(cts);
		}
		btree = BTreeIndexServer.start(0);
		mtree = MTreeIndexServer.start(0);
		PluginPool pool = ServerBeansContainer.getPluginPool();
		addPlugin(pool, PluginType.SEARCH, new SearcherInfo(), "BTreeSearcher", BTreeSearcher.class);
		addPlugin(pool, PluginType.SEARCH, new SearcherInfo(), "MTreeSearcher", MTreeSearcher.class);
		// The index plugins use MockIndexer, and the index servers are filled directly through the
		// clients below.
		addPlugin(pool, PluginType.INDEX, new IndexerInfo(), "BTreeIndex", MockIndexer.class);
		addPlugin(pool, PluginType.INDEX, new IndexerInfo(), "MTreeIndex", MockIndexer.class);
		Map<String, PropertyValue> btreeProps = new HashMap<String, PropertyValue>();
		btreeProps.put("btree.index.url", new PropertyValue("http://127.0.0.1:" + btree.getAddress().getPort()));
		Map<String, PropertyValue> mtreeProps = new HashMap<String, PropertyValue>();
		mtreeProps.put("mtree.index.url", new PropertyValue("http://127.0.0.1:" + mtree.getAddress().getPort()));
		mtreeProps.put("mtree.dist", new PropertyValue("CEDD_DIST"));
		// define returns the definition id, which the clients below use as the index name when
		// adding entries.
		String ageIndex = define("BTreeIndex", "age", btreeProps), vecIndex = define("MTreeIndex", "vec", mtreeProps);
		// an index that is no B-tree, so name is aggregated and sorted by reading
		define("MTreeIndex", "name", mtreeProps);
		// The clients post to the /update path of the same servers whose base URLs the definitions
		// carry.
		BTreeClient btreeClient = new BTreeClient("http://127.0.0.1:" + btree.getAddress().getPort() + "/update");
		MtreeClient mtreeClient = new MtreeClient("http://127.0.0.1:" + mtree.getAddress().getPort() + "/update");
		for (Object[] row : ROWS) {
			insert(PLAIN, row);
			// Only the ids of "indexed" are sent to the index servers, keyed by the id string, so
			// "plain" has no index entries and is answered by reading.
			String id = insert(INDEXED, row).toString();
			btreeClient.add(ageIndex, id, new IntegerValueType(), row[1]);
			mtreeClient.add(vecIndex, id, row[3], new VectorValueType(), "CEDD_DIST");
		}
		// Plugins are bound to features only some time after the definitions are added. Each
		// INDEXED_feature key is polled up to 100 times at 100 ms, about ten seconds. A timeout
		// does not fail here; the aggregates test checks the age binding itself.
		for (String feature : new String[] { "age", "vec", "name" }) {
			for (int i = 0; i < 100 && !SearchEngine_Impl.featurePluginMap.containsKey(INDEXED + "_" + feature); i++) {
				Thread.sleep(100);
			}
		}
	}

	/** The classes are on the class path, so the stored jar holds only a manifest. */
	private static void addPlugin(PluginPool pool, PluginType type, BasePluginInfo info, String name, Class<?> c) throws Exception {
		// A plugin of the same name that is already in the pool is kept and not added again.
		for (PluginInfo known : pool.getPluginInfoList(type)) {
			if (known.getPluginName().equals(name)) {
				return;
			}
		}
		info.setPluginName(name);
		info.setPluginPath(name);
		info.setClassName(c.getName());
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Closing the stream writes the manifest, so the bytes form a valid jar with no entries.
		new JarOutputStream(jar, new Manifest()).close();
		pool.addPlugin(type, info, jar.toByteArray());
	}

	private static String define(String plugin, String feature, Map<String, PropertyValue> properties) throws Exception {
		IndexDefinition index = new IndexDefinition();
		// The id embeds the namespace, so it differs on each run, for example
		// Index_search123456age.
		index.setDefinitionID("Index_" + NS + feature);
		index.setCTSName(INDEXED);
		index.setPluginName(plugin);
		index.setInputFeatures(Arrays.asList(feature));
		index.setPluginProp(properties);
		// as a caller that edits the returned map in place and sets it back
		index.setPluginProp(index.getPluginProp());
		model.addDefinition(index, new DefinitionState());
		return index.getDefinitionID();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// dropping the namespace marks its definitions DELETE_REQUESTED, for a job master to finish
		PluginPool pool = ServerBeansContainer.getPluginPool();
		// The plugins are deleted by name, so the next run registers them afresh instead of
		// reusing them through the check in addPlugin.
		pool.deletePlugin(PluginType.SEARCH, "BTreeSearcher");
		pool.deletePlugin(PluginType.SEARCH, "MTreeSearcher");
		pool.deletePlugin(PluginType.INDEX, "BTreeIndex");
		pool.deletePlugin(PluginType.INDEX, "MTreeIndex");
		// stop(0) closes each server without waiting for open exchanges to finish.
		btree.stop(0);
		mtree.stop(0);
		types.dropNameSpace(NS);
	}

	/**
	 * Features are set by position from the row, so a shorter row leaves the trailing features
	 * unset, as the inserts of e and n do. Returns the id the repository assigned.
	 */
	private static CDSId insert(String cts, Object[] row) throws Exception {
		CDS cds = repository.newCDS();
		cds.setCTS(types.getCTSByName(new QName(cts)));
		String[] names = { "name", "age", "score", "vec" };
		for (int i = 0; i < row.length; i++) {
			cds.setFeature(names[i], row[i]);
		}
		return repository.create(cds, null).getId();
	}

	/** A condition leaf as the UL parser writes it. */
	static String leaf(String feature, String op, String value, String weight) {
		// Only "<" is escaped, because a raw "<" is not allowed in an XML attribute; ">" and ">="
		// pass unchanged. A null weight leaves out myWeight.
		return "<Condition featurename=\"" + feature + "\" op1=\"" + op.replace("<", "&lt;") + "\""
				+ (weight == null ? "" : " myWeight=\"" + weight + "\"") + ">" + value + "</Condition>";
	}

	static String query(String cts, String attributes, String conditions) {
		// The attributes go in unchanged, for example topn="10"; an empty conditions string gives
		// a query with no condition.
		return "<SearchFormat namespace=\"" + NS + "\" ctsname=\"" + cts + "\" " + attributes + ">" + conditions
				+ "</SearchFormat>";
	}

	static ByteArrayInputStream stream(String query) throws Exception {
		return new ByteArrayInputStream(query.getBytes("UTF-8"));
	}

	/** The key (name) of each id, in order. */
	static List<String> names(ResultList rl) {
		List<String> names = new ArrayList<String>();
		for (CDSId id : rl.getIdList()) {
			// Keeps the text after the last underscore, so an id ending in "_c" gives "c".
			names.add(id.toString().substring(id.toString().lastIndexOf('_') + 1));
		}
		return names;
	}

	static String sorted(List<String> names) {
		// Sorts in place, for assertions where the order of the results is not checked.
		Collections.sort(names);
		return names.toString();
	}

	@Test
	public void andOrConditionsWithWeightsGiveTheMatchesInScoreOrder() throws Exception {
		// The AND group matches b (20, 2.5) and c (21, 3.5); the OR with age < 19 adds a, which
		// gives [a, b, c].
		String and = "<Group aggregateFunction=\"AND\" myWeight=\"2\">" + leaf("age", ">=", "20", null)
				+ leaf("score", "<", "4", null) + "</Group>";
		for (String cts : new String[] { PLAIN, INDEXED }) {
			ResultList rl = engine.service(stream(query(cts, "aggregateFunction=\"OR\" topn=\"10\"",
					and + leaf("age", "<", "19", "0.5"))));
			assertEquals("[a, b, c]", sorted(names(rl)));
			// Each id must carry a score, and the scores must not increase down the list.
			assertEquals(rl.getIdList().size(), rl.getScoreList().size());
			for (int i = 1; i < rl.getScoreList().size(); i++) {
				assertTrue(rl.getScoreList().get(i - 1) >= rl.getScoreList().get(i));
			}
		}
	}

	@Test
	public void aPreparedQueryRunsAgainWithOtherItems() throws Exception {
		// The item passed to service replaces the prepared condition value 0. With 18 the test
		// expects age > 18 (b, c, d), and with 21 only d (30).
		UUID prepared = ((SearchEngine_Impl) engine).addPrepareMap(stream(query(PLAIN, "topn=\"10\"", leaf("age", ">", "0", null))));
		assertEquals("[b, c, d]", sorted(names(engine.service(prepared, Arrays.asList("18")))));
		assertEquals("[d]", sorted(names(engine.service(prepared, Arrays.asList("21")))));
	}

	@Test
	public void pagesAndCountCoverEveryMatch() throws Exception {
		for (String cts : new String[] { PLAIN, INDEXED }) {
			String single = query(cts, "topn=\"10\"", leaf("age", ">", "18", null));
			String and = query(cts, "topn=\"10\"", leaf("age", ">", "18", null) + leaf("score", "<", "9", null));
			for (String q : new String[] { single, and }) {
				List<String> all = new ArrayList<String>();
				// Pages of size 2 starting at 0, 2 and 4 over three matches hold 2, 1 and 0 ids,
				// and their union must be exactly b, c and d with none repeated.
				for (int begin = 0; begin < 6; begin += 2) {
					ResultList page = engine.service(stream(q), null, begin, 2);
					assertEquals(begin == 0 ? 2 : begin == 2 ? 1 : 0, page.getIdList().size());
					all.addAll(names(page));
				}
				assertEquals("[b, c, d]", sorted(all));
				// count must agree with the total gathered over the pages.
				assertEquals(3, engine.count(stream(q)));
			}
		}
	}

	private static Object function(String cts, String function, String column, String conditions) throws Exception {
		ResultList rl = engine.service(stream(query(cts, "function=\"" + function + "\" columns=\"" + column + "\"", conditions)));
		// The aggregate value is the first entry of the function result.
		return rl.getFunctionResult().get(0);
	}

	/** On "indexed" the age column is answered by the B-tree searcher, on "plain" by reading. */
	@Test
	public void aggregatesAndOrderByWithAndWithoutTheBTreeSearcher() throws Exception {
		// Fails if the poll in setUp ran out before the B-tree searcher was bound to the age
		// column of "indexed".
		assertTrue(SearchEngine_Impl.featurePluginMap.get(INDEXED + "_age").searchers.get(0) instanceof BTreeSearcher);
		for (String cts : new String[] { PLAIN, INDEXED }) {
			// Averages come back whole: 89 / 4 = 22.25 is expected as 22, and the ages 20, 21 and
			// 30 under score > 2 give 71 / 3 = 23.67, expected as 23.
			assertEquals(22, function(cts, "AVG", "age", ""));
			assertEquals(89, function(cts, "SUM", "age", ""));
			assertEquals(30, function(cts, "MAX", "age", ""));
			assertEquals(18, function(cts, "MIN", "age", ""));
			// All four ages differ, so COUNT, COUNTSTAR and COUNTDISTINCT all give 4.
			assertEquals(4, function(cts, "COUNT", "age", ""));
			assertEquals(4, function(cts, "COUNTSTAR", "*", ""));
			assertEquals(4, function(cts, "COUNTDISTINCT", "age", ""));
			assertEquals(23, function(cts, "AVG", "age", leaf("score", ">", "2", null)));
			// score < 4 together with age > 18 leaves b and c, so the maximum age is 21.
			assertEquals(21, function(cts, "MAX", "age", leaf("score", "<", "4", null) + leaf("age", ">", "18", null)));
			assertEquals(23, function(cts, "AVG", "age", leaf("age", ">", "18", null)));
			assertEquals("[d, c, b, a]", names(engine.service(stream(query(cts, "orderbycolumns=\"age\" sort=\"DESC\"", "")))).toString());
			assertEquals("[b, c, d]", names(engine.service(stream(query(cts, "orderbycolumns=\"age\" sort=\"ASC\"",
					leaf("age", ">", "18", null) + leaf("score", "<", "9", null))))).toString());
			// start and end count the ordered matches [b, c, d] from zero and both ends are kept,
			// so 1 to 2 gives [c, d].
			assertEquals("[c, d]", names(engine.service(stream(query(cts, "orderbycolumns=\"age\" sort=\"ASC\" start=\"1\" end=\"2\"",
					leaf("age", ">", "18", null) + leaf("score", "<", "9", null))))).toString());
			assertEquals(3, function(cts, "COUNT", "name", leaf("age", ">", "18", null) + leaf("score", "<", "9", null)));
			assertEquals("[d, c, b, a]", names(engine.service(stream(query(cts, "orderbycolumns=\"name\" sort=\"DESC\"", "")))).toString());
			assertEquals("[b, c, d]", names(engine.service(stream(query(cts, "orderbycolumns=\"name\" sort=\"ASC\"",
					leaf("age", ">", "18", null) + leaf("score", "<", "9", null))))).toString());
		}
	}

	@Test
	public void nearestNeighboursComeFromTheMTreeSearcher() throws Exception {
		// The LIKE operand names row a of "indexed" as the example. With topn 2 the test expects a
		// itself first and then c, and a must have the strictly higher score.
		String example = "<Condition blobfeaturename=\"vec\" op1=\"LIKE\">UDMS." + INDEXED + "_a</Condition>";
		ResultList rl = engine.service(stream(query(INDEXED, "topn=\"2\"", example)));
		assertEquals("[a, c]", names(rl).toString());
		assertTrue(rl.getScoreList().get(0) > rl.getScoreList().get(1));
	}

	/** As a client's query: through ULProcessorImpl, whose cache an insert into the CTS clears. */
	@Test
	public void aQueryIsServedFromTheCacheUntilAnInsert() throws Exception {
		UUID session = ConnectionImpl.instance.open("admin", "123");
		// The key written here must equal the one the processor builds from this query text, or
		// the planted entry below would never be returned.
		String select = "select avg(age) from " + PLAIN, key = NS + "_select~avg(age)~from~plain";
		QueryCacheImpl cache = ServerBeansContainer.getQueryCacheImpl();
		CursorIdOrPrimitiveValueList first = ULProcessorImpl.instance.executeQuery(session, select, new HashMap<String, Blob>());
		assertEquals(22, first.aggResults.get(0));
		// The result is overwritten and stored back under the key, so a second query that returns
		// -1 shows it came from the cache and was not recomputed.
		first.aggResults.set(0, -1);
		cache.insert(key, first);
		assertEquals(-1, ULProcessorImpl.instance.executeQuery(session, select, new HashMap<String, Blob>()).aggResults.get(0));
		// Row e has only name and age. After the insert the cache entry must be gone, and the
		// average becomes 121 / 5 = 24.2, expected as 24.
		CDSId e = insert(PLAIN, new Object[] { "e", 32 });
		try {
			assertEquals(null, cache.search(key));
			assertEquals(24, ULProcessorImpl.instance.executeQuery(session, select, new HashMap<String, Blob>()).aggResults.get(0));
		} finally {
			// Deleting e brings back the four rows that the other tests expect.
			repository.delete(e);
		}
	}

	/** DOUBLE's lowest bound lies below zero, so the maximum of negative values is found. */
	@Test
	public void theMaximumOfNegativeDoublesIsFound() throws Exception {
		// n is the only row with age over 35, so the maximum score over the matches is its -1.5.
		CDSId n = insert(PLAIN, new Object[] { "n", 40, -1.5 });
		try {
			assertEquals(-1.5, function(PLAIN, "MAX", "score", leaf("age", ">", "35", null)));
		} finally {
			repository.delete(n);
		}
	}

	@Test(expected = CTSNotFoundException.class)
	public void anUnknownCtsIsAnError() throws Exception {
		// No CTS named nosuch was created in the namespace.
		engine.service(stream(query(NS + ":nosuch", "", leaf("age", ">", "18", null))));
	}
}
