/*
 * Keeps a per-shard operation log and a cdsId-to-shard map in one HBase table. On a row keyed by
 * shard name, writeLog appends each message under numbered qualifiers Operation1, Operation2 and
 * so on, and stores the latest number in the count column. getLogMessages reads the entries back
 * in that order, setCommit and getCommit store a commit flag, and deleteLog drops the whole row.
 * Rows keyed by cdsId hold the shard name under a separate family; getShardName reads them and
 * clearAllRows removes them.
 */
package udms.core.DIndex.log.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.DIndex.log.api.IDIndexLog;
import udms.core.utils.ObjectUtils;

public class DIndexLog implements IDIndexLog {
	Logger logger = Logger.getLogger(DIndexLog.class.getName());

	/**
	 * Supplied by the constructor and shared by every method; this class never opens or closes it.
	 */
	private HTableInterface logTable;

     private static final byte[] DINDEX_LOG_FAMILY = Bytes.toBytes("DIndexLogFamily");
     private static final byte[] COMMIT_QUALIFIER = Bytes.toBytes("commit");
     private static final byte[] COUNT_QUALIFIER = Bytes.toBytes("count");	//number of the oper already write, not the total number
     
     private static final byte[] CDS2SHARD_FAMILY = Bytes.toBytes("ShardFamily");
     private static final byte[] SHARD_QUALIFIER = Bytes.toBytes("shard_name");
     
     /**
      * Entry qualifiers are this prefix plus a 1-based index, so a shard's third entry is stored
      * under Operation3.
      */
     private static final String QUALIFIER_PRIFIX = "Operation";

	public DIndexLog(HTableInterface DIndex_log_table) {
		this.logTable = DIndex_log_table;
	}
	
	//CDS2SHARD means cdsId to shardName map
	public Boolean writeLog(String cdsId, String shardName) {
		// Records which shard a cdsId belongs to. Unlike the other writers, it returns a boxed
		// Boolean and reports a failed put as false instead of throwing.
		byte[] rowKey = Bytes.toBytes(cdsId);
	    byte[] value = Bytes.toBytes(shardName);
		Put put = new Put(rowKey);
		put.add(CDS2SHARD_FAMILY, SHARD_QUALIFIER, value);
		try {
			logTable.put(put);
		} catch (IOException e) {
			logger.error(
	                    "writing log fail!", e);
	            return false;
		}
		return true;
	}

	/**
	 * Appends msg as the next entry. With a stored count of 2 it writes Operation3 and count 3 in
	 * one Put on the shard row, so the counter and the entry it names are stored as a single row
	 * mutation. If getCount reports a read failure as -1, nothing is written and false is
	 * returned.
	 */
	@Override
	public boolean writeLog(String shard, DIndexLogMessage msg) throws IOException {
		byte[] rowKey = Bytes.toBytes(shard);
		int cnt = getCount(shard);
		if (cnt < 0){
			return false;
		}
		cnt = cnt + 1;
		byte[] logQualifier = Bytes.toBytes(QUALIFIER_PRIFIX + cnt);
		byte[] logValue = ObjectUtils.objectToByte(msg);
		Put put = new Put(rowKey);
        put.add(DINDEX_LOG_FAMILY, logQualifier, logValue);
		put.add(DINDEX_LOG_FAMILY, COUNT_QUALIFIER, Bytes.toBytes(cnt));
		try {
            logTable.put(put);
            return true;
        } catch (IOException e) {
            logger.error(
                    "write the log fail!", e);
            return false;
        }
	}

	/**
	 * Deletes the entire shard row, so the count, the commit flag and every entry go together; any
	 * exception is logged and turned into false.
	 */
	@Override
	public boolean deleteLog(String shard) throws IOException {
		byte[] rowKey = Bytes.toBytes(shard);
		Delete delete = new Delete(rowKey);
		try {
            logTable.delete(delete);
            return true;
        } catch (Exception e) {
            logger.error(
                    "delete the log fail", e);
            return false;
        }
	}

	/**
	 * Returns entries in write order, Operation1 through Operation<count>. It returns null, not an
	 * empty list, when the row has no count column or the count is zero or negative.
	 */
	public List<DIndexLogMessage> getLogMessages(String shard) throws IOException{
		List<DIndexLogMessage> messages = new ArrayList<DIndexLogMessage>();
		byte[] rowKey = Bytes.toBytes(shard);
	     

        Get get = new Get(rowKey);
        // The whole family comes from one Get, so the count and the entries are read together.
        get.addFamily(DINDEX_LOG_FAMILY);
        
        Result result = logTable.get(get);
        byte[] count = result.getValue(DINDEX_LOG_FAMILY, COUNT_QUALIFIER);
        if(count == null){
        	return null;
        }
        int cnt = Bytes.toInt(count);
        if(cnt <= 0){
        	return null;
        }
        byte[] logQualifier = null;
        byte[] logValue = null;
        for (int i = 1; i<= cnt; i++){
            logQualifier = Bytes.toBytes(QUALIFIER_PRIFIX + i);
            logValue = result.getValue(DINDEX_LOG_FAMILY, logQualifier);
            DIndexLogMessage msg = (DIndexLogMessage)ObjectUtils.byteToObject(logValue);
            messages.add(msg);
        }
        return messages;
	}

