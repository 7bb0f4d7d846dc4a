/*
 * Runs UL statements inside this JVM against the server beans. namespace initializes the beans
 * from conf/test.xml, takes the processor singleton, opens an admin session and seeds a person CTS
 * with three rows. Tests share that session and processor. rows turns a query into maps keyed by
 * name: it executes the query and fetches up to 100 rows from its cursor. Tests open their own
 * sessions where they need a separate namespace choice, transaction or user, and the namespace is
 * deleted with cascade after the class.
 */
package udms.core.udbc.server.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.log.exception.NullTransactionException;
import udms.core.plugins.analyzer.AnalyzerInfo;
import udms.core.plugins.impl.BasePluginInfo;
import udms.core.plugins.searcher.SearcherInfo;
import udms.core.process.UpperAnalyzer;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.repository.api.Blob;
import udms.core.repository.api.QName;
import udms.core.search.impl.btree_relevance.BTreeSearcher;
import udms.core.server.ServerBeansContainer;
import udms.core.security.accesscontrol.exception.NoPermissionException;

/**
 * UL statements as a client's reach the server: through ULProcessorImpl on a session opened with
 * the seeded admin. Needs the hosts (HBase with ZooKeeper, MariaDB). Works in a namespace of its
 * own, dropped at the end.
 */
public class ULStatementTest {
	/**
	 * The full millisecond clock, so the namespace name differs on every run.
	 */
	private static final String NS = "ul" + System.currentTimeMillis();
	private static ULProcessorImpl ul;
	private static UUID admin;

	@BeforeClass
	public static void namespace() throws Exception {
		ServerBeansContainer.initialize("conf/test.xml");
		// The singletons are read only after initialize has run.
		ul = ULProcessorImpl.instance;
		// Every admin statement in the class runs on this one session.
		admin = ConnectionImpl.instance.open("admin", "123");
		update(admin, "create namespace " + NS);
		update(admin, "use " + NS);
		update(admin, "create featuretype s string");
		update(admin, "create featuretype i integer");
		// A two-element int vector, which rows returns as an int[].
		update(admin, "create featuretype v vector int (2)");
		update(admin, "create cts person feature (name s, age i, pos v)");
		for (String row : new String[] { "('aaa', 18, (1,2))", "('bbb', 20, (3,4))", "('ccc', 21, (5,6))" }) {
			String insert = "insert into person (name,age,pos) values " + row;
			// Rows without a blob feature need no blob slots, so preInsert gives an empty map and
			// insert is passed an empty one.
			assertTrue(ul.preInsert(admin, insert).isEmpty());
			assertNotNull(ul.insert(admin, insert, new HashMap<Integer, List<Blob>>()));
		}
	}

	@AfterClass
	public static void drop() throws Exception {
		update(admin, "delete namespace " + NS + " cascade");
	}

	private static int update(UUID session, String statement) throws Exception {
		return ul.executeUpdate(session, statement);
	}

	/** The rows a query returns by name, each as its features by name. */
	private static Map<String, Map<String, Object>> rows(UUID session, String query) throws Exception {
		// The blob map is empty because no query here binds a blob.
		CursorIdOrPrimitiveValueList result = ul.executeQuery(session, query, new HashMap<String, Blob>());
		Map<String, Map<String, Object>> rows = new TreeMap<String, Map<String, Object>>();
		// At most 100 rows are fetched, more than any table in this class holds.
		for (List<Object> row : ul.fetch(session, result.cursorId, 100)) {
			Map<String, Object> features = new HashMap<String, Object>();
			for (int i = 0; i < result.featureNames.size(); i++) {
				features.put(result.featureNames.get(i), row.get(i + 1)); // a row starts with the CDS id
			}
			// A TreeMap keyed by the name feature, so keySet lists names sorted, e.g. [aaa, ccc];
			// two rows with one name would keep only the last.
			rows.put((String) features.get("name"), features);
		}
		return rows;
	}

	/** The cache key is built from the statement text, whatever its literals hold. */
	@Test
	public void queriesWithLongNonAsciiOrBracketedLiteralsAreServed() throws Exception {
		// new char[80] is all '\0', so the replace gives 80 copies of one CJK character.
		String longText = new String(new char[80]).replace("\0", "\u4e2d");
		assertTrue(rows(admin, "select from person where name = '" + longText + "'").isEmpty());
		// An unbalanced bracket and a colon inside a literal.
		assertTrue(rows(admin, "select from person where name = '(x:y'").isEmpty());
	}

