/*
 * Runs one write transaction over data-table rows, using row locks and undo logging. Before each
 * row write the caller calls writeAheadLog, which locks the row through LockManager, stores the
 * old value in OperationLog and appends a TransLogMessage to TransLog. The first row locked
 * becomes the primary and is named in every later lock. commit marks the log committed and then
 * releases the primary lock before the rest. rollback replays the log backwards through
 * RepositoryRecovery, releasing each row's lock and lowering the logged count as it goes, then
 * deletes the log; any failure inside writeAheadLog triggers such a rollback and returns false.
 */
package udms.core.log.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.log.exception.TransactionCommitFailException;
import udms.core.log.exception.TransactionIdAssignException;
import udms.core.log.exception.TransactionRollbackFailException;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.Pair;

public class Transaction {
	static Logger logger = Logger.getLogger(Transaction.class.getName());
	private String transactionId;// 事务id
	/**
	 * First row this transaction locked; every Lock it creates names this row.
	 */
	private byte[] primary = null;

	/**
	 * Rows currently locked by this transaction, in lock order; entries are removed by the same
	 * array reference that was added.
	 */
	private ArrayList<byte[]> members;
	private static final int RETRY = 3;
	// 四个原料
	private final TransactionManager transactionManager;
	private final LockManager lockManager;
	private final OperationLog operationLog;
	private final TransLog transLog;
	private RepositoryRecovery RR = null;
	private static byte[] DefaultDataTableFamily = Bytes.toBytes(HBaseTableFactory.CDS_Cf.DATA.name);
	
	public Transaction(TransactionManager transactionManager)
			throws TransactionIdAssignException {
		this.transactionManager = transactionManager;

		lockManager = transactionManager.getLockManger();
		operationLog = new OperationLog(
				transactionManager.getOperationLogTable());
		transLog = new TransLog(transactionManager.getTransLogTable());
		// The id is assigned once here and keys both the transaction log row and the owner
		// recorded in each lock.
		transactionId = createTransactionID();
		members = new ArrayList<byte[]>();
	}

	/**
	 * 获得该事务的ID
	 * 
	 * @return 返回该事务的ID
	 */
	public String getTransactionID() {
		return transactionId;
	}

	/**
	 * 事务提交
	 * 
	 * @throws TransactionCommitFailException
	 */
	public void commit() throws TransactionCommitFailException {

		// 提交事务日志TransLog
		boolean res = true;
		try {
			// The commit flag is written before any lock is released; if this write fails, every
			// lock is still held.
			transLog.setCommit(transactionId, true);

		} catch (IOException e) {
			res = false;
		}
		if (!res)
			throw new TransactionCommitFailException();
		if (members.isEmpty())
			return;

		// 删除primary lock
		res = removeLock(primary, false);
		// If the primary lock cannot be released, the transaction is rolled back and commit fails
		// either way.
		if (!res) {
			try {
				rollback();
			} catch (TransactionRollbackFailException e) {
				throw new TransactionCommitFailException();
			}
			throw new TransactionCommitFailException();
		}
		// 删除所有lock
		res = removeAllLock();
		if (res)
			members.clear();
		if (!res)
			throw new TransactionCommitFailException();
	}

