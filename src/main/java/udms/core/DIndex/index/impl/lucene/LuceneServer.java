/*
 * Serves Lucene shards on a node and answers the client's RPC calls over them. The node adds,
 * replaces and removes shards through the IContentServer methods, and each shard is kept as one
 * IndexSearcher in a concurrent map. Every search call looks shards up by name and fails with an
 * IOException for a shard not held. The client calls getDocFreqs on every node first, sums the
 * results and passes them to search, which overrides the searcher's statistics with them so scores
 * from different shards compare.
 */
package udms.core.DIndex.index.impl.lucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

import udms.core.DIndex.node.IContentServer;

/**
 * The content server of Lucene shards: a searcher per shard (made by DefaultSearcherFactory from
 * the shard folder), searched through Hadoop RPC as an ILuceneServer. The documents carry their
 * CDS id in the "cdsid" field the index writer adds.
 */
public class LuceneServer implements IContentServer, ILuceneServer {

	private static final Logger logger = Logger.getLogger(LuceneServer.class);

	/**
	 * Keyed by shard name. The map is concurrent because searches may read it while shards are
	 * being added or removed.
	 */
	private final Map<String, IndexSearcher> _searchers = new ConcurrentHashMap<String, IndexSearcher>();
	private final ISeacherFactory _searcherFactory = new DefaultSearcherFactory();
	/**
	 * Empty until init names the node; hits and error messages carry this name.
	 */
	private String _nodeName = "";

	/**
	 * Takes the "host:port" the node serves this server on, which the hits name.
	 */
	@Override
	public void init(String nodeName) {
		_nodeName = nodeName;
	}

	@Override
	public long getProtocolVersion(String protocol, long clientVersion) {
		// Always version 0, matching the 0L the publisher asks its proxies for.
		return 0L;
	}

	@Override
	public void addShard(String shardName, File shardDir) throws IOException {
		_searchers.put(shardName, _searcherFactory.createSearcher(shardName, shardDir));
		logger.info("serving shard " + shardName + " from " + shardDir);
	}

	@Override
	public void updateShard(String shardName, File shardDir) throws IOException {
		// Between the remove and the add the shard is not served, so a search arriving in that gap
		// fails for it.
		removeShard(shardName);
		addShard(shardName, shardDir);
	}

	@Override
	public void removeShard(String shardName) throws IOException {
		IndexSearcher searcher = _searchers.remove(shardName);
		if (searcher != null) {
			// Closing the reader releases the shard's index; a shard name not served is ignored.
			searcher.getIndexReader().close();
		}
	}

	@Override
	public Collection<String> getShards() {
		// A read-only view over the live key set, so it changes as shards come and go.
		return Collections.unmodifiableSet(_searchers.keySet());
	}

	/**
	 * The number of documents of the shard, or null if the shard is not served.
	 */
	@Override
	public Map<String, String> getShardMetaData(String shardName) {
		IndexSearcher searcher = _searchers.get(shardName);
		return searcher == null ? null : Collections.singletonMap("numDocs", String.valueOf(searcher.getIndexReader().numDocs()));
	}

	@Override
	public void shutdown() throws IOException {
		// Iterates a copy of the names because removeShard changes the map.
		for (String shardName : new ArrayList<String>(_searchers.keySet())) {
			removeShard(shardName);
		}
	}

	private IndexSearcher getSearcher(String shardName) throws IOException {
		IndexSearcher searcher = _searchers.get(shardName);
		if (searcher == null) {
			throw new IOException("shard " + shardName + " is not served by " + _nodeName);
		}
		return searcher;
	}

	@Override
	public HitsMapWritable search(QueryWritable query, DocumentFrequencyWritable docFreqs, String[] shardNames, long timeout)
			throws IOException {
		return search(query, docFreqs, shardNames, timeout, Integer.MAX_VALUE);
	}

	@Override
	public HitsMapWritable search(QueryWritable query, DocumentFrequencyWritable docFreqs, String[] shardNames, long timeout,
			int numHitsToCollect) throws IOException {
		return search(query, docFreqs, shardNames, timeout, numHitsToCollect, null);
	}

