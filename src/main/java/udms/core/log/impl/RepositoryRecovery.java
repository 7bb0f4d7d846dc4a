/*
 * Undoes a transaction's writes on the data table: put writes saved column values back to a row,
 * and delete removes a row outright. Both report an HBase I/O failure as false instead of
 * throwing, and Transaction.rollback turns that into a rollback failure.
 */
package udms.core.log.impl;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.utils.HBaseTableFactory;

/**
 * 事务恢复，用于事务回滚，回退到事务执行之前的状态
 */
public class RepositoryRecovery {
	Logger logger = Logger.getLogger(RepositoryRecovery.class.getName());
	private static String data_column_family = HBaseTableFactory.CDS_Cf.DATA.name;
	private static String system_column_family = HBaseTableFactory.CDS_Cf.SYSTEM.name;
	private static byte[] defaultDataFamily = Bytes.toBytes(data_column_family);
	private static byte[] defalutSystemFamily = Bytes.toBytes(system_column_family);
	/**
	 * The one qualifier routed to the system family; every other saved qualifier goes to the data
	 * family.
	 */
	private static byte[] SystemColumnQualifier = Bytes
			.toBytes(HBaseTableFactory.CDS_Col.CTS_NAME.name);
	/**
	 * 数据表
	 */
	private HTableInterface dataTable;
	private byte[] DataFamily;
	private byte[] SystemFamily;

	/**
	 * 构造方法
	 * 
	 * @param dataTable
	 *            数据表
	 * @param columnFamily
	 *            数据表的列族
	 */
	public RepositoryRecovery(HTableInterface dataTable, byte[] columnFamily) {
		this.dataTable = dataTable;
		this.DataFamily = columnFamily;
		this.SystemFamily = defalutSystemFamily;
	}

	public RepositoryRecovery(HTableInterface dataTable) {
		this.dataTable = dataTable;
		this.DataFamily = defaultDataFamily;
		this.SystemFamily = defalutSystemFamily;
	}

	/**
	 * 回退一条数据
	 * 
	 * @param rowkey
	 *            回退数据库的行键
	 * @param value
	 *            回退数据库的内容
	 * @return 是否回退成功
	 */
	public boolean put(byte[] rowkey, Map<byte[], byte[]> value) {
		// Nothing saved means nothing to restore, so this counts as success without touching the
		// table.
		if (value == null || value.isEmpty())
			return true;

		Put put = new Put(rowkey);
		for (Map.Entry<byte[], byte[]> item : value.entrySet()) {
			// Map keys are byte arrays, so the match is by content through Bytes.equals rather
			// than through the map's own lookup.
			if (Bytes.equals(item.getKey(), SystemColumnQualifier)) {
				put.add(SystemFamily, SystemColumnQualifier, item.getValue());
			} else {
				put.add(DataFamily, item.getKey(), item.getValue());
			}
		}
		try {
			dataTable.put(put);
			return true;

		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 删除一条数据
	 * 
	 * @param rowkey
	 *            删除数据的行键
	 * @return 是否删除成功
	 */
	public boolean delete(byte[] rowkey) {
		// Deletes every column of the row, which is how a created row is undone.
		Delete delete = new Delete(rowkey);
		try {
			dataTable.delete(delete);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

}
