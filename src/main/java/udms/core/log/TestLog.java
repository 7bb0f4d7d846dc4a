/*
 * Tests the operation log and the transaction log against live HBase tables. setup connects an
 * HBaseTableFactory, opens the OperationLog and TransLog tables, wraps them in OperationLog and
 * TransLog, and empties both; each test calls setup first and clear last, which drops both tables.
 * OperationLog.writeOldValue stores a map of column values for a row under a transaction id and
 * returns an id, which getOldValue reads back and extractId and extractRowkey split apart.
 * TransLog records messages carrying such ids under a transaction id, and getLogMessages lists
 * them.
 */
package udms.core.log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import udms.core.log.impl.OperationLog;
import udms.core.log.impl.OperationType;
import udms.core.log.impl.TransLog;
import udms.core.log.impl.TransLogMessage;
import udms.core.utils.HBaseTableFactory;

/**
 * Local test of Log mechanism
 * Including:
 * 1. Test of OldValueId generator and extracter.
 * 2. Test of OperationLog read and write
 * 3. Test of TransLog read and write
 */
public class TestLog {
	
	static Logger logger = Logger.getLogger(TestLog.class.getName());
	
	private HBaseTableFactory tableFactory;
	
	private String opTableName = "OperationLog";
	private byte[] OperationLogCF = Bytes.toBytes("OldValueFamily");
	private HTableDescriptor op_table;
	private HTableInterface operationLogTable;
	private OperationLog operationLog;
	
	private String transTableName = "TransLog";
	private byte[] TransLogCF = Bytes.toBytes("TransLogFamily");
	private HTableDescriptor trans_table;
	private HTableInterface transLogTable;
	private TransLog transLog;
	
	public void setup(){
		tableFactory = null;
        try {
            tableFactory = new HBaseTableFactory("172.20.1.1", "2181");
        } catch (MasterNotRunningException e) {
            logger.debug("MasterNotRunningException during tableFactory initializing.");
            e.printStackTrace();
        } catch (ZooKeeperConnectionException e) {
            logger.debug("ZooKeeperConnectionException during tableFactory initializing.");
            e.printStackTrace();
        }
        logger.debug("tableFactory initialized.");
        op_table = new HTableDescriptor(opTableName.getBytes());
        op_table.addFamily(new HColumnDescriptor("OldValueFamily"));
        try {
			operationLogTable = tableFactory.getTable(op_table);
		} catch (IOException e) {
			logger.debug("IOException during operationLogTable initializing.");
			e.printStackTrace();
		}
    	operationLog = new OperationLog(operationLogTable);
        
    	trans_table = new HTableDescriptor(transTableName.getBytes());
        trans_table.addFamily(new HColumnDescriptor("TransIdFamily"));
        trans_table.addFamily(new HColumnDescriptor("TransLogFamily"));
        try {
			transLogTable = tableFactory.getTable(trans_table);
		} catch (IOException e) {
			logger.debug("IOException during operationLogTable initializing.");
			e.printStackTrace();
		}
        transLog = new TransLog(transLogTable);
        
        // clear all rows
        clearAllRows(operationLogTable, OperationLogCF);
        clearAllRows(transLogTable, TransLogCF);
	}
	
	/* clear current tables */
	public void clear(){
		// Both deletes share one try, so if dropping the OperationLog table throws, the TransLog
		// table is not dropped.
		try {
			tableFactory.deleteTable(op_table);
			tableFactory.deleteTable(trans_table);
		} catch (IOException e) {
			logger.debug("IOException during operationLogTable or TransLogTable cleanup.");
			e.printStackTrace();
		}
		logger.debug("table is deleted.");
	}
	
