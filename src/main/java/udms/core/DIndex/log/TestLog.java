/*
 * JUnit tests of DIndexLog and RecoveryHandle against a live HBase table named DIndexLog. Each
 * test first calls setup, which connects, obtains the table, builds both objects on that same
 * table and wipes its rows. Each test then calls clear, which deletes the whole table. clear runs
 * only when every assertion passes, so a failed test leaves the table behind. The next setup's row
 * wipe makes that harmless.
 */
package udms.core.DIndex.log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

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
import org.junit.Test;

import udms.core.DIndex.log.impl.DIndexLog;
import udms.core.DIndex.log.impl.DIndexLogMessage;
import udms.core.DIndex.log.impl.DIndexOperationType;
import udms.core.DIndex.log.impl.RecoveryHandle;
import udms.core.log.impl.OperationType;
import udms.core.utils.HBaseTableFactory;

public class TestLog {
	
	static Logger logger = Logger.getLogger(TestLog.class.getName());
	
	/**
	 * Factory for the HBase tables used by the tests.
	 */
	private HBaseTableFactory tableFactory;
	
	// dindex Log table

	private String dIndexTableName = "DIndexLog";

	/**
	 * Must match the family added in setup, since clearAllRows scans on this family.
	 */
	private byte[] dIndexLogCF = Bytes.toBytes("DIndexLogFamily");
	/**
	 * Static so that clear deletes the same descriptor that setup built.
	 */
	private static HTableDescriptor dlTableDescriptor;

	private HTableInterface dIndexLogTable;

	private DIndexLog dIndexLog;
	
    private RecoveryHandle recoveryHandle;
	
	/**
	 * If the factory constructor throws, the exception is only logged and tableFactory stays null,
	 * so getTable below then throws NullPointerException.
	 */
	public void setup(){
		tableFactory = null;
		try {
			tableFactory = new HBaseTableFactory("172.20.1.1","2181");
		} catch (MasterNotRunningException e) {
			logger.debug("MasterNotRunningException during tableFactory initializing.");
			e.printStackTrace();
		} catch (ZooKeeperConnectionException e) {
			logger.debug("ZooKeeperConnectionException during tableFactory initializing.");
			e.printStackTrace();
		}
		
        logger.debug("tableFactory initialized.");
        
		dlTableDescriptor = new HTableDescriptor(dIndexTableName.getBytes());
		dlTableDescriptor.addFamily(new HColumnDescriptor("DIndexLogFamily"));               
		try {
			dIndexLogTable = tableFactory.getTable(dlTableDescriptor);
		} catch (IOException e) {
			logger.debug("IOException during dIndexLogTable initializing.");
			e.printStackTrace();
		}	
        
        dIndexLog = new DIndexLog(dIndexLogTable);
        
        recoveryHandle= new RecoveryHandle(dIndexLogTable);
		
        // Removes rows left by earlier or failed runs so that counts asserted in the tests start
        // from zero.
        clearAllRows(dIndexLogTable,dIndexLogCF);
        
	}
	
	public void clear(){
		try {
			tableFactory.deleteTable(dlTableDescriptor);
		} catch (IOException e) {
			logger.debug("IOException during operationLogTable or TransLogTable cleanup.");
			e.printStackTrace();
		}
        logger.debug("table is deleted.");
	}
	