	@Test
	public void definitionsChangeTheTypes() throws Exception {
		assertEquals(1, update(admin, "create cts book feature (title s) primary key (title)"));
		assertEquals(1, update(admin, "alter cts book add feature (pages i)"));
		// Checked on the type manager directly, not through UL.
		assertTrue(ServerBeansContainer.getTypeManager().getCTSByName(new QName(NS, "book")).getFeatures()
				.containsKey("pages"));
		assertTrue(ul.executeShow(admin, "list cts").contains(NS + ":book"));
		assertEquals(1, update(admin, "delete cts book"));
		// list cts with a namespace argument, next to the form above that has none.
		assertTrue(!ul.executeShow(admin, "list cts " + NS).contains(NS + ":book"));
	}

	@Test
	public void rowsAreQueriedUpdatedAndDeleted() throws Exception {
		// Ages 20 and 21 match, so the keys sort as bbb, ccc.
		assertEquals("[bbb, ccc]", rows(admin, "select from person where age >= 20").keySet().toString());
		String set = "update set age = 30 from person where name = 'aaa'";
		// No blob slots for this update, as with the seeded inserts.
		assertTrue(ul.preUpdate(admin, set).isEmpty());
		assertEquals(1, ul.updateCDS(admin, set, new HashMap<Integer, List<Blob>>()));
		// The qualified NS:person form, plus an or branch whose name matches nothing.
		assertEquals("[aaa]", rows(admin, "select from " + NS + ":person where age > 25 or name = 'zzz'").keySet().toString());
		assertEquals(1, update(admin, "delete from person where name = 'bbb'"));
		Map<String, Map<String, Object>> rows = rows(admin, "select name, pos from person");
		assertEquals("[aaa, ccc]", rows.keySet().toString());
		assertArrayEquals(new int[] { 5, 6 }, (int[]) rows.get("ccc").get("pos"));
	}

	@Test
	public void grantLetsAUserQueryAndRevokeStopsIt() throws Exception {
		// A user name built from the namespace, so it differs on every run.
		String user = "u" + NS;
		update(admin, "create user '" + user + "' identified by 'pw'");
		try {
			update(admin, "grant select on cts person to '" + user + "'");
			// A session opened after the grant.
			UUID session = ConnectionImpl.instance.open(user, "pw");
			update(session, "use " + NS);
			assertTrue(rows(session, "select from person").containsKey("ccc"));
			update(admin, "revoke select on cts person from '" + user + "'");
			// A new session opened after the revoke.
			UUID revoked = ConnectionImpl.instance.open(user, "pw");
			try {
				rows(revoked, "select from " + NS + ":person");
				fail("revoked privilege still lets the user query");
			} catch (NoPermissionException expected) {
			}
			// Takes a row id from the admin's cursor: fetch one row and read its first column, the
			// CDS id.
			String id = ul.fetch(admin, ul.executeQuery(admin, "select from person", new HashMap<String, Blob>()).cursorId, 1).get(0).get(0).toString();
			try {
				ul.getBlob(revoked, id, "name");
				fail("blobs read without a privilege");
			} catch (NoPermissionException expected) {
			}
			try {
				update(revoked, "alter cts " + NS + ":person delete feature (age)");
				fail("features dropped without a privilege");
			} catch (NoPermissionException expected) {
			}
		} finally {
			// Dropped in finally, so a failed assertion does not leave the user behind.
			update(admin, "drop user '" + user + "'");
		}
	}

	@Test
	public void transactionIsKeptOnTheSession() throws Exception {
		// Its own session, so the transaction stays off the shared admin session.
		UUID session = ConnectionImpl.instance.open("admin", "123");
		update(session, "begin transaction");
		// The transaction id lives on the session: begin sets it and commit clears it.
		assertNotNull(ServerBeansContainer.getSessionManager().getSession(session).getTransactionId());
		update(session, "commit");
		assertNull(ServerBeansContainer.getSessionManager().getSession(session).getTransactionId());
		try {
			update(session, "rollback");
			fail("rollback without a transaction");
		} catch (NullTransactionException expected) {
		}
	}

