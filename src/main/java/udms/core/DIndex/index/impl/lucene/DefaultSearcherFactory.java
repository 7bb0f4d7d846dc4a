/*
 * Builds one Lucene IndexSearcher over a shard directory. Each readable subdirectory is opened as
 * its own index, then the directory itself is opened as a base index. All readers are combined in
 * a MultiReader, in listFiles order with the base index last. Indexes that fail to open are
 * skipped without any error.
 */
package udms.core.DIndex.index.impl.lucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

import udms.core.DIndex.util.DIndexConfiguration;

/**
 * Default implementation of ISearcherFactory
 * 
 *
 */
public class DefaultSearcherFactory implements ISeacherFactory {
	
	private static Logger logger = Logger.getLogger(DefaultSearcherFactory.class);

	/**
	 * No configuration is used. The factory holds no state.
	 */
	@Override
	public void init(DIndexConfiguration config) {
		//do nothing
	}

	@Override
	public IndexSearcher createSearcher(String shardName,File shardDir) throws IOException{
		
		List<IndexReader> readers = new ArrayList<IndexReader>();
		// listFiles returns null when shardDir is not a readable directory, which makes this loop
		// throw NullPointerException.
		for(File file:shardDir.listFiles()){
			IndexReader reader = null;
			if(file.isDirectory()){
				try{
					// Any Throwable here, such as a subdirectory that holds no index, drops only
					// that subdirectory.
					reader = IndexReader.open(FSDirectory.open(file));
				}catch(Throwable t){
					continue;
				}
				if(reader!=null){
					readers.add(reader);
				}
			}
		}
			//read base dir
			IndexReader reader = null;
			try{
				// Some shards have only subdirectory indexes, so failing to open the base index is
				// ignored.
				reader = IndexReader.open(FSDirectory.open(shardDir));
			}catch(Throwable t){
				//some shard has no base shard
			}

			if(reader!=null){
				readers.add(reader);
			}
		
		// If nothing opened, the MultiReader wraps zero readers and the searcher simply finds no
		// documents.
		MultiReader mreader = new MultiReader(readers.toArray(new IndexReader[readers.size()]));
		return new IndexSearcher(mreader);
		}
}