	/**
	 * 事务回滚
	 * 
	 * @throws TransactionRollbackFailException
	 */
	public void rollback() throws TransactionRollbackFailException {
		boolean r = false;
		if (RR == null)
			RR = new RepositoryRecovery(transactionManager.getDataTable());
		// A count of -1 means the log could not be read; a missing or empty log gives null
		// messages and nothing is undone.
		int cnt = transLog.getCount(transactionId);
		if (cnt < 0) {
			throw new TransactionRollbackFailException();
		}
		List<TransLogMessage> logs = null;
		try {
			logs = transLog.getLogMessages(transactionId);
		} catch (IOException e) {
			throw new TransactionRollbackFailException();
		}
		if (logs == null || logs.isEmpty())
			return;

		int count = cnt;
		// Entries are undone newest first. With cnt=3 the loop visits indices 2, 1, 0 and stores
		// count 2, 1, 0 after each, so a rollback that stops partway leaves the log counting only
		// the entries still to undo.
		for (int i = cnt - 1; i >= 0; --i) {
			TransLogMessage msg = logs.get(i);
			Map<byte[], byte[]> oldValue = operationLog.getOldValue(msg
					.getOldValueId());
			OperationType operationType = msg.getLogType();
			byte[] rowkey = operationLog.extractRowkey(msg.getOldValueId());
			switch (operationType) {
			case CREATE:
				// A created row is undone by deleting it; updated and deleted rows get their saved
				// columns written back.
				r = RR.delete(rowkey);
				break;
			case UPDATE:
			case DELETE:
				r = RR.put(rowkey, oldValue);
				break;
			default:
				break;
			}
			if (!r) {
				throw new TransactionRollbackFailException();
			}
			--count;
			r = removeLock(rowkey, true);
			if (!r) {
				throw new TransactionRollbackFailException();
			}
			r = transLog.setCount(transactionId, count);
			if (!r) {
				throw new TransactionRollbackFailException();
			}
		}
		// 回退完成后，释放所有成员行上的锁
		if (!members.isEmpty()) {
			// Rows still in members after the loop, whose locks were not released through a log
			// entry, are unlocked here without an owner check.
			for (int i = 0; i < members.size(); ++i) {
				lockManager.unlock(members.get(i));
			}
		}

		r = transLog.deleteLog(transactionId);
		if (!r) {
			throw new TransactionRollbackFailException();
		}
	}

	/**
	 * 写预日志
	 * 
	 * @param operationType
	 * @param rowkey
	 * @param oldValue
	 */
	public boolean writeAheadLog(OperationType operationType, byte[] rowkey,
			Map<byte[], byte[]> oldValue) {
		// Reads take no lock and write no log; they fail only when another transaction holds a
		// lock on the row.
		if (operationType == OperationType.READ) {
			Lock lock = null;
			try {
				lock = lockManager.getLock(rowkey);
			} catch (IOException e) {
				return false;
			}
			if (lock != null && !lock.getLocker().equals(transactionId)){
				return false;		
			}
				
			return true;
		}
		logger.info("----------WAL starts: tid=" + transactionId
				+ ", rowkey= " + Bytes.toString(rowkey) + "type = "
				+ operationType.getName());

		// A row that cannot be locked after the retries aborts the whole transaction.
		boolean flag = addLock(rowkey);
		if (!flag) {
			try {
				rollback();

			} catch (TransactionRollbackFailException e) {
				logger.info("Transaction Fails, and aoto rollback fails either.");
				return false;
			}
			return false;

		}

		if (operationType == OperationType.DELETE) {
			String rowkeyStr = Bytes.toString(rowkey);
			// The rowkey must contain a '.'. The text between the first '.' and the last '_' (the
			// id's own separator) is saved as CTS_NAME, so restoring the row also restores that
			// system column. For example, "a.ns:b_doc_7" gives "ns:b_doc". oldValue must be
			// non-null and mutable.
			String cts_name = rowkeyStr.substring(rowkeyStr.indexOf('.') + 1, rowkeyStr.lastIndexOf('_'));
			oldValue.put(Bytes.toBytes(HBaseTableFactory.CDS_Col.CTS_NAME.name),
					Bytes.toBytes(cts_name));
		}
		byte[] oldValueId = operationLog.writeOldValue(transactionId, rowkey,
				oldValue);
		if (oldValueId == null) {
			// The old value was not saved, so no log entry names this row and rollback would not
			// release its lock; it is released here first, with up to RETRY tries.
			flag = false;
			for (int i = 0; i < RETRY && !flag; i++)
				// 重试，三次后不成功则事务回退
				flag = removeLock(rowkey, true);

			try {
				rollback();

			} catch (TransactionRollbackFailException e) {
				logger.info("Transaction Fails, and aoto rollback fails either.");
				return false;
			}
			return false;

		}

		TransLogMessage msg = new TransLogMessage(operationType, oldValueId);
		flag = transLog.writeLog(transactionId, msg);

		// The old value is saved but the log entry is not, so, as above, the row's lock is
		// released directly before rolling back.
		if (!flag) {
			flag = false;
			for (int i = 0; i < RETRY && !flag; ++i)
				flag = removeLock(rowkey, true);

			try {
				rollback();
			} catch (TransactionRollbackFailException e) {
				logger.info("Transaction Fails, and aoto rollback fails either.");
				return false;
			}
			return false;
		}
		return true;
	}