	/** A delete rolled back on a CTS whose name holds '_' is found again by the select run inside the transaction. */
	@Test
	public void rollbackRestoresRowsToARepeatedSelect() throws Exception {
		// The underscore in b_doc is the case this test covers.
		update(admin, "create cts b_doc feature (name s)");
		String insert = "insert into b_doc (name) values ('cora')";
		// Inserted on the admin session, outside the transaction.
		ul.insert(admin, insert, new HashMap<Integer, List<Blob>>());
		UUID session = ConnectionImpl.instance.open("admin", "123");
		update(session, "use " + NS);
		String select = "select from b_doc where name = 'cora'";
		update(session, "begin transaction");
		assertEquals(1, update(session, "delete from b_doc where name = 'cora'"));
		// Inside the transaction, the delete is visible to the same session's select.
		assertTrue(rows(session, select).isEmpty());
		update(session, "rollback");
		assertEquals("[cora]", rows(session, select).keySet().toString());
	}

	@Test
	public void keyLookupOnARowAccessCtsHitsOneRow() throws Exception {
		// A primary key on name, created for rowaccess.
		update(admin, "create cts dmrow feature (name s) primary key (name) for rowaccess");
		for (String name : new String[] { "ant", "bee", "cat", "dog" })
			ul.insert(admin, "insert into dmrow (name) values ('" + name + "')", new HashMap<Integer, List<Blob>>());
		// An equality on the key returns only that row.
		assertEquals("[cat]", rows(admin, "select from dmrow where name = 'cat'").keySet().toString());
		assertEquals(1, update(admin, "delete from dmrow where name = 'cat'"));
		assertEquals("[ant, bee, dog]", rows(admin, "select from dmrow").keySet().toString());
	}

	/** Definitions are shown by the name they were created with; search plugins are listed, shown and deleted. */
	@Test
	public void definitionsByNameAndSearchPluginsInUL() throws Exception {
		String up = NS + "Up", find = NS + "Find";
		// Both plugins are registered through addPlugin with a jar that holds only a manifest.
		plugin(new AnalyzerInfo(), up, UpperAnalyzer.class);
		plugin(new SearcherInfo(), find, BTreeSearcher.class);
		String create = "create analysis " + NS + "a ctsname = person pluginname = " + up
				+ " inputfeaturemap = (in, name) outputfeaturemap = (out, name)";
		// the pool and the model learn of new entries through ZooKeeper
		for (int i = 0; i < 100 && (!ul.executeShow(admin, "list plugin search").contains(find) || !ul.executeShow(admin, "list plugin analysis").contains(up)); i++)
			Thread.sleep(100);
		// Reached once both lists show the new names, or after about 10 s of polling.
		assertTrue(ul.executeShow(admin, "show plugin search " + find).contains(find));
		assertEquals(1, update(admin, create));
		// list reads the stored definitions, show the task model's cache, which follows later
		String shown = null;
		// show throws DefinitionNotFoundException until the cache catches up; it is retried up to
		// 100 times, 100 ms apart.
		for (int i = 0; i < 100 && shown == null; i++) {
			try {
				shown = ul.executeShow(admin, "show analysis " + NS + "a");
			} catch (DefinitionNotFoundException e) {
				Thread.sleep(100);
			}
		}
		// The shown text names the definition with the Analysis_ prefix.
		assertTrue(shown.contains("Analysis_" + NS + "a"));
		// The definition is deleted before the plugins.
		update(admin, "delete analysis " + NS + "a");
		update(admin, "delete plugin search " + find);
		update(admin, "delete plugin analysis " + up);
	}

	/** The class is on the class path, so the stored jar holds only a manifest. */
	private static void plugin(BasePluginInfo info, String name, Class<?> c) throws Exception {
		// Name and path are both set to the given name.
		info.setPluginName(name);
		info.setPluginPath(name);
		info.setClassName(c.getName());
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, new Manifest()).close();
		ul.addPlugin(admin, info, jar.toByteArray());
	}

	@Test
	public void syntaxErrorsNameTheirPlace() throws Exception {
		try {
			// The parse error's message must give its position.
			update(admin, "create namespace");
			fail("statement without a name accepted");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("line 1, column 16"));
		}
		try {
			// A double quote is not a token, so the lexer throws TokenMgrError. "show cts " is 9
			// characters, so the quote stands at column 10.
			ul.executeShow(admin, "show cts \"person\"");
			fail("bad character accepted");
		} catch (TokenMgrError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("column 10"));
		}
	}
}
