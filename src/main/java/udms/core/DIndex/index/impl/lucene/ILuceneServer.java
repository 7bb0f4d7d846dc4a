/*
 * Remote interface for querying a node's Lucene shards over Hadoop RPC, through VersionedProtocol.
 * Callers pass the shard names to restrict which searchers are used. Document frequencies obtained
 * from getDocFreqs have the same type that every search overload takes. The overloads differ only
 * in adding a hit limit and a sort. getDetails and getResultCount fetch stored fields of one
 * document id and the match count for a query.
 */
package udms.core.DIndex.index.impl.lucene;

import java.io.IOException;

import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.ipc.VersionedProtocol;

/**
 * The Lucene server that the client connects to. The shardName(s) parameter of every
 * method filters the searchers available to search on.
 * 
 *
 */
public interface ILuceneServer
	extends VersionedProtocol {
	
	HitsMapWritable search(QueryWritable query, DocumentFrequencyWritable docFreqs, String[] shardName, long timeout)
				throws IOException;
	HitsMapWritable search(QueryWritable query, DocumentFrequencyWritable docFreqs, String[] shardName, long timeout, int numHitsToCollect)
		throws IOException;
	HitsMapWritable search(QueryWritable query, DocumentFrequencyWritable docFreqs, String[] shardName, long timeout, int numHitsToCollect, SortWritable sort)
		throws IOException;
	DocumentFrequencyWritable getDocFreqs(QueryWritable query, String[] shardName)
		throws IOException;
	MapWritable getDetails(String[] shardName, int docId, String[] fields)
		throws IOException;
	MapWritable getDetails(String[] shardName, int docId)
		throws IOException;
	int getResultCount(QueryWritable query, String[] shardName, long timeout)
		throws IOException;
	
}
