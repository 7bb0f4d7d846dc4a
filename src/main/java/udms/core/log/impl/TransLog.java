/*
 * Keeps a per-transaction log in HBase: one row keyed by the transaction id, in TransLogFamily.
 * The row holds a Count cell, numbered cells Operation1..OperationN with serialized
 * TransLogMessage objects, and a Commit flag. writeLog appends by reading Count and writing entry
 * N+1 together with the new count, and getLogMessages reads entries 1..Count back in order.
 * setCount lets rollback shrink the count as entries are undone, and deleteLog drops the whole
 * row.
 */
package udms.core.log.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.utils.ObjectUtils;

public class TransLog {
	Logger logger = Logger.getLogger(TransLog.class.getName());
	private HTableInterface trans_log_table;
	private final static byte[] TransLogFamily = Bytes.toBytes("TransLogFamily");
	private final static byte[] CommitQualifier = Bytes.toBytes("Commit");
	private final static byte[] CountQualifier = Bytes.toBytes("Count");
	private final static String QualifierPrefix = "Operation";

	public TransLog(HTableInterface trans_log_table) {
		this.trans_log_table = trans_log_table;
	}

	/**
	 * 通过写入事务日志，记录事务操作
	 * 
	 * @param transactionId
	 *            事务标识ID
	 * @param msg
	 *            操作日志信息
	 * @return 是否写入事务日志成功
	 */
	public boolean writeLog(String transactionId, TransLogMessage msg) {
		byte[] tid = Bytes.toBytes(transactionId);
		// getCount returns -1 on a read failure, which stops the append; a missing count yields 0,
		// so the first entry becomes Operation1.
		int cnt = getCount(transactionId);
		if (cnt < 0)
			return false;
		++cnt;
		byte[] logQualifier = Bytes.toBytes(QualifierPrefix + cnt);
		byte[] logValue = ObjectUtils.objectToByte(msg);
		// The entry and the new count go in one Put on the same row, so the count is not advanced
		// without its entry being written.
		Put put = new Put(tid);
		put.add(TransLogFamily, logQualifier, logValue);
		put.add(TransLogFamily, CountQualifier, Bytes.toBytes(cnt));

		try {
			trans_log_table.put(put);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public List<TransLogMessage> getLogMessages(String transactionId)
			throws IOException {
		byte[] tid = Bytes.toBytes(transactionId);
		List<TransLogMessage> messages = new ArrayList<TransLogMessage>();

		Get get = new Get(tid);
		get.addFamily(TransLogFamily);
		Result result = trans_log_table.get(get);

		byte[] count = result.getValue(TransLogFamily, CountQualifier);
		// A missing count and a count of 0 or less both give null rather than an empty list, so
		// callers must check for null.
		if (count == null)
			return null;

		int cnt = Bytes.toInt(count);
		if (cnt <= 0)
			return null;
		byte[] logQualifier = null;
		byte[] logValue = null;
		// Numbering starts at 1 and stops at Count, so entries beyond a count lowered by setCount
		// are ignored.
		for (int i = 1; i <= cnt; ++i) {
			logQualifier = Bytes.toBytes(QualifierPrefix + i);
			logValue = result.getValue(TransLogFamily, logQualifier);
			TransLogMessage msg = (TransLogMessage) ObjectUtils
					.byteToObject(logValue);
			messages.add(msg);
		}

		return messages;
	}

	public boolean deleteLog(String transactionId) {
		byte[] tid = Bytes.toBytes(transactionId);
		Delete delete = new Delete(tid);
		try {
			// Removes the whole row: entries, count and commit flag.
			trans_log_table.delete(delete);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 读取事务日志中的事务提交状态
	 * 
	 * @param transactionId
	 *            事务标识ID
	 * @return 事务是否已提交
	 */
	public boolean getCommit(String transactionId) throws IOException {
		byte[] tid = Bytes.toBytes(transactionId);
		boolean r = false;
		Get get = new Get(tid);
		get.addColumn(TransLogFamily, CommitQualifier);
		Result result = trans_log_table.get(get);
		byte[] value = result.getValue(TransLogFamily, CommitQualifier);
		// A transaction with no Commit cell reads as not committed.
		if (value != null)
			r = Bytes.toBoolean(value);
		return r;
	}

	/**
	 * 写入事务日志，标识事务状态
	 * 
	 * @param transactionId
	 *            事务标识ID
	 * @param isCommit
	 *            标识事务提交成功/回滚
	 */
	public void setCommit(String transactionId, boolean isCommit)
			throws IOException {
		byte[] tid = Bytes.toBytes(transactionId);
		Put put = new Put(tid);
		put.add(TransLogFamily, CommitQualifier, Bytes.toBytes(isCommit));
		trans_log_table.put(put);
	}

	public int getCount(String transactionId) {
		byte[] tid = Bytes.toBytes(transactionId);
		Get get = new Get(tid);
		get.addColumn(TransLogFamily, CountQualifier);
		Result result;
		try {
			result = trans_log_table.get(get);
		} catch (IOException e) {
			return -1;
		}
		byte[] value = result.getValue(TransLogFamily, CountQualifier);
		if (value == null)
			return 0;
		int cnt = Bytes.toInt(value);
		return cnt;
	}

	/**
	 * 设置事务日志条数
	 * 
	 * @param transactionId
	 * @param count
	 * @return 是否写入成功
	 */
	public boolean setCount(String transactionId, int count) {
		byte[] tid = Bytes.toBytes(transactionId);
		Put put = new Put(tid);
		put.add(TransLogFamily, CountQualifier, Bytes.toBytes(count));
		try {
			trans_log_table.put(put);
			return true;
		} catch (IOException e) {
			return false;
		}

	}
}
