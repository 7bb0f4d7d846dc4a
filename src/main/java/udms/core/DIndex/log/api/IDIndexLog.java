package udms.core.DIndex.log.api;

import java.io.IOException;

import udms.core.DIndex.log.impl.DIndexLogMessage;

/**
 * Log of operations on a shard, kept until the shard is committed: deleteLog drops it afterwards,
 * setCommit marks it, and setCount records how many entries were written.
 */
public interface IDIndexLog {
    /**
     * write log when operate a cds
     * @param shard
     * @param msg
     * @return
     * @throws IOException
     */
    boolean writeLog(String shard, DIndexLogMessage msg)
                    throws IOException;

    /**
     * delete log when shard is committed
     * @param shard
     * @return
     * @throws IOException
     */
	public boolean deleteLog(String shard) throws IOException ;
	
	/**
	 * set commit after one shard is committed
	 * @param shard
	 * @param isCommit
	 * @return
	 * @throws IOException
	 */
	public boolean setCommit(String shard, boolean isCommit) throws IOException;
	
	/**
	 * set count in dindex_log when cds change
	 * @param shard
	 * @param count
	 * @return
	 * @throws IOException
	 */
	public boolean setCount(String shard, int count) throws IOException;
}
