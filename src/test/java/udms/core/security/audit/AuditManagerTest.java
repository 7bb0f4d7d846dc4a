/*
 * Tests AuditManager against live HBase and ZooKeeper. It turns auditing on and off for a CTS,
 * appends audit entries and queries them by user and by operation. It also checks that a second
 * manager on its own ZooKeeper connection picks up a setting changed through the first, as another
 * server would.
 */
package udms.core.security.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * Needs HBase with its ZooKeeper on 127.0.0.1:2181. Uses the tables AuditConf and Audit with
 * collection-set names of its own.
 */
public class AuditManagerTest {
	private static ZooKeeperItf zk1, zk2;
	private static HBaseTableFactory factory;

	@BeforeClass
	public static void setUp() throws Exception {
		zk1 = ZkUtil.connect("127.0.0.1:2181", 30000);
		// Two separate connections let the two managers in otherServerReloadsAuditSettings act as
		// two servers.
		zk2 = ZkUtil.connect("127.0.0.1:2181", 30000);
		// ServerPublish creates the signal node on a running server.
		ZkUtil.createPath(zk1, "/udms/AuditConf");
		factory = new HBaseTableFactory("127.0.0.1", "2181");
	}

	@AfterClass
	public static void tearDown() {
		zk1.close();
		zk2.close();
	}

	@Test
	public void auditOnRecordsInsertAndAuditOffStopsIt() throws Exception {
		AuditManager audit = new AuditManager(factory, zk1);
		String cts = "auditns:audited" + System.nanoTime();
		audit.setAuditOn(cts, true);
		// as UDMSWrapper does after an insert
		assertTrue(audit.auditOrNot(cts, "bob", AuditOperationType.INSERT));
		audit.append(cts, System.currentTimeMillis(), "bob", "cds1", AuditOperationType.INSERT);

		ResultSet byUser = audit.auditResultByUser(cts, "bob");
		assertEquals(1, byUser.size());
		assertEquals("cds1", byUser.first().getCdsId());
		// The CTS name is new on each run, so this is the only INSERT entry so far.
		assertEquals(1, audit.auditResultByOperation(cts, AuditOperationType.INSERT).size());
		// entries appended within the same millisecond each keep their own row
		for (int i = 0; i < 50; i++)
			audit.append(cts, System.currentTimeMillis(), "eve", "cds" + i, AuditOperationType.INSERT);
		assertEquals(50, audit.auditResultByUser(cts, "eve").size());

		audit.setAuditOn(cts, false);
		assertFalse(audit.auditOrNot(cts, "bob", AuditOperationType.INSERT));
	}

	@Test
	public void otherServerReloadsAuditSettings() throws Exception {
		AuditManager here = new AuditManager(factory, zk1);
		AuditManager other = new AuditManager(factory, zk2);
		String cts = "auditns:watched" + System.nanoTime();
		here.setAuditOn(cts, true);
		// Polls up to 100 times at 100 ms, about ten seconds, for the change to reach the other
		// manager.
		for (int i = 0; i < 100 && !other.isAuditOn(cts); i++)
			Thread.sleep(100);
		try {
			assertTrue(other.isAuditOn(cts));
		} finally {
			// Auditing is turned off again whatever the outcome of the assertion.
			here.setAuditOn(cts, false);
		}
	}
}
