/*
 * Exercises LockManager against a live HBase table. setup connects, opens testLockTable with the
 * LockCF family and deletes its rows; each test then locks or unlocks row1 through a LockManager
 * built on that table, and clear drops the table. Each test calls setup first and clear last,
 * since the manager needs lockTable and the assertions assume no lock left from an earlier run.
 * oldLock is a shared field that each test sets before reading it.
 */
package udms.core.log;

import java.io.IOException;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

import udms.core.log.impl.Lock;
import udms.core.log.impl.LockManager;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.Pair;

/**
 * Local test of LockManager functions
 */
public class TestLockManager {
	
	static Logger logger = Logger.getLogger(TestLockManager.class.getName());
	
	private String lockTableName = "testLockTable";
	private byte[] LockCF = Bytes.toBytes("LockCF");
	private HBaseTableFactory tableFactory;
	private HTableDescriptor table;
	private HTableInterface lockTable;
	private Lock oldLock, newLock;
	
	public void setup(){
		tableFactory = null;
        try {
            // Connection failures are rethrown unchecked, so the test stops here instead of going
            // on with a null factory.
            tableFactory = new HBaseTableFactory("172.20.1.1", "2181");
        } catch (MasterNotRunningException e) {
            throw new RuntimeException(e);
        } catch (ZooKeeperConnectionException e) {
            throw new RuntimeException(e);
        }
        table = new HTableDescriptor(lockTableName.getBytes());
        table.addFamily(new HColumnDescriptor("LockCF"));
        try {
			// A failed factory connection stops setup above, so tableFactory is set here.
			lockTable = tableFactory.getTable(table);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        //clear all rows
        Result r = null;
        ResultScanner scanner = null;
        // Scanning the LockCF family and deleting each returned row empties the table, so locks
        // written by earlier runs are gone before the test starts.
        try {
			scanner = lockTable.getScanner(LockCF);
			r = scanner.next();
			while ( r!= null ){
				Delete delete = new Delete(r.getRow());
				lockTable.delete(delete);
				r = scanner.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
        logger.debug("LockTable initialized.");
	}
	
	public void clear(){
		try {
			tableFactory.deleteTable(table);
		} catch (IOException e) {
			logger.debug("IOException during lockTable cleanup.");
			e.printStackTrace();
		}
		logger.debug("table is deleted.");
	}
	
	/* Test for checkAndLock */
	@Test
	public void checkAndLockTest(){
		logger.debug("------------------------------- "+"checkAndLockTest()"+" ---------------------------------------------");
		setup();
		LockManager lockManager = new LockManager(lockTable, LockCF);
		byte[] targetRow = Bytes.toBytes("row1");
		Lock resultLock = null;
		try {
			// Reads whatever lock row1 holds before this test locks it; that value is what a
			// refused checkAndLock is expected to report.
			resultLock = lockManager.getLock(targetRow);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(resultLock == null){
			oldLock = null;
		}else{
			oldLock = resultLock;
		}
		
		Lock lock = new Lock("T1", System.currentTimeMillis(), 10000, Bytes.toBytes("row4"));
		Pair<Boolean, Lock> result = null;
		try {
			result = lockManager.checkAndLock(targetRow, lock);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// V1 tells whether the lock was taken; when true V2 must be the new lock, and when false
		// V2 must be the lock already held.
		boolean flag = result.getV1();
		if(flag){
			Assert.assertEquals(result.getV2(), lock);
		}else{
			Assert.assertEquals(result.getV2(), oldLock);
		}
		
		Lock lock2 = new Lock("T2", System.currentTimeMillis(), 5000, Bytes.toBytes("row2"));
		result = null;
		try {
			// A second holder, T2, tries the same row. If it is refused, the reported holder must
			// be T1's lock when the first call succeeded, otherwise the lock read at the start.
			result = lockManager.checkAndLock(targetRow, lock2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(result.getV1()){
			Assert.assertEquals(result.getV2(), lock2);
		}else{
			if(flag){
				Assert.assertEquals(result.getV2(), lock);
			}else{
				Assert.assertEquals(result.getV2(), oldLock);
			}
		}
		
		clear();
	}

	/* Test for checkAndUnLock */
	@Test
	public void checkAndunLockTest() {
		logger.debug("------------------------------- "+"checkAndunLockTest()"+" ---------------------------------------------");
		setup();
		LockManager lockManager = new LockManager(lockTable, LockCF);
		byte[] targetRow = Bytes.toBytes("row1");
		Lock lock = new Lock("T1", System.currentTimeMillis(), 10000, Bytes.toBytes("row4"));
		Pair<Boolean, Lock> result = null;
		try {
			// An IOException here aborts the test, because the unlock checks below depend on this
			// lock being in place.
			result = lockManager.checkAndLock(targetRow, lock);
		} catch (IOException e) {
			logger.debug("IOException in lockManager's checkAndLock() API.");
			throw new RuntimeException(e);
		}
		
		Lock resultLock = null;
		try {
			resultLock = lockManager.getLock(targetRow);
		} catch (IOException e1) {
			logger.debug("IOException in lockManager's getLock() API.");
			e1.printStackTrace();
		}
		// With no lock on row1 there is nothing to release, so the test ends without assertions.
		if(resultLock == null){
			oldLock = null;
		}else{
			oldLock = resultLock;
			boolean r = false;
			try {
				// Releases row1 for holder id T1, the same id used to lock it. A true result means
				// the lock is gone, so getLock must then return null; false means the lock must be
				// unchanged.
				r = lockManager.checkAndUnLock(targetRow, Bytes.toBytes("T1"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			resultLock = null;
			try {
				resultLock = lockManager.getLock(targetRow);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if(r){
				Assert.assertEquals(resultLock, null);
			}else{
				Assert.assertEquals(resultLock, oldLock);
			}
		}
		
		clear();
	}

}
