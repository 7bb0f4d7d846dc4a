/*
 * Stores a map of column values for one transaction and row in an HBase table, under a key built
 * from the transaction id and the row key. writeOldValue saves the map and returns that key, and
 * getOldValue reads it back as a qualifier-to-value map. deleteOldValue removes the map, and
 * extractId and extractRowkey split a key back into its parts. IO failures come back as null or
 * false rather than being thrown.
 */
package udms.core.log.impl;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class OperationLog {

    // oldValueId = Len+Tid+rowkey

    private HTableInterface operation_log_table;
    private static final byte[] Family = Bytes.toBytes("OldValueFamily");

    public OperationLog(HTableInterface operation_log_table) {
        this.operation_log_table = operation_log_table;
    }

    public byte[] writeOldValue(String transactionId, byte[] row, Map<byte[], byte[]> oldValue) {

        byte[] tid = Bytes.toBytes(transactionId);
        // The key is computed first, so a null or empty map still returns it even though nothing
        // is written.
        byte[] oldValueId = createOldValueId(tid, row);

      if (oldValue == null) {
        return oldValueId;
      }

      if (oldValue.isEmpty()) {
        return oldValueId;
      }

        Put put = new Put(oldValueId);
        try {
            for (Map.Entry<byte[], byte[]> feature : oldValue.entrySet()) {
                put.add(Family, feature.getKey(), feature.getValue());
            }
            if (put.isEmpty())
                return null;
            operation_log_table.put(put);

        } catch (IOException e) {
            return null;
        }

        return oldValueId;
    }

    public Map<byte[], byte[]> getOldValue(byte[] oldValueId) {

        Result result = null;
        Get get = new Get(oldValueId);
        get.addFamily(Family);
        try {
            result = operation_log_table.get(get);
        } catch (IOException e) {
            return null;
        }
        if (result.isEmpty()) {
            return null;
        }
        // Gives only the latest value of each column in the old-value family.
        NavigableMap<byte[], byte[]> oldValue = result.getNoVersionMap().get(Family);
        return oldValue;
    }

    public boolean deleteOldValue(byte[] oldValueId) {
        Delete delete = new Delete(oldValueId);
        try {
            operation_log_table.delete(delete);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * The key is a 4-byte row key length, then the tid, then the row key. For example, a 3-byte
     * tid and a 5-byte row key give 12 bytes; head drops the last 5 to leave 7, and the last 7 - 4
     * = 3 bytes are the tid.
     */
    public byte[] extractId(byte[] oldValueId) {
        int rowkeylength = Bytes.toInt(oldValueId);
        byte[] head = Bytes.head(oldValueId,oldValueId.length - rowkeylength);
        byte[] tid = Bytes.tail(head,head.length - Bytes.SIZEOF_INT);
        return tid;
    }
    public byte[] extractRowkey(byte[] oldValueId) {
        int rowkeylength = Bytes.toInt(oldValueId);
        return Bytes.tail(oldValueId,rowkeylength);
    }

    /**
     * Putting the row key length first lets the extract methods split keys even when tid lengths
     * vary.
     */
    private byte[] createOldValueId(byte[] tid, byte[] rowkey) {
        int length = rowkey.length;
        byte[] rowLength = Bytes.toBytes(length);
        return Bytes.add(rowLength,tid,rowkey);
    }
}
