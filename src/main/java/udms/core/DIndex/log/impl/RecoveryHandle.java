package udms.core.DIndex.log.impl;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

import udms.core.DIndex.log.api.IRecoveryHandle;

/**
 * Wraps a DIndexLog over the same table to read commit flags and entries.
 */
public class RecoveryHandle implements IRecoveryHandle {
    private HTableInterface DIndex_log_table;
    private DIndexLog dIndexLog;

    public RecoveryHandle(HTableInterface DIndex_log_table) {
        this.DIndex_log_table = DIndex_log_table;
        this.dIndexLog = new DIndexLog(DIndex_log_table);
    }
    
	@Override
	public List<DIndexLogMessage> getRecoveryOperations(String shard)
			throws IOException {
		
		// the shard is assumed to be the oldest to be committed,
		// so take the first row with the stem-shard name part
		String shardPre  = shard.split("_")[0];
		
		// '`' is the character right after '_', so the scan covers every "<prefix>_..." row
		byte[] startRow = Bytes.toBytes(shardPre + '_');
		byte[] endRow = Bytes.toBytes(shardPre + '`');
		Scan scan = new Scan(startRow, endRow);
		ResultScanner resultScanner = this.DIndex_log_table.getScanner(scan);
		// Takes the first row in key order within the prefix range. For example, shard "s_3" scans
		// "s_" up to "s`" and may return "s_1".
		Result result;
		try {
			result = resultScanner.next();
		} finally {
			resultScanner.close();
		}
		if (result == null) {
			return null;
		}
		byte[] rowKey = result.getRow();
		// The commit flag and the entries both come from the first scanned row.
		if(dIndexLog.getCommit(Bytes.toString(rowKey))){
			// null means the shard has been committed and needs no recovery
			return null;
		}
		else {
			return dIndexLog.getLogMessages(Bytes.toString(rowKey));
		}
	}

}