	/**
	 * Scans one family and deletes its rows one by one. An IOException stops the loop early, and
	 * the scanner is always closed.
	 */
	public void clearAllRows(HTableInterface table,byte[] columnFamily){
		Result r = null;
		ResultScanner scanner = null;
		try {
			scanner = table.getScanner(columnFamily);
			r = scanner.next();
			while(r!=null){
				Delete delete = new Delete(r.getRow());
				table.delete(delete);
				r = scanner.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
	}
	
	
	@Test
	public void testLogMessage() throws IOException{
		logger.debug("-------------------------------testLogMessage----------------------------------------");
		setup();
//test writeLog(), getLogMessages(), getCount();
		String shardName= "shard1_1";
		String cdsId = new String("UDMS.WenKuDS:text_36799369-43d7-4ffc-80be-2f8d7be23db2");
		DIndexLogMessage msg = new DIndexLogMessage(DIndexOperationType.CREATE, cdsId);
		if(dIndexLog.writeLog(shardName, msg)){
			logger.debug("write log succeed");
		}else{
			logger.debug("write log failed");
		}
		logger.debug(dIndexLog.getCount(shardName));
		// One CREATE written to a fresh table, so the shard's count must be exactly 1.
		Assert.assertEquals(1, dIndexLog.getCount(shardName));
		List<DIndexLogMessage> logFromHBase = dIndexLog.getLogMessages(shardName);
		Assert.assertEquals(cdsId, logFromHBase.get(0).getCDSId());
		Assert.assertEquals(OperationType.CREATE, logFromHBase.get(0).getLogType());
		clear();

	}	
	
	@Test
	public void testLogOperation() throws IOException{
		logger.debug("-------------------------------testReadWriteLog----------------------------------------");
		setup();
//test writeLog(), getLogMessages(), getCount();
		ArrayList<DIndexLogMessage> logList1 = new ArrayList<DIndexLogMessage>();
		// Expected messages per shard in write order: shard0_1 gets CREATE then UPDATE, and
		// shard1_1 gets DELETE.
		Map<String, ArrayList<DIndexLogMessage>> logMap = new HashMap<String, ArrayList<DIndexLogMessage>>();
		String shardName1 = "shard0_1";
		String cdsId = new String("UDMS.WenKuDS:text_36799369-43d7-4ffc-80be-2f8d7be23db2");
		DIndexLogMessage msg = new DIndexLogMessage(DIndexOperationType.CREATE, cdsId);
		logList1.add(msg);
		dIndexLog.writeLog(shardName1, msg);
		cdsId = new String("UDMS.tag:test_2ae47261-4a95-4bac-b00c-e6b6d7294345");
		msg = new DIndexLogMessage(DIndexOperationType.UPDATE, cdsId);
		logList1.add(msg);
		dIndexLog.writeLog(shardName1, msg);
		logMap.put(shardName1, logList1);
		ArrayList<DIndexLogMessage> logList2 = new ArrayList<DIndexLogMessage>();
		String shardName2 = "shard1_1";
		cdsId = new String("UDMS.tag:test_2854719d-870f-4b03-beb6-8bbbf22f8186");
		msg = new DIndexLogMessage(DIndexOperationType.DELETE, cdsId);
		logList2.add(msg);
		dIndexLog.writeLog(shardName2, msg);
		logMap.put(shardName2, logList2);
	
		List<DIndexLogMessage> logFromHBase = dIndexLog.getLogMessages(shardName1);
		Assert.assertEquals(2, logFromHBase.size());
		Assert.assertEquals(2, dIndexLog.getCount(shardName1));
		// Compares by index, so getLogMessages must return messages in the order they were
		// written.
		for(int i=0;i<logFromHBase.size();i++){
			Assert.assertEquals(logMap.get(shardName1).get(i).getCDSId(), logFromHBase.get(i).getCDSId());
			Assert.assertEquals(logMap.get(shardName1).get(i).getLogType(), logFromHBase.get(i).getLogType());
		}

		logFromHBase.clear();
		logFromHBase = dIndexLog.getLogMessages(shardName2);
		Assert.assertEquals(1, logFromHBase.size());
		Assert.assertEquals(1, dIndexLog.getCount(shardName2));
		Assert.assertEquals(logMap.get(shardName2).get(0).getCDSId(), logFromHBase.get(0).getCDSId());
		Assert.assertEquals(logMap.get(shardName2).get(0).getLogType(), logFromHBase.get(0).getLogType());
		//test deleteLog()
		dIndexLog.deleteLog(shardName2);
		Assert.assertEquals(0, dIndexLog.getCount(shardName2));
		clear();
	}


	
	@Test
	public void testRecoveryHandle() throws IOException{
		logger.debug("-------------------------------testRecoveryHandle----------------------------------------");
		setup();
        String shardName = "shard0_1";
        String cdsId = new String("UDMS.WenKuDS:text_36799369-43d7-4ffc-80be-2f8d7be23db2");
		DIndexLogMessage msg = new DIndexLogMessage(DIndexOperationType.CREATE, cdsId);
		dIndexLog.writeLog(shardName, msg);
		cdsId = new String("UDMS.tag:test_2ae47261-4a95-4bac-b00c-e6b6d7294345");
		msg = new DIndexLogMessage(DIndexOperationType.UPDATE, cdsId);
		dIndexLog.writeLog(shardName, msg);
		
        // Two writes with no commit yield two recovery operations.
        Assert.assertEquals(2, recoveryHandle.getRecoveryOperations(shardName).size());
        // Once the shard is marked committed, getRecoveryOperations returns null rather than an
        // empty list.
        dIndexLog.setCommit(shardName, true);
		Assert.assertEquals(null, recoveryHandle.getRecoveryOperations(shardName));
		clear();
	}

}
