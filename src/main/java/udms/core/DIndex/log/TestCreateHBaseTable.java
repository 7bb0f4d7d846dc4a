/*
 * Standalone program that connects to HBase through a fixed ZooKeeper address and asks
 * HBaseTableFactory for a table named "abc" with the single family LogColumnFamily. It performs no
 * further reads or writes.
 */
package udms.core.DIndex.log;

import java.io.IOException;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;

import udms.core.utils.HBaseTableFactory;

public class TestCreateHBaseTable {

	public static void main(String[] args) throws IOException {
		String simple_log_table="abc";
		HBaseTableFactory  tableFactory = new HBaseTableFactory("172.20.1.1","2181");
		HTableDescriptor table1 = new HTableDescriptor(simple_log_table.getBytes());
        table1.addFamily(new HColumnDescriptor("LogColumnFamily")); 
        tableFactory.getTable(table1);
    }
	
}
