/*
 * Recovers transactions that local managers report as failed or whose locks have timed out. Two
 * sources feed one queue through addUnCommittedTransaction: ZooKeeper watchers on the manager
 * nodes under the root, and a scanner thread that sweeps the lock table every five seconds. The
 * queue is a stack of ids plus maps from id to primary row and to locked rows, guarded by this
 * object's monitor. The pause flag tells the recovery thread when to sleep. That thread pops an id
 * and rolls it back if the primary lock is still held by that id, otherwise rolls it forward. It
 * then releases any locks the transaction still holds on the recorded rows and drops the id once
 * every unlock succeeds.
 */
package udms.core.log.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

import udms.core.log.exception.TransactionIdAssignException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TransactionMaster {

	static Logger logger = Logger.getLogger(TransactionMaster.class.getName());

	private static final byte [] TransIdRowKey = Bytes.toBytes("UdmsTransIdRow");
	private static final byte [] TransIdFamily = Bytes.toBytes("TransIdFamily");    
	private static final byte [] TransIdQualifier = Bytes.toBytes("TransIdQualifier"); 	

	private static final String root = "/udms/transMaster";

	private final ZooKeeperItf zk;
	private final HBaseTableFactory tableFactory;

	//zooKeeper
	private MasterWatcher masterWatcher = new MasterWatcher();
	private LTMWatcher ltmWatcher = new LTMWatcher();
	/**
	 * Child names that MasterWatcher has already given a data watch; only MasterWatcher changes
	 * it.
	 */
	private List<String> LTMNodeNameList = new ArrayList<String>();


	/**
	 * True while there is nothing to recover; addUnCommittedTransaction clears it and
	 * takeOutTransaction sets it when the stack empties.
	 */
	private volatile boolean pause = true;

	private HTableInterface lockTable;
	private HTableInterface transLogTable;
	private HTableInterface operationLogTable;
	private HTableInterface dataTable;

	/**
	 * The same id can be pushed many times, once per report, scan hit or failed retry; popping is
	 * last-in first-out.
	 */
	private Stack<String> failedTransactionIds;

	/**
	 * Maps an id to its primary row; the first primary reported for an id is kept.
	 */
	private volatile Map<String,byte[]> unCommittedTransactionList;	//<Tid,Primary>

	/**
	 * Rows reported per id; a lock that stays expired is added again on every scan, so the list
	 * can hold duplicates.
	 */
	private Map<String,List<byte[]>> lockedTransMemberList; //<Tid,rows>

	private RecoveryHandler recoveryHandler;

	private LockScanner lockScanner;

	private final LockManager lockManager;
	private final TransLog transLog;
	private final OperationLog operationLog;
	private final RepositoryRecovery RR;

	//set to find LockData easily
	private final byte [] LockCF;
	private final byte [] TidQualifier;
	private final byte [] LockStartQualifier;
	private final byte [] LockTimeoutQualifier;
	private final byte [] PrimaryLockQualifier;
	private byte [] TMQualifier;


	public TransactionMaster(ZooKeeperItf zk, HBaseTableFactory tableFactory){

		this.zk = zk;
		this.tableFactory = tableFactory;

		try {
			lockTable = this.tableFactory.getTable(HBaseTableFactory.UDMS_Table.LOCK_TABLE);
			operationLogTable = this.tableFactory.getTable(HBaseTableFactory.UDMS_Table.OPERATIONLOG_TABLE);
			transLogTable = this.tableFactory.getTable(HBaseTableFactory.UDMS_Table.TRANSLOG_TABLE);
			dataTable = this.tableFactory.getTable(HBaseTableFactory.UDMS_Table.CDS_TABLE);
		} catch (IOException e) {
			logger.info("Transaction Master setup failed.[HBaseTableFactory.getTable IOException]");
			e.printStackTrace();
			throw new IllegalStateException("Transaction Master setup failed.", e);
		}	

		try {
			// Sets a one-shot watch on the root; the getChildren call below adds the child watch
			// that MasterWatcher handles.
			Stat stat = this.zk.exists(root, masterWatcher);
			if(stat == null){						
				ZkUtil.createPath(this.zk, root);
			}
			else {
				// watch the LTM nodes that already exist
				addWatchers();
			}
			this.zk.getChildren(root, masterWatcher);

		} catch (KeeperException e) {
			logger.info("Transaction Master setup failed.[KeeperException]");
			e.printStackTrace();
		} catch (InterruptedException e) {
			logger.info("Transaction Master setup failed.[InterruptedException]");
			e.printStackTrace();
		}

		lockManager = new LockManager(lockTable);
		RR = new RepositoryRecovery(dataTable);
		transLog = new TransLog(transLogTable);
		operationLog = new OperationLog(operationLogTable);

		LockCF = lockManager.getLockColumnFamily();
		TidQualifier = lockManager.getTidQualifier();
		LockStartQualifier = lockManager.getLockStartQualifier();
		LockTimeoutQualifier = lockManager.getTimeOutQualifier();
		PrimaryLockQualifier = lockManager.getPrimaryQualifier();		

		failedTransactionIds = new Stack<String>();
		unCommittedTransactionList = Collections.synchronizedMap(new HashMap<String,byte[]>());
		lockedTransMemberList = new HashMap<String,List<byte[]>>();

		// Both threads start here, so reports can arrive before the constructor has finished.
		recoveryHandler = new RecoveryHandler();
		recoveryHandler.start();

		lockScanner = new LockScanner();
		lockScanner.start();


		String ip ="";
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
		}catch (UnknownHostException e1){
			e1.printStackTrace();
		}					
		// For host address A the qualifier is "TransactionMaster@A"; it is left as
		// "TransactionMaster@" if the lookup fails.
		TMQualifier = Bytes.toBytes("TransactionMaster@" + ip);
	}

	public void addWatchers() throws KeeperException, InterruptedException{
		List<String> children = new ArrayList<String>();
		// The child list is read without a watch; each child gets its own data watch through
		// ltmWatcher.
		children = zk.getChildren(root,false);

		String path = null;
		for(int i = 0; i < children.size(); i++){
			path = root + "/" + children.get(i);
			// The returned data is not parsed here; only later NodeDataChanged events feed
			// recovery.
			zk.getData(path, ltmWatcher, null);
		}
	}

	// data holds entries "rowkey,transactionId,primary" separated by ';'
	public void resolveFailedTransaction(byte []data){
		if(data == null) return;

		String text = Bytes.toString(data);
		if(text.isEmpty()){
			return;
		}

		// For "r1,T7,p1;r2,T8,p2" this makes two calls; entries with fewer than three fields are
		// skipped and extra fields are ignored.
		String[] entries = text.split(";");
		for(int i = 0; i < entries.length; i++){
			String entry = entries[i];

			String[] pair = entry.split(",");
			if(pair.length < 3){
				logger.debug("Ignoring malformed failed transaction entry.");
				continue;
			}

			addUnCommittedTransaction(Bytes.toBytes(pair[0]), pair[1], Bytes.toBytes(pair[2]));
		}
	}

	/**
	 * Synchronized with removeUnCommittedTransaction, takeOutTransaction and the member-list copy
	 * in doRecovery, so these changes to the stack and the member map do not interleave.
	 */
	public synchronized void addUnCommittedTransaction(byte[]rowkey,String transactionId,byte[]primary){

		failedTransactionIds.push(transactionId);

		// A null row key, used when requeuing a retry, leaves the member list as it is.
		if(rowkey != null){
			//lockedTransMemberList <tid , list<rows>> 
			if(lockedTransMemberList.containsKey(transactionId))
			{
				lockedTransMemberList.get(transactionId).add(rowkey);
			}
			else
			{
				List <byte []> members = new ArrayList<byte []>();
				members.add(rowkey);
				lockedTransMemberList.put(transactionId, members);
			}
		}


		//add to UnCommittedTransactionList
		if(!unCommittedTransactionList.containsKey(transactionId))
		{ 
			unCommittedTransactionList.put(transactionId,  primary);
		}		

		// wake up the recovery handler
		if (pause){
			pause = false;
			synchronized(recoveryHandler)
			{
				recoveryHandler.notify();
			}
		}
	}


	/**
	 * Called only after recovery and unlocking succeed; stale copies of the id left on the stack
	 * are then skipped by doRecovery.
	 */
	public synchronized void removeUnCommittedTransaction(String transactionId){

		unCommittedTransactionList.remove(transactionId);
		lockedTransMemberList.remove(transactionId);	
	}


	// returns the next failed transaction id, or "" if there is none
	public synchronized String takeOutTransaction(){		

		if(!failedTransactionIds.isEmpty()){

			String transactionId = failedTransactionIds.pop();

			if(failedTransactionIds.isEmpty()) pause = true;

			return transactionId;
		}	
		else return "";		
	}

	// increments the transaction counter, trying up to three times
	public String assignTransactionID() throws TransactionIdAssignException{
		// Same counter cell and retry rule as TransactionManager.assignTransactionID, so ids from
		// either class do not repeat.
		long tnc = 0;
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

		String transactionId = "T" + tnc;					

		return transactionId;
	}

	// undoes the logged operations of a transaction in reverse order
	public boolean rollBackward(String transactionId){

		boolean flag = true;

		int cnt = transLog.getCount(transactionId); 

		// A negative count returns false, so the handler requeues the id; zero means nothing was
		// logged and only the log is removed.
		if(cnt < 0){
			return false;
		}
		else if(cnt == 0){	

			transLog.deleteLog(transactionId);

			return true;
		}
		else{
			List<TransLogMessage> logs = new ArrayList<TransLogMessage>();

			try {
				logs = transLog.getLogMessages(transactionId);
			} catch (IOException e1) {
				return false;
			}

			if((logs == null) || (logs.isEmpty())){

				transLog.deleteLog(transactionId);

				return true;
			}
			else{
				TransLogMessage msg = null;
				OperationType operationType = null;
				int count = cnt;
				// Undoes the latest operation first: with cnt 3, i runs 2, 1, 0.
				for(int i = cnt - 1; i >= 0; i--){

					//[1]get operation info
					msg = logs.get(i);	//i-th operation data

					//get old value
					Map<byte[],byte[]> oldValue = operationLog.getOldValue(msg.getOldValueId());

					operationType = msg.getLogType();

					byte [] rowkey = operationLog.extractRowkey(msg.getOldValueId());

					//[2]undo metadata
					switch(operationType){
						// A created row is deleted; an updated or deleted row is written back from
						// its saved old value.
						case CREATE:
							flag = RR.delete(rowkey);

							break;
						case UPDATE:
						case DELETE:		
							flag = RR.put(rowkey, oldValue);
							break;
						default:
							break;
					}

					// Each failed step returns at once, leaving the log in place for a retry.
					if(!flag)	return false;

					//[3]release lock
					count--;

					flag = lockManager.unlock(rowkey);
					if(!flag)	return false;

					// The remaining count is stored after each undo, so if i=1 fails after i=2
					// succeeded, the count stays 2 and a retry covers indexes 1 and 0 only.
					flag = transLog.setCount(transactionId, count);
					if(!flag)	return false;

					//[4] delete old value
					operationLog.deleteOldValue(msg.getOldValueId());		
				}

				transLog.deleteLog(transactionId);

				return true;
			}
		}
	}


	// releases the locks still held by the transaction and drops its old values
	public boolean rollForward(String transactionId){

		List<TransLogMessage> messages = new ArrayList<TransLogMessage>();
		
		try {
			messages = transLog.getLogMessages(transactionId);
		} catch (IOException e1) {
			return false;
		}
		// No messages means nothing to roll forward, which counts as success.
		if((messages == null) || (messages.isEmpty()))	return true;
		else{
			byte [] oldValueId;
			byte [] rowkey;
			Lock lock = null;

			for(int i = 0; i < messages.size(); i++){

				oldValueId = messages.get(i).getOldValueId();

				rowkey = operationLog.extractRowkey(oldValueId);
				try {
					lock = lockManager.getLock(rowkey);
				} catch (IOException e) {
					return false;
				}

				// Only locks still owned by this id are released, so rows since locked by another
				// transaction are left alone.
				if(lock != null && lock.getLocker().equals(transactionId)){
					//[3]release locks			
					lockManager.unlock(rowkey);

					//[4]delete old values
					operationLog.deleteOldValue(oldValueId);
				}
			}

			return true;
		}
	}


	/**
	 * A new thread is built because a Thread object cannot be started twice.
	 */
	public void enableLockScanner(){
		if(!lockScanner.isRun()){
			lockScanner = new LockScanner();
			lockScanner.start();
		}
	}

	public void disableLockScanner(){
		lockScanner.close();
	}


	//ZooKeeper watcher on the LTM nodes
	private class LTMWatcher implements Watcher
	{
		@Override
		public void process(WatchedEvent event)
		{
			String path = event.getPath();
			byte [] data = (byte []) null;

			// Watches fire once, so getData re-registers ltmWatcher for the next change; if it
			// fails, data stays null and resolveFailedTransaction returns.
			if(event.getType()==Watcher.Event.EventType.NodeDataChanged)
			{
				try
				{
					data = zk.getData(path, ltmWatcher, null);
				} catch (KeeperException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				resolveFailedTransaction(data);	
			}
		}
	}

	// periodically collects transactions whose locks have timed out
	private class LockScanner extends Thread{

		/**
		 * Volatile so close from another thread stops the loop, at the latest after the current
		 * scan and sleep.
		 */
		private volatile boolean scanEnable = true;

		String transactionId;
		private byte [] b_start;
		private byte [] b_timeout;
		byte [] primary;

		@Override
		public synchronized void start(){
			scanEnable = true;
			super.start();
		}

		public void close(){
			scanEnable = false;
		}

		public boolean isRun(){
			return scanEnable;
		}

		@Override
		public void run(){
			if(scanEnable){

				while(scanEnable){

					try {
						ResultScanner scanner = lockTable.getScanner(LockCF);
						try {
						Result result = scanner.next();
						while(result != null){
							long now = System.currentTimeMillis();
							
							b_start = result.getValue(LockCF, LockStartQualifier);
							b_timeout = result.getValue(LockCF, LockTimeoutQualifier);

							if((b_start != null) && (b_timeout != null)){

								// With start 1000 and timeout 500 the deadline is 1500, so the
								// lock is reported once the clock passes 1500.
								long deadline = Bytes.toLong(b_start) + Bytes.toLong(b_timeout);

								if(deadline < now){

									transactionId = Bytes.toString(result.getValue(LockCF, TidQualifier));

                  primary = result.getValue(LockCF, PrimaryLockQualifier);
									// The row is passed along so the handler can release this lock
									// after recovering the transaction.
									addUnCommittedTransaction(result.getRow(),transactionId, primary);
								}
							}

							result = scanner.next();
						}
						} finally {
							// Closed in finally so a failing next does not leave the scanner open.
							scanner.close();
						}

						//wait 5 sec before the next scan
						Thread.sleep(5000);

					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}			
				}	
			}
		}

	}

	private class RecoveryHandler extends Thread{		

		private Lock lock = null;
		String currentTid = "";
		byte [] currentPrimary = null;


		// waits while there is nothing to recover, otherwise recovers one failed transaction
		public void doRecovery() throws InterruptedException{
			// pause is rechecked inside the monitor so a notify sent between the two checks is not
			// missed.
			if(pause){
				synchronized(this){
					if(pause) this.wait();
				}
			} 
			else{

				currentTid = takeOutTransaction();

				// A stale duplicate whose id was already removed, or the "" returned for an empty
				// stack, is skipped here.
				if(unCommittedTransactionList.containsKey(currentTid)){

					currentPrimary = unCommittedTransactionList.get(currentTid);

					boolean flag = true, success = true;

					try {
						success = transactionRecovery(currentTid, currentPrimary);
					} catch (IOException e1) {
						success = false;
					}

					if(!success){
						// retry later
						addUnCommittedTransaction(null, currentTid, currentPrimary);
					}
					else{

						Lock leftLock = null;

						// release the locks the transaction still holds on its rows
						List <byte[]> members;
						synchronized(TransactionMaster.this){
							// Copied under the master's monitor so rows added meanwhile by the
							// scanner do not disturb the loop.
							members = new ArrayList<byte[]>(lockedTransMemberList.get(currentTid));
						}

						for(int i = 0; i < members.size(); i++){

							byte[] row = members.get(i);

							try {
								leftLock = lockManager.getLock(row);
								if(leftLock != null){
									if(leftLock.getLocker().equals(currentTid)){
										// The non-short-circuit & still tries every remaining row
										// after one unlock fails.
										flag = flag & lockManager.unlock(row); 
									}
								}

								leftLock = lockManager.getLock(row);							
							} catch (IOException e) {
								flag = false;
							}
						}

						// The id is dropped only if every unlock succeeded.
						if(flag){
							removeUnCommittedTransaction(currentTid);
						}
					}		
				}
			}
		}

		// rolls back if the primary lock is still held by the transaction, otherwise rolls forward
		public boolean transactionRecovery(String transactionId, byte [] primary) throws IOException{

			// A primary lock still owned by this id leads to rollBackward; a missing lock or one
			// held by another id leads to rollForward.
			lock = lockManager.getLock(primary);		

			if(lock != null && lock.getLocker().equals(transactionId)){
				return rollBackward(transactionId);
			}
			else{ 	
				return rollForward(transactionId);
			}
		}




		@Override
		public void run() {
			// doRecovery itself decides between waiting and working, so the loop calls it in both
			// branches.
			while(true){
				if(TransactionMaster.this.pause){
					try {
						this.doRecovery();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
				}
				else{
					try {
						this.doRecovery();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	private class MasterWatcher implements Watcher
	{
		@Override
		public void process(WatchedEvent event)
		{

			// Re-registers the child watch, gives each new child a data watch and forgets children
			// that are gone.
			if(event.getType()==Watcher.Event.EventType.NodeChildrenChanged)
			{
				List<String> newChildren = new ArrayList<String>();
				try
				{
					newChildren = zk.getChildren(root, masterWatcher);
				} catch (KeeperException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				String path = null;
				{
					for(int i = 0; i < newChildren.size(); i++){
						if(!LTMNodeNameList.contains(newChildren.get(i))){
							LTMNodeNameList.add(newChildren.get(i));
							path = root + "/" + newChildren.get(i);

							try
							{
								zk.getData(path, ltmWatcher, null);
							} catch (KeeperException e) {
								e.printStackTrace();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				{
					// After a removal i is stepped back so the shifted next element is checked: in
					// [a,b,c] with b gone, c is checked next at index 1.
					for(int i = 0; i < LTMNodeNameList.size(); i++){
						if(!newChildren.contains(LTMNodeNameList.get(i))){
							LTMNodeNameList.remove(i);
							i--;
						}

					}
				}
			}	    
		}
	}




}
