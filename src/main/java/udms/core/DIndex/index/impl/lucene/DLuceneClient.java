/*
 * Runs a distributed Lucene search in two RPC rounds through DIndexPublisher. The first round
 * gathers each node's document frequencies for the query's terms and sums them. The second sends
 * the summed frequencies with the query, so every node scores on the same statistics, then merges
 * the nodes' hits into one ranked, truncated list. count sums per-node hit counts, and getDetails
 * fetches a hit's stored fields from the one node and shard it came from. Any node error or
 * timeout in a round fails the whole call with a DIndexException.
 */
package udms.core.DIndex.index.impl.lucene;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.io.MapWritable;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;

import udms.core.DIndex.client.ClientResult;
import udms.core.DIndex.client.DClientNodeSelection;
import udms.core.DIndex.client.DIndexPublisher;
import udms.core.DIndex.client.IDSearchClient;
import udms.core.DIndex.dexception.DIndexException;
import udms.core.DIndex.util.DIndexConfiguration;

/**
 * Searches Lucene indices across the search nodes: the search server (through the node
 * selection) names the nodes serving the shards of the indices, and each node's LuceneServer
 * searches its shards with the document frequencies summed over all of them.
 */
public class DLuceneClient implements IDSearchClient {

	/**
	 * Milliseconds that each RPC round may take; the value is also passed to the servers as their
	 * timeout argument.
	 */
	private static final long TIMEOUT = 10000;

	/**
	 * Reflective handles to ILuceneServer methods, looked up once; a missing method makes class
	 * initialization fail with the IllegalStateException below.
	 */
	private static final Method DOC_FREQS_METHOD = getMethod("getDocFreqs", QueryWritable.class, String[].class);
	private static final Method SEARCH_METHOD = getMethod("search", QueryWritable.class, DocumentFrequencyWritable.class,
			String[].class, long.class, int.class, SortWritable.class);
	private static final Method COUNT_METHOD = getMethod("getResultCount", QueryWritable.class, String[].class, long.class);
	private static final Method DETAILS_METHOD = getMethod("getDetails", String[].class, int.class);

	private final DIndexPublisher _publisher;

	public DLuceneClient(DClientNodeSelection selection, DIndexConfiguration conf) {
		// The selection is initialized here, before the publisher can ask it for nodes.
		selection.init();
		_publisher = new DIndexPublisher(selection, ILuceneServer.class);
	}

