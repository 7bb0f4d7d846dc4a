/*
 * Opens four HBase tables through the factory, wraps the lock table in a LockManager, and
 * registers this host as a local transaction manager by creating an ephemeral ZooKeeper node under
 * the shared root. Callers draw transaction ids from a counter cell in the transaction log table.
 * They report a failed transaction by overwriting this node's data with a comma-joined record,
 * which the TransactionMaster's node watcher reads and queues for recovery.
 */
package udms.core.log.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

import udms.core.log.exception.TransactionIdAssignException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TransactionManager{
        
	static Logger logger = Logger.getLogger(TransactionManager.class.getName());
	
    /**
     * Same row, family and qualifier as TransactionMaster uses, so both classes increment one
     * shared counter cell.
     */
    private static final byte [] TransIdRowKey = Bytes.toBytes("UdmsTransIdRow");
    private static final byte [] TransIdFamily = Bytes.toBytes("TransIdFamily");    
    private static final byte [] TransIdQualifier = Bytes.toBytes("TransIdQualifier"); 	
    
	private static final String root = "/udms/transMaster";
	private final String ltmpath;
	
	private final ZooKeeperItf zk;
	private final HBaseTableFactory tableFactory;
	private final LockManager lockManager;

	private HTableInterface lockTable;
	private HTableInterface transLogTable;
	private HTableInterface operationLogTable;
	private HTableInterface dataTable;

	public TransactionManager(ZooKeeperItf zk, HBaseTableFactory tableFactory){
		this.zk = zk;
		this.tableFactory = tableFactory;	
		
		// Stays empty if the lookup fails, so the node path becomes "/udms/transMaster/ltm" and
		// error messages show no address.
		String ltmIp ="";
		try {
			ltmIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e1) {
			logger.debug("Getting LocalHost Address failed.");
		}

		try {
			lockTable = this.tableFactory.getTable(HBaseTableFactory.UDMS_Table.LOCK_TABLE);
			operationLogTable = this.tableFactory.getTable(HBaseTableFactory.UDMS_Table.OPERATIONLOG_TABLE);
			transLogTable = this.tableFactory.getTable(HBaseTableFactory.UDMS_Table.TRANSLOG_TABLE);
			dataTable = this.tableFactory.getTable(HBaseTableFactory.UDMS_Table.CDS_TABLE);
		} catch (IOException e) {
			logger.info("Transaction Manager setup failed at IP = " + ltmIp);
			e.printStackTrace();
			// A missing table aborts construction, so no ZooKeeper node is registered for this
			// host.
			throw new RuntimeException("Transaction Manager setup failed at IP = " + ltmIp, e);
		}

		lockManager = new LockManager(lockTable);
		// One node per host address: for address A the path is "/udms/transMaster/ltmA", so two
		// managers on one host share a node.
		ltmpath = root + "/" + "ltm" + ltmIp;
		
		Stat stat = null;
		try {
			// creates missing parents and takes a root created concurrently by another manager
			ZkUtil.createPath(this.zk, root);
			
			// ephemeral node of this LTM, watched by the TransactionMaster
			stat = this.zk.exists(ltmpath, true);
			// The node is ephemeral, so it vanishes when this session ends, and the master's child
			// watch sees the removal.
			if(stat == null){
				try {
					// Created with no data; the master's data watch fires only when
					// findFailedTransaction later writes to it.
					this.zk.create(ltmpath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
				} catch (KeeperException.NodeExistsException e) {
					// registered concurrently by another manager on this host
				}
			}
		} catch (KeeperException e) {
			e.printStackTrace();
			throw new RuntimeException("Registering Transaction Manager node failed: " + ltmpath, e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag before failing, so code up the stack can still see the
			// interrupt.
			Thread.currentThread().interrupt();
			throw new RuntimeException("Registering Transaction Manager node interrupted: " + ltmpath, e);
		}
	}	

	public LockManager getLockManger(){
		return lockManager;
	}
	
	public HTableInterface getLockTable(){
		return lockTable;
	}
	
	
	public HTableInterface getTransLogTable(){
		return transLogTable;
	}
	
	public HTableInterface getOperationLogTable(){
		return operationLogTable;
	}
	
	public HTableInterface getDataTable(){
		return dataTable;
	}

	// increments the transaction counter, trying up to three times
	public String assignTransactionID() throws TransactionIdAssignException{
		long tnc = 0;
		// Attempts 0 and 1 retry on IOException; a third failure throws, so there are at most
		// three increments tried.
		for(int i = 0 ;i < 3; i++){
			try{
				tnc = transLogTable.incrementColumnValue(TransIdRowKey, TransIdFamily, TransIdQualifier, 1);
				break;
			}
			catch(IOException e){
				if( i < 2 ) continue;
				else throw new TransactionIdAssignException();
			}
		}

		// The id is the counter value after the increment, so with the cell at 6 the id is "T7".
		String transactionId = "T" + tnc;					

		return transactionId;
	}

	// publishes "rowkey,transactionId,primary" on this LTM's node for the TransactionMaster
	public void findFailedTransaction(byte[] rowkey ,String transactionId, byte[] primary){

		// For row "r1", id "T7" and primary "p1" this gives "r1,T7,p1"; the master splits on ';'
		// and ',' so neither may appear in the row key or primary.
		String record = Bytes.toString(rowkey) + "," + transactionId 
      + "," + Bytes.toString(primary);

    byte[] data = Bytes.toBytes(record);
 
    try {
			// Version -1 writes regardless of the node's version, and each call replaces the
			// previous record rather than appending to it.
			zk.setData(ltmpath, data, -1);
		} 
		catch (KeeperException e) {
			// Errors are only printed, so the caller is not told that the record was not
			// published.
			e.printStackTrace();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
  }
}
