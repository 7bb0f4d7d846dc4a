/*
 * Exercises the HBase transaction layer against a live cluster. Each test writes rows into the CDS
 * data table and logs the old values through Transaction.writeAheadLog, as HBaseStoreAccess does.
 * It then commits, rolls back, or leaves a stale lock for TransactionMaster to clear. All tests
 * share one ZooKeeper session and one TransactionManager, set up and closed once. Every row made
 * is recorded in rows so tearDown can delete it.
 */
package udms.core.log.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;

/**
 * Needs HBase with its ZooKeeper on 127.0.0.1:2181. Writes rows of its own into the CDS table the
 * way HBaseStoreAccess does under a transaction, and deletes them afterwards.
 */
public class TransactionTest {
	private static final byte[] DATA = Bytes.toBytes(HBaseTableFactory.CDS_Cf.DATA.name);
	private static final byte[] F = Bytes.toBytes("f1");
	/**
	 * The list is static because the class-level setup and teardown are static, and it collects
	 * rows from every test.
	 */
	private static final List<byte[]> rows = new ArrayList<byte[]>();
	private static ZooKeeperItf zk;
	private static HBaseTableFactory factory;
	private static TransactionManager tm;
	private static HTableInterface cds;

	@BeforeClass
	public static void setUp() throws Exception {
		zk = ZkUtil.connect("127.0.0.1:2181", 30000);
		factory = new HBaseTableFactory("127.0.0.1", "2181");
		tm = new TransactionManager(zk, factory);
		cds = tm.getDataTable();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		for (byte[] row : rows)
			cds.delete(new Delete(row));
		zk.close();
	}

	private static byte[] newRow(String value) throws IOException {
		// The nanoTime suffix keeps row keys distinct between tests and between runs.
		byte[] row = Bytes.toBytes("test.ns:cds_" + System.nanoTime());
		rows.add(row);
		cds.put(new Put(row).add(DATA, F, Bytes.toBytes(value)));
		return row;
	}

	private static String read(byte[] row) throws IOException {
		return Bytes.toString(cds.get(new Get(row)).getValue(DATA, F));
	}

	/** An update as HBaseStoreAccess makes it: write-ahead log with the old value, then the put. */
	private static boolean write(Transaction trx, byte[] row, String value) throws IOException {
		// BYTES_COMPARATOR makes the map compare byte[] keys by content rather than by reference.
		Map<byte[], byte[]> old = new TreeMap<byte[], byte[]>(Bytes.BYTES_COMPARATOR);
		old.put(F, cds.get(new Get(row)).getValue(DATA, F));
		// false means another transaction holds the row's lock. The put is then skipped, so the
		// row keeps the other transaction's value.
		if (!trx.writeAheadLog(OperationType.UPDATE, row, old))
			return false;
		cds.put(new Put(row).add(DATA, F, Bytes.toBytes(value)));
		return true;
	}

	@Test
	public void commitKeepsAndRollbackUndoesWrite() throws Exception {
		byte[] row = newRow("v0");
		Transaction t1 = new Transaction(tm);
		assertTrue(write(t1, row, "v1"));
		t1.commit();
		assertEquals("v1", read(row));
		// Both commit and rollback must release the row lock.
		assertNull(tm.getLockManger().getLock(row));

		Transaction t2 = new Transaction(tm);
		assertTrue(write(t2, row, "v2"));
		t2.rollback();
		assertEquals("v1", read(row));
		assertNull(tm.getLockManger().getLock(row));
	}

	@Test
	public void rolledBackDeleteRestoresACtsNameHoldingUnderscores() throws Exception {
		// The test expects the restored CTS name to be this key without its UDMS. prefix and its
		// final _<nanos> part. The underscore inside b_doc must survive.
		byte[] row = Bytes.toBytes("UDMS.ns:b_doc_" + System.nanoTime());
		rows.add(row);
		cds.put(new Put(row).add(DATA, F, Bytes.toBytes("v0")));
		Transaction t = new Transaction(tm);
		Map<byte[], byte[]> old = new TreeMap<byte[], byte[]>(Bytes.BYTES_COMPARATOR);
		old.put(F, Bytes.toBytes("v0"));
		assertTrue(t.writeAheadLog(OperationType.DELETE, row, old));
		cds.delete(new Delete(row));
		t.rollback();
		assertEquals("v0", read(row));
		assertEquals("ns:b_doc", Bytes.toString(cds.get(new Get(row)).getValue(Bytes.toBytes(HBaseTableFactory.CDS_Cf.SYSTEM.name),
				Bytes.toBytes(HBaseTableFactory.CDS_Col.CTS_NAME.name))));
	}

	@Test
	public void lockedRowRefusesSecondTransaction() throws Exception {
		byte[] row = newRow("v0");
		Transaction t1 = new Transaction(tm);
		assertTrue(write(t1, row, "v1"));
		// A second transaction is refused while t1 holds the lock, so t1's value stays and t1
		// remains the locker.
		assertFalse(write(new Transaction(tm), row, "v2"));
		assertEquals("v1", read(row));
		assertEquals(t1.getTransactionID(), tm.getLockManger().getLock(row).getLocker());
		t1.rollback();
		assertEquals("v0", read(row));
		assertNull(tm.getLockManger().getLock(row));
	}

	@Test
	public void masterRollsBackDeadTransaction() throws Exception {
		TransactionMaster master = new TransactionMaster(zk, factory);
		master.disableLockScanner();
		master.enableLockScanner();
		try {
			byte[] row = newRow("v0");
			assertTrue(write(new Transaction(tm), row, "v1"));
			// The transaction dies: its lock is left behind past its timeout.
			LockManager locks = tm.getLockManger();
			Lock left = locks.getLock(row);
			locks.unlock(row);
			// The lock is taken again with its start moved back two timeouts, so it already looks
			// expired. Locker, timeout and primary lock are unchanged. Example: with timeout T and
			// start S, the new start is S − 2T, which at time S is T past expiry.
			locks.checkAndLock(row, new Lock(left.getLocker(), left.getLockStart() - 2 * left.getLockTimeOut(),
					left.getLockTimeOut(), left.getPrimaryLock()));
			// Waits up to 300 × 100 ms = 30 s for the master to remove the lock. v0 coming back
			// then shows the write was rolled back.
			for (int i = 0; i < 300 && locks.getLock(row) != null; i++)
				Thread.sleep(100);
			assertNull(locks.getLock(row));
			assertEquals("v0", read(row));
		} finally {
			// The scanner is switched off even when the test fails.
			master.disableLockScanner();
		}
	}
}
