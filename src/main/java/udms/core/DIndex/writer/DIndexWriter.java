package udms.core.DIndex.writer;

import java.io.File;
import java.io.IOException;

import udms.core.DIndex.index.IndexUnit;
import udms.core.DIndex.model.DIndexDefinition;

/**
 * Operations on one local shard index whose documents are keyed by cdsid; initWriter must be
 * called before any other method.
 */
public interface DIndexWriter {
	/**
	 * set writer configuration
	 * @param localPath
	 * @param definition
	 * @throws IOException
	 */
	public void initWriter(File localPath,DIndexDefinition definition) throws IOException;

	/**
	 * write index unit to index
	 * @param indexUnit
	 * @param cdsid
	 * @throws IOException
	 */
	public boolean writeIndex(IndexUnit indexUnit, String cdsid) throws IOException;
	
	/**
	 * delete index unit
	 * @param docKey
	 * @throws IOException
	 */
	public boolean deleteIndex(String docKey) throws IOException;
	
	/**
	 * update index
	 * @param indexUnit
	 * @param cdsid
	 * @return
	 * @throws IOException
	 */
	public boolean updateIndex(IndexUnit indexUnit, String cdsid) throws IOException;
	
	/**
	 * merge all index in shard
	 * @return
	 * @throws IOException
	 */
	public boolean mergeIndex() throws IOException;
	
	/**
	 * close writer
	 * @return
	 * @throws IOException
	 */
	public boolean closeIndex() throws IOException;
	
	/**
	 * refresh index
	 * @return
	 * @throws IOException
	 */
	public boolean flushIndex() throws IOException;
	
	/**
	 * Makes pending changes durable without closing the writer.
	 */
	public boolean commitIndex() throws IOException;
	
	/**
	 * Shard size; the Lucene implementation reports it in megabytes.
	 */
	public double getShardSize() throws IOException;
}