	// ///////////////////////////////////////////
	// 私有函数
	// //////////////////////////////////////////

	private String createTransactionID() throws TransactionIdAssignException {
		return transactionManager.assignTransactionID();
	}

	private long getStartTimestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * 添加锁
	 * 
	 * @param rowkey
	 *            需要添加锁的行键
	 * @return 是否加锁成功
	 */
	private boolean addLock(byte[] rowkey) {
		// rowkey是否已经加锁
		for (int i = 0; i < members.size(); ++i) {
			// Already locked by this transaction, so no second lock is taken.
			if (Bytes.equals(rowkey, members.get(i)))
				return true;
		}
		// The row joins members before locking so that the first row tried becomes primary; the
		// failure branch at the end undoes both.
		boolean r = true;
		// rowkey没有加锁,添加锁
		// 是否已经设置了primary
		members.add(rowkey);
		if (primary == null)
			primary = rowkey;
		Lock lock = new Lock(transactionId, getStartTimestamp(),
				lockManager.getLockTimeOut(), primary);
		// 加锁并校验加锁的返回值

		Pair<Boolean, Lock> result = null;
		for (int i = 0; i < RETRY; ++i) {
			try {
				result = lockManager.checkAndLock(rowkey, lock);
			} catch (IOException e) {
				r = false;
				continue;
			}
			if (result.getV1()) {
				r = true;
				break;
			} else {
				r = false;

				if (i < RETRY - 1) {
					Lock oldLock = result.getV2();
					// An expired lock (start plus timeout earlier than now) is passed to the
					// transaction manager to deal with its failed owner before the next attempt.
					long deadline = oldLock.getLockStart()
							+ oldLock.getLockTimeOut();
					long now = getStartTimestamp();
					if (deadline < now) { // 锁已经过期，清理
						transactionManager.findFailedTransaction(rowkey,
								oldLock.getLocker(), oldLock.getPrimaryLock());
						try {
							// Back-off grows with the attempt: 100 then 200 ms after an expired
							// lock, 80 then 160 ms otherwise; no sleep follows the third and last
							// attempt.
							Thread.sleep(100 * (i + 1));
						} catch (InterruptedException e) {
						}
					} else {
						try {
							Thread.sleep(80 * (i + 1));
						} catch (InterruptedException e) {
						}

					}
				}
			}
		}
		// 失败了，回退之前的事情.
		if (!r) {
			members.remove(rowkey);
			if (Bytes.equals(primary, rowkey))
				primary = null;
		}
		return r;
	}

	/**
	 * 删除全部锁，解锁
	 */
	private boolean removeAllLock() {
		boolean res = true;
		// 从后往前遍历，因为解锁成功后会从members中移除该行
		for (int i = members.size() - 1; i >= 0; i--) {
			res = removeLock(members.get(i), false);
			if (!res)
				return res;
		}
		return res;
	}

	/**
	 * 删除单个锁，解锁
	 */
	private boolean removeLock(byte[] rowkey, boolean needChecked) {
		// row是否加锁过
		if (needChecked) {
			// With needChecked, only rows this transaction locked are unlocked; an unknown row
			// counts as success.
			for (int i = 0; i < members.size(); i++)
				if (Bytes.equals(members.get(i), rowkey))
					return removeLock(members.get(i), false);

			return true;
		} else {
			boolean r = true;
			try {
				// Unlocks only if the lock is held under this transaction's id; on success the row
				// leaves members.
				r = lockManager.checkAndUnLock(rowkey, Bytes.toBytes(transactionId));
			} catch (IOException e) {
				return false;
			}
			if (r) {
				members.remove(rowkey);
			}
			return r;
		}
	}

}
