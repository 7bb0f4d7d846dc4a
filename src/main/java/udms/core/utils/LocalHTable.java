package udms.core.utils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;

/**
 * The HTable that HBaseTableFactory hands out for the project's tables.
 */
public class LocalHTable extends HTable {

    public LocalHTable(Configuration conf, String tableName) throws IOException {
        super(conf, tableName);
    }
}
