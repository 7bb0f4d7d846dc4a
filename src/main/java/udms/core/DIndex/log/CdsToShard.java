/*
 * Keeps a CDS-id-to-shard-name mapping in an HBase table. Each row key is the CDS id, and the
 * shard name sits in a single cell under family "Shard", qualifier "shardname". set writes that
 * cell and get reads it back. clearAllRows deletes every row that has the family. The table
 * instance is supplied by the caller and never closed here.
 */
package udms.core.DIndex.log;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

/**
 * Maps CDS ids to shard names in HBase.
 *
 */
public class CdsToShard {

    Logger logger = Logger.getLogger(CdsToShard.class.getName());
    
	/**
	 * An HTable instance holding the CDS id to shard mapping.
	 */
	private HTableInterface cdsToShard_Table;
	//hBase 列簇名
	private static final byte[] CdsToShardFamily = Bytes.toBytes("Shard");
	//列名
	private static final byte[] ShardQualifier = Bytes.toBytes("shardname");

	
	
	public CdsToShard(HTableInterface CdsToShard_Table)
	{
		cdsToShard_Table=CdsToShard_Table;
	}
	
    
    /**
     * Returns false only when the put throws IOException, after printing the trace. Writing the
     * same cdsId again replaces the value that get returns.
     */
    public Boolean set(String cdsId, String shardName) {
		
		byte[] rowKey = Bytes.toBytes(cdsId);
		byte[] value = Bytes.toBytes(shardName);
		//根据rowKey链接对应的行
		Put put = new Put(rowKey);
		//为那一行对应的列添加信息
		put.add(CdsToShardFamily, ShardQualifier, value);
		try{
			cdsToShard_Table.put(put);
		}
		catch(IOException e) 
		{			
			e.printStackTrace();
			return false;
			
		}
		return true;
		
	} 
	
	/**
	 * Returns null when the row or the shardname column is absent. Unlike set, an IOException from
	 * the table propagates to the caller.
	 */
	public String get(String cdsId) throws IOException
    {
        byte[] rowKey = Bytes.toBytes(cdsId);
        Get get = new Get(rowKey);
        get.addColumn(CdsToShardFamily, ShardQualifier);
        Result result = cdsToShard_Table.get(get);
        byte[] value = result.getValue(CdsToShardFamily, ShardQualifier);
        if(value != null)
        {
            String cds2shard = Bytes.toString(value);
            return cds2shard;
        }
        else
        {
        	return null;
        
        }
        
    }

	/**
	 * Deletes one row per scanner result. An IOException stops partway and leaves the remaining
	 * rows. The finally block always closes the scanner, even on error.
	 */
	public void clearAllRows(){
		Result r = null;
		ResultScanner scanner = null;
		try {
			scanner = this.cdsToShard_Table.getScanner(CdsToShardFamily);
			r = scanner.next();
			while(r!=null){
				Delete delete = new Delete(r.getRow());
				this.cdsToShard_Table.delete(delete);
				r = scanner.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
	}

	
	
    
}
