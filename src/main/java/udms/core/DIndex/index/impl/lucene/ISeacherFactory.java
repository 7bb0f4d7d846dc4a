package udms.core.DIndex.index.impl.lucene;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;

import udms.core.DIndex.util.DIndexConfiguration;

/**
 * 
 * Responsible for create a IndexSearcher of a specified Shard. 
 * 
 *
 */
public interface ISeacherFactory {

	/**
	 * Receives the configuration. DefaultSearcherFactory ignores it.
	 */
	public void init(DIndexConfiguration config);
	
	/**
	 * create a IndexSearcher for a shard.
	 * 
	 * @note 
	 * The shard file structure:
	 * Shard Directory
	 * 			Shard Directory /B0
	 * 						   /T1
	 * 						   /T2
	 * ...
	 * @param shardName
	 * @param shardDir the shard directory
	 * @return the searcher over the shard's indexes
	 */
	public IndexSearcher createSearcher(String shardName,File shardDir) throws IOException;
	
}