	/**
	 * Overwrites the commit flag; RecoveryHandle reads it through getCommit to decide whether the
	 * shard's entries are returned for recovery.
	 */
	@Override
	public boolean setCommit(String shard, boolean isCommit) throws IOException {
		byte[] rowKey = Bytes.toBytes(shard);
        Put put = new Put(rowKey);
        put.add(DINDEX_LOG_FAMILY, COMMIT_QUALIFIER,
                Bytes.toBytes(isCommit));
        try {
            logTable.put(put);
            return true;
        } catch (Exception e) {
            logger.error(
                    "commit the log fail", e);
            return false;
        }
	}

	/**
	 * A missing flag, including on a row removed by deleteLog, reads as false.
	 */
	public boolean getCommit(String shard) throws IOException {
		boolean r = false;
		byte[] rowKey = Bytes.toBytes(shard);

		Get get = new Get(rowKey);
		get.addColumn(DINDEX_LOG_FAMILY, COMMIT_QUALIFIER);

		Result result = logTable.get(get);
		byte[] value = result.getValue(DINDEX_LOG_FAMILY, COMMIT_QUALIFIER);

		if (value != null) {
			r = Bytes.toBoolean(value);
		}
		return r;
	}
	
    /**
     * just count the number of update not the row number
     */
	@Override
	public boolean setCount(String shard, int count) throws IOException {
		// Overwrites the counter directly. Setting it to 1 makes the next writeLog store
		// Operation2, replacing any earlier entry there, and makes getLogMessages stop after the
		// first entry.
		byte[] rowKey = Bytes.toBytes(shard);
        Put put = new Put(rowKey);
        put.add(DINDEX_LOG_FAMILY, COUNT_QUALIFIER,
                Bytes.toBytes(count));
        try {
            logTable.put(put);
            return true;
        } catch (Exception e) {
            logger.error("", e);
            return false;
        }
	}
	/**
	 * Returns 0 when the row or the count column is absent, -1 when the read throws IOException,
	 * and otherwise the stored count; writeLog checks for the -1 before writing.
	 */
	public int getCount(String shard) throws IOException {
		int cnt = 0;
        byte[] rowKey = Bytes.toBytes(shard);

        Get get = new Get(rowKey);
        
        get.addColumn(DINDEX_LOG_FAMILY, COUNT_QUALIFIER);
        Result result = null;
        try{
        	 result = logTable.get(get);
        }
        catch(IOException e){
        	return -1;
        }
        
        byte[] value = result.getValue(DINDEX_LOG_FAMILY, COUNT_QUALIFIER);
        
        if (value == null) {
            return 0;
        }

        cnt = Bytes.toInt(value);
        return cnt;
	}
	
	/**
	 * Looks up the shard recorded for a cdsId by writeLog(String, String), or returns null when
	 * none is stored.
	 */
	public String getShardName(String cdsId) throws IOException{
		    byte[] rowKey = Bytes.toBytes(cdsId);

	        Get get = new Get(rowKey);
	        get.addColumn(CDS2SHARD_FAMILY, SHARD_QUALIFIER);
	        
	        Result result = logTable.get(get);
	        
	        byte[] value = result.getValue(CDS2SHARD_FAMILY, SHARD_QUALIFIER);
	        if (value != null) {
	            return Bytes.toString(value);
	        }
	        
	        return null;
	}
	
	/**
	 * Deletes every row that has a ShardFamily column, including all its other columns. Shard log
	 * rows without that family are not visited. An IOException ends the loop partway and is
	 * printed, and the finally block still closes the scanner.
	 */
	public void clearAllRows(){
		Result r = null;
		ResultScanner scanner = null;
		try{
			scanner = logTable.getScanner(CDS2SHARD_FAMILY);
			r = scanner.next();
			while(r != null){
				byte[] rowKey = r.getRow();
		        Delete delete = new Delete(rowKey);
            	logTable.delete(delete);
            	r =  scanner.next();
			}
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(scanner != null){
				scanner.close();
			}
		}
	}
}
