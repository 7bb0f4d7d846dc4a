package udms.core.utils;

import static org.junit.Assert.assertArrayEquals;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

import udms.core.utils.HBaseTableFactory.UDMS_Table;
import udms.core.utils.HBaseTableFactory.View_Cf;

public class HBaseTableFactoryTest {

    @Test
    public void createsProjectTableAndReadsBackAPut() throws Exception {
        HBaseTableFactory factory = new HBaseTableFactory("127.0.0.1", "2181");
        factory.deleteTable(UDMS_Table.VIEW_TABLE);
        HTableInterface table = factory.getTable(UDMS_Table.VIEW_TABLE);
        byte[] row = Bytes.toBytes("ns.view1");
        Put put = new Put(row);
        put.add(View_Cf.CTSNAME.bytes, View_Cf.CTSNAME.bytes, Bytes.toBytes("ns.cts1"));
        table.put(put);
        table.close();

        LocalHTable reopened = (LocalHTable) factory.getTable(UDMS_Table.VIEW_TABLE, false);
        byte[] value = reopened.get(new Get(row)).getValue(View_Cf.CTSNAME.bytes, View_Cf.CTSNAME.bytes);
        assertArrayEquals(Bytes.toBytes("ns.cts1"), value);
        reopened.close();
    }
}