	/**
	 * Searches each shard for its best hits, scoring with the summed document frequencies when
	 * they are given. The timeout is the caller's to keep.
	 */
	@Override
	public HitsMapWritable search(QueryWritable query, final DocumentFrequencyWritable docFreqs, String[] shardNames,
			long timeout, int numHitsToCollect, SortWritable sort) throws IOException {
		List<Hit> hits = new ArrayList<Hit>();
		for (String shardName : shardNames) {
			IndexSearcher shardSearcher = getSearcher(shardName);
			// When frequencies are given, a searcher over the same reader reports the summed
			// statistics. docFreq returns a term's summed count, falling back to the shard's own
			// count for terms missing from the map, and maxDoc returns the summed total, so idf is
			// the same on every shard.
			IndexSearcher searcher = docFreqs == null ? shardSearcher : new IndexSearcher(shardSearcher.getIndexReader()) {
				@Override
				public int docFreq(Term term) throws IOException {
					Integer frequency = docFreqs.get(term);
					return frequency == null ? super.docFreq(term) : frequency;
				}

				@Override
				public int maxDoc() {
					return docFreqs.getNumDocs();
				}
			};
			// Collects no more hits than the shard has documents, but at least one. For example,
			// numHitsToCollect 10 on a shard of 3 documents asks for 3, and an empty shard is
			// asked for 1.
			int numHits = Math.max(1, Math.min(numHitsToCollect, shardSearcher.getIndexReader().maxDoc()));
			TopDocs docs = sort == null ? searcher.search(query.getQuery(), numHits)
					: searcher.search(query.getQuery(), null, numHits, sort.getSort());
			for (ScoreDoc doc : docs.scoreDocs) {
				// Only a sorted search returns FieldDoc entries carrying sort values; a plain
				// search leaves them null.
				Object[] sortFields = doc instanceof FieldDoc ? ((FieldDoc) doc).fields : null;
				// Document numbers are local to the shard, so the hit records node and shard to
				// find the document again.
				hits.add(new Hit(_nodeName, shardName, doc.score, doc.doc, searcher.doc(doc.doc).get("cdsid"), sortFields));
			}
		}
		return new HitsMapWritable(hits);
	}

	@Override
	public DocumentFrequencyWritable getDocFreqs(QueryWritable query, String[] shardNames) throws IOException {
		DocumentFrequencyWritable docFreqs = new DocumentFrequencyWritable();
		for (String shardName : shardNames) {
			IndexSearcher searcher = getSearcher(shardName);
			Set<Term> terms = new HashSet<Term>();
			// Rewriting first gives the primitive form of the query, whose terms extractTerms can
			// then list.
			searcher.rewrite(query.getQuery()).extractTerms(terms);
			for (Term term : terms) {
				docFreqs.add(term, searcher.docFreq(term));
			}
			// Adds maxDoc, which also counts deleted documents, matching the maxDoc that search
			// overrides.
			docFreqs.addNumDocs(searcher.maxDoc());
		}
		return docFreqs;
	}

	@Override
	public MapWritable getDetails(String[] shardNames, int docId, String[] fieldNames) throws IOException {
		// Only the first shard name is used; singlecast sends exactly one.
		Document doc = getSearcher(shardNames[0]).doc(docId);
		MapWritable details = new MapWritable();
		for (String fieldName : fieldNames) {
			String value = doc.get(fieldName);
			// Fields the document does not hold are left out of the map rather than mapped to
			// empty text.
			if (value != null) {
				details.put(new Text(fieldName), new Text(value));
			}
		}
		return details;
	}

	@Override
	public MapWritable getDetails(String[] shardNames, int docId) throws IOException {
		MapWritable details = new MapWritable();
		for (Fieldable field : getSearcher(shardNames[0]).doc(docId).getFields()) {
			details.put(new Text(field.name()), new Text(field.stringValue()));
		}
		return details;
	}

	@Override
	public int getResultCount(QueryWritable query, String[] shardNames, long timeout) throws IOException {
		int count = 0;
		for (String shardName : shardNames) {
			// Asks for a single hit only to read totalHits, the number of all matching documents.
			count += getSearcher(shardName).search(query.getQuery(), 1).totalHits;
		}
		return count;
	}
}