	private static Method getMethod(String name, Class<?>... parameterTypes) {
		try {
			return ILuceneServer.class.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	private static <T> List<T> getResults(ClientResult<T> result) throws DIndexException {
		// Any error, a timeout included, discards the partial results, and the first error becomes
		// the cause.
		if (!result.getErrors().isEmpty()) {
			throw new DIndexException("the search nodes failed", result.getErrors().get(0));
		}
		return result.getResults();
	}

	@Override
	public Hits search(Query query, String[] indexNames) throws DIndexException {
		return search(query, indexNames, Integer.MAX_VALUE);
	}

	@Override
	public Hits search(Query query, String[] indexNames, int maxHits) throws DIndexException {
		return search(query, indexNames, maxHits, null);
	}

	@Override
	public Hits search(Query query, String[] indexNames, int maxHits, Sort sort) throws DIndexException {
		QueryWritable queryWritable = new QueryWritable(query);
		DocumentFrequencyWritable docFreqs = new DocumentFrequencyWritable();
		// Round one: the null at argument 1 is the slot the publisher fills with each node's shard
		// names.
		for (DocumentFrequencyWritable shardFreqs : getResults(_publisher.<DocumentFrequencyWritable>broadcastToIndices(
				TIMEOUT, DOC_FREQS_METHOD, 1, indexNames, queryWritable, null))) {
			docFreqs.addAll(shardFreqs);
		}
		List<Hit> hits = new ArrayList<Hit>();
		// Round two: argument 2 carries the shard names. Each node returns up to maxHits hits per
		// shard, so the merge below can hold more than maxHits.
		for (HitsMapWritable nodeHits : getResults(_publisher.<HitsMapWritable>broadcastToIndices(TIMEOUT, SEARCH_METHOD, 2,
				indexNames, queryWritable, docFreqs, null, TIMEOUT, maxHits, sort == null ? null : new SortWritable(sort)))) {
			hits.addAll(nodeHits.getHits());
		}
		// Hits arrive grouped by node, so they need a global sort before truncation; without a
		// sort, the highest score comes first.
		Collections.sort(hits, sort == null ? BY_SCORE : new SortComparator(sort));
		// Copies the sublist so the returned hits are independent of the merged list. Example: 3
		// nodes with 10 hits each and maxHits 10 keep the best 10 of 30.
		return new Hits(new ArrayList<Hit>(hits.subList(0, Math.min(maxHits, hits.size()))));
	}

	/**
	 * Descending score: hit2 is compared with hit1 to reverse the natural order.
	 */
	private static final Comparator<Hit> BY_SCORE = new Comparator<Hit>() {
		@Override
		public int compare(Hit hit1, Hit hit2) {
			return Float.compare(hit2.getScore(), hit1.getScore());
		}
	};

	/**
	 * Orders hits by the sort values the servers found, as Lucene orders them: scores highest
	 * first, other values lowest first, each reversed if its sort field says so.
	 */
	private static class SortComparator implements Comparator<Hit> {

		private final SortField[] _fields;

		SortComparator(Sort sort) {
			_fields = sort.getSort();
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public int compare(Hit hit1, Hit hit2) {
			for (int i = 0; i < _fields.length; i++) {
				// Each hit must carry at least as many sort values as the sort has fields, which
				// holds when every server searched with the same sort.
				Comparable value1 = (Comparable) hit1.getSortFields()[i];
				Comparable value2 = (Comparable) hit2.getSortFields()[i];
				// Nulls sort before any value. Example: for a score field, 2.5 against 1.0
				// compares as 1 and is flipped to -1, so the 2.5 hit ranks first.
				int order = value1 == null ? (value2 == null ? 0 : -1) : (value2 == null ? 1 : value1.compareTo(value2));
				if (_fields[i].getType() == SortField.SCORE) {
					order = -order;
				}
				if (order != 0) {
					return _fields[i].getReverse() ? -order : order;
				}
			}
			return 0;
		}
	}

	@Override
	public int count(Query query, String[] indexNames) throws DIndexException {
		int count = 0;
		for (Integer shardCount : getResults(_publisher.<Integer>broadcastToIndices(TIMEOUT, COUNT_METHOD, 1, indexNames,
				new QueryWritable(query), null, TIMEOUT))) {
			count += shardCount;
		}
		return count;
	}

	@Override
	public MapWritable getDetails(Hit hit) throws DIndexException {
		// The hit's node and shard select the one server to ask; the null at argument 0 becomes
		// the one-shard array, followed by the doc id.
		List<MapWritable> details = getResults(_publisher.<MapWritable>singlecast(TIMEOUT, DETAILS_METHOD, 0, hit.getNode(),
				hit.getShard(), null, hit.getDocId()));
		// Reached when neither an answer nor an error came back, as when the wait is interrupted.
		if (details.isEmpty()) {
			throw new DIndexException("no details of " + hit + " within " + TIMEOUT + " ms");
		}
		return details.get(0);
	}

	/**
	 * The hit names its shard, so the indices add nothing.
	 */
	@Override
	public MapWritable getDetails(Hit hit, String[] indexNames) throws DIndexException {
		return getDetails(hit);
	}

	@Override
	public List<MapWritable> getDetails(List<Hit> hits) throws DIndexException {
		List<MapWritable> details = new ArrayList<MapWritable>();
		// Fetches one hit at a time, one RPC round each, so n hits cost n round trips, and the
		// first failure ends the loop.
		for (Hit hit : hits) {
			details.add(getDetails(hit));
		}
		return details;
	}

	@Override
	public List<MapWritable> getDetails(List<Hit> hits, String[] indexNames) throws DIndexException {
		return getDetails(hits);
	}

	@Override
	public double getQueryPerMinute() {
		return _publisher.getQueryPerMinute();
	}

	@Override
	public void close() {
		_publisher.close();
	}
}
