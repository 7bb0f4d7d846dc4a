package udms.core.utils;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;

/**
 * The HTable that HBaseTableFactory hands out for the project's tables. One instance serves every
 * server thread (HBaseStoreAccess keeps it static), and HTable is not safe for several threads, so
 * the reads and writes made on it are serialized.
 */
public class LocalHTable extends HTable {

    public LocalHTable(Configuration conf, String tableName) throws IOException {
        super(conf, tableName);
    }

    @Override
    public synchronized void put(Put put) throws IOException {
        super.put(put);
    }

    @Override
    public synchronized void delete(Delete delete) throws IOException {
        super.delete(delete);
    }

    @Override
    public synchronized Result get(Get get) throws IOException {
        return super.get(get);
    }

    @Override
    public synchronized Result[] get(List<Get> gets) throws IOException {
        return super.get(gets);
    }

    @Override
    public synchronized boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, byte[] value, Put put)
            throws IOException {
        return super.checkAndPut(row, family, qualifier, value, put);
    }
}