	/* delete all rows in target table (with only one Column Family) */
	public void clearAllRows(HTableInterface table, byte[] columnFamily) {
		// Walks the scanner row by row and issues one Delete per row key, so every cell of that
		// row is removed, not only those in columnFamily; the scanner is closed in finally even
		// when a read or a delete throws.
		Result r = null;
		ResultScanner scanner = null;
		try {
			scanner = table.getScanner(columnFamily);
			r = scanner.next();
			while ( r!= null ){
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
	
	/* Test for oldValueId generator and extracter */
	@Test
	public void testOldValueId(){
		logger.debug("-------------------------------"+"testOldValueId()"+"----------------------------------------");
		setup();
		String tid = "T21";
		String rowkey = "row2";
		// Builds an id in the layout the test expects the extractors to split: the rowkey length
		// as a 4-byte int, then the transaction id, then the rowkey. For T21 and row2 that is 00
		// 00 00 04, the 3 bytes of T21 and the 4 bytes of row2, 11 bytes in all.
		int length = rowkey.length();
		byte[] rowLength = Bytes.toBytes(length);
		byte[] oldValueId = Bytes.add(rowLength, Bytes.toBytes(tid), Bytes.toBytes(rowkey));
		// The assertions expect extractId to return exactly the transaction id and extractRowkey
		// exactly the rowkey from that layout.
		byte[] b_tid = operationLog.extractId(oldValueId);
		byte[] b_rowkey = operationLog.extractRowkey(oldValueId);
		Assert.assertEquals(tid, Bytes.toString(b_tid));
		Assert.assertEquals(rowkey, Bytes.toString(b_rowkey));
		
		clear();
	}
	
	/* Test for writing and reading of OperationLog log  */
	@Test
	public void testReadWriteOldValue(){
		logger.debug("-------------------------------"+"testReadWriteOldValue()"+"----------------------------------------");
		setup();
		byte[] oldValueId = null;
		Map<byte[], byte[]> inOldValue = new HashMap<byte[], byte[]>();
		
		// writing of OperationLog
		inOldValue.put(Bytes.toBytes("feature1"), Bytes.toBytes("value1 of feature1"));
		inOldValue.put(Bytes.toBytes("feature2"), Bytes.toBytes("value2 of feature2"));
		// writeOldValue takes the transaction id, the row and its column values and returns the id
		// used to read them back. A null result means the write did not succeed, and the test then
		// returns without assertions or clear.
		oldValueId = operationLog.writeOldValue("T21", Bytes.toBytes("row1"), inOldValue);
		if(oldValueId == null){
			logger.debug("writeOldValue failed.");
			return;
		}
		
		// reading of OperationLog
		Map<byte[], byte[]> outOldValue = new HashMap<byte[], byte[]>();
		outOldValue = operationLog.getOldValue(oldValueId);
		
		// verification of inOldValue and outOldValue
		Assert.assertTrue(inOldValue.size() == outOldValue.size());
		for(Map.Entry<byte[], byte[]> e : inOldValue.entrySet()){
			Assert.assertEquals(Bytes.toString(e.getValue()), Bytes.toString(outOldValue.get(e.getKey())));
		}
		
		clear();
	}
	
	/* Test for writing and reading of TransLog */
	@Test
	public void testReadWriteTransLog(){
		logger.debug("-------------------------------"+"testReadWriteTransLog()"+"----------------------------------------");
		setup();
		byte[] oldValueId = null;
		Map<byte[], byte[]> oldValue = new HashMap<byte[], byte[]>();
		
		// write first TransLogMessage (with oldValueId of row1)
		oldValue.put(Bytes.toBytes("feature1"), Bytes.toBytes("value1 of feature1"));
		oldValue.put(Bytes.toBytes("feature2"), Bytes.toBytes("value2 of feature2"));
		// The old-value id returned for row1 is what the first log message carries.
		oldValueId = operationLog.writeOldValue("T21", Bytes.toBytes("row1"), oldValue);
		transLog.writeLog("T21", new TransLogMessage(OperationType.CREATE, oldValueId));
		
		// write second TransLogMessage (with oldValueId of row3)
		oldValue.clear();
		oldValue.put(Bytes.toBytes("feature1"), Bytes.toBytes("value1 of feature1"));
		oldValue.put(Bytes.toBytes("feature3"), Bytes.toBytes("value3 of feature3"));
		oldValueId = operationLog.writeOldValue("T21", Bytes.toBytes("row3"), oldValue);
		transLog.writeLog("T21", new TransLogMessage(OperationType.UPDATE, oldValueId));
		
		// get all the translog of T21
		List<TransLogMessage> messages = null;
		try {
			// getLogMessages returns the messages written for T21; the checks below expect them in
			// write order, CREATE for row1 and then UPDATE for row3.
			messages = transLog.getLogMessages("T21");
		} catch (IOException e) {
			logger.debug("IOException results from getLogMessages() invocation.");
			e.printStackTrace();
		}
		
		// translog consistency
		Assert.assertTrue(messages.size() == 2);
		byte[] rowkey = null;
		
		// tranlog 1
		oldValueId = messages.get(0).getOldValueId();
		// The rowkey is recovered from the stored id, which shows the message kept the id that
		// writeOldValue returned.
		rowkey = operationLog.extractRowkey(oldValueId);
		Assert.assertEquals(Bytes.toString(rowkey), "row1");
		Assert.assertEquals(messages.get(0).getLogType(), OperationType.CREATE);
		
		// translog 2
		rowkey = null;
		oldValueId = messages.get(1).getOldValueId();
		rowkey = operationLog.extractRowkey(oldValueId);
		Assert.assertEquals(Bytes.toString(rowkey), "row3");
		Assert.assertEquals(messages.get(1).getLogType(), OperationType.UPDATE);
		
		clear();
	}
	
}
