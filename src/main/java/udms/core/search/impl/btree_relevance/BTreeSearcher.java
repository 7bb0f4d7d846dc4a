/*
 * Answers search-engine conditions and aggregates from one B-tree index by issuing range or equal
 * queries through BTreeClient and post-processing the hits locally. search turns a comparison
 * operator into one or two server queries and appends each matching id with score 1 to the query
 * node's result list. The aggregate and ordering methods go through entries, which opens missing
 * bounds to the type's min and max, drops excluded end keys and keeps only allowed ids; many then
 * order the hits with sorted. oneLeafSearch runs search first and feeds the matched ids back as
 * the id filter for the chosen function.
 */
package udms.core.search.impl.btree_relevance;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

import udms.core.plugins.searcher.AbstractBTreeSearcher;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.repository.impl.primitivevaluetype.IntegerValueType;
import udms.core.search.impl.QueryNode;
import udms.core.search.impl.SearchFunction;
import udms.core.search.impl.SearchThread;

/**
 * btree plugin for search: comparisons, and the aggregates, ordering and filters the search
 * engine asks of a B-tree searcher, computed over the keys the index returns for a range.
 * 
 */
public class BTreeSearcher extends AbstractBTreeSearcher {
	
	public static final String BTREEURLKEY = "btree.index.url";
	
	private BTreeClient btreeClient = null;
	Logger logger = Logger.getLogger(BTreeSearcher.class);
	public BTreeSearcher(IndexDefinition indexDefinition) {
		super(indexDefinition);
		String url = indexDefinition.getPluginProp().get(BTREEURLKEY).getValue();
		if (url.endsWith("/")) {
			url +="update";
		} else {
			url += "/update";
		}
		// A malformed URL is logged and reported as a configuration failure.
		try {
			btreeClient = new BTreeClient(url);
		} catch (MalformedURLException e) {
			logger.error("Malformed Url for BTree(double).",e);
			throw new IllegalArgumentException("Malformed Url for BTree(double): " + url, e);
		}
	}

	/**
	 * Appends to queryNode.rl rather than replacing it, adding one id and a score of 1 per hit. An
	 * unknown operator is logged as an error and adds nothing.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void search(QueryNode queryNode) throws Exception {
		List<BTreeResult<SingleKey>> bTreeResults=null;
		IdGenerator ig = new IdGeneratorImpl();
		if (queryNode.op1.equals("=")) {
			List<String> cdsIdList = btreeClient.equalQuery(indexDef.getDefinitionID(), queryNode.primitiveValueType, 
					stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue));
			for (String s : cdsIdList) {
				queryNode.rl.getIdList().add(ig.fromString(s));
				queryNode.rl.getScoreList().add(1f);
			}
			return;
		} else if (queryNode.op1.equals("!=")) {
			bTreeResults = btreeClient.rangeQuery(indexDef.getDefinitionID(),
					queryNode.primitiveValueType, queryNode.primitiveValueType.getMin(),
					queryNode.primitiveValueType, 
					stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue));
			// Walking backwards keeps the remaining indexes valid while removing from the list.
			for (int i = bTreeResults.size() - 1; i >= 0; i-- ) {
				if (queryNode.primitiveValueType.compare(bTreeResults.get(i).value.obj, 
						stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue)) == 0) {
					bTreeResults.remove(i);
				}
			}
			for (BTreeResult<SingleKey> bTreeResult : bTreeResults) {
				queryNode.rl.getIdList().add(ig.fromString(bTreeResult.cdsId));
				queryNode.rl.getScoreList().add(1f);
			}
			
			
			bTreeResults = btreeClient.rangeQuery(indexDef.getDefinitionID(),
					queryNode.primitiveValueType, stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue),
					queryNode.primitiveValueType, queryNode.primitiveValueType.getMax());
			for (int i = bTreeResults.size() - 1; i >= 0; i-- ) {
				if (queryNode.primitiveValueType.compare(bTreeResults.get(i).value.obj, 
						stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue)) == 0) {
					bTreeResults.remove(i);
				}
			}
				
			for (BTreeResult<SingleKey> bTreeResult : bTreeResults) {
				queryNode.rl.getIdList().add(ig.fromString(bTreeResult.cdsId));
				queryNode.rl.getScoreList().add(1f);
			}
			return;
		} else if (queryNode.op1.equals("<=")) {
			bTreeResults = btreeClient.rangeQuery(indexDef.getDefinitionID(),
					queryNode.primitiveValueType, queryNode.primitiveValueType.getMin(),
					queryNode.primitiveValueType, stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue));
			
			for (BTreeResult<SingleKey> bTreeResult : bTreeResults) {
				queryNode.rl.getIdList().add(ig.fromString(bTreeResult.cdsId));
				queryNode.rl.getScoreList().add(1f);
			}
			return;
		} else if (queryNode.op1.equals(">=")) {
			bTreeResults = btreeClient.rangeQuery(indexDef.getDefinitionID(),
					queryNode.primitiveValueType, stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue),
					queryNode.primitiveValueType, queryNode.primitiveValueType.getMax());
			for (BTreeResult<SingleKey> bTreeResult : bTreeResults) {
				queryNode.rl.getIdList().add(ig.fromString(bTreeResult.cdsId));
				queryNode.rl.getScoreList().add(1f);
			}
			return;
		} else if (queryNode.op1.equals("<")) {
			bTreeResults = btreeClient.rangeQuery(indexDef.getDefinitionID(),
					queryNode.primitiveValueType, queryNode.primitiveValueType.getMin(),
					queryNode.primitiveValueType, stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue));
			for (int i = bTreeResults.size() - 1; i >= 0; i-- ) {
				if (queryNode.primitiveValueType.compare(bTreeResults.get(i).value.obj, 
						stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue)) == 0) {
					bTreeResults.remove(i);
				}
			}
				
			for (BTreeResult<SingleKey> bTreeResult : bTreeResults) {
				queryNode.rl.getIdList().add(ig.fromString(bTreeResult.cdsId));
				queryNode.rl.getScoreList().add(1f);
			}
			return;
		} else if (queryNode.op1.equals(">")) {
			bTreeResults = btreeClient.rangeQuery(indexDef.getDefinitionID(),
					queryNode.primitiveValueType, stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue),
					queryNode.primitiveValueType, queryNode.primitiveValueType.getMax());
			for (int i = bTreeResults.size() - 1; i >= 0; i-- ) {
				if (queryNode.primitiveValueType.compare(bTreeResults.get(i).value.obj, 
						stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue)) == 0) {
					bTreeResults.remove(i);
				}
			}
				
			for (BTreeResult<SingleKey> bTreeResult : bTreeResults) {
				queryNode.rl.getIdList().add(ig.fromString(bTreeResult.cdsId));
				queryNode.rl.getScoreList().add(1f);
			}
			return;
		} else {
			logger.error("Invalid Filter Format!");
			return;
		}
	}
	
	/**
	 * Any IOException, such as a refused connection or a timeout, is reported as false instead of
	 * being thrown.
	 */
	@Override
	public boolean ping() {
		try {
			return btreeClient.ping();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The index entries whose keys lie between fromObj and toObj (a null end is open; the include
	 * flags say whether an end key itself counts), kept to the given ids when ids is not null.
	 */
	private List<BTreeResult<SingleKey>> entries(PrimitiveValueType type, Object fromObj, boolean fromInclude,
			Object toObj, boolean toInclude, Collection<String> ids) throws IOException {
		// A null end falls back to the type's min or max; the include flags apply only to ends the
		// caller gave.
		List<BTreeResult<SingleKey>> results = btreeClient.rangeQuery(indexDef.getDefinitionID(), type,
				fromObj == null ? type.getMin() : fromObj, type, toObj == null ? type.getMax() : toObj);
		// Copying ids into a HashSet makes each membership test a hash lookup instead of a list
		// scan.
		Set<String> idSet = ids == null ? null : new HashSet<String>(ids);
		for (Iterator<BTreeResult<SingleKey>> it = results.iterator(); it.hasNext();) {
			BTreeResult<SingleKey> r = it.next();
			// An entry is dropped if its id is not allowed or its key equals an excluded end. For
			// example, from 3 exclusive to 7 inclusive over keys 3, 5 and 7 leaves 5 and 7.
			if ((idSet != null && !idSet.contains(r.cdsId))
					|| (fromObj != null && !fromInclude && type.compare(r.value.obj, fromObj) == 0)
					|| (toObj != null && !toInclude && type.compare(r.value.obj, toObj) == 0)) {
				it.remove();
			}
		}
		return results;
	}

	/** The entries in key order. */
	private List<BTreeResult<SingleKey>> sorted(final PrimitiveValueType type, List<BTreeResult<SingleKey>> results) {
		// Sorts the given list in place and returns it. Collections.sort is stable, so entries
		// with equal keys keep the server's order.
		Collections.sort(results, new Comparator<BTreeResult<SingleKey>>() {
			@Override
			public int compare(BTreeResult<SingleKey> a, BTreeResult<SingleKey> b) {
				return type.compare(a.value.obj, b.value.obj);
			}
		});
		return results;
	}

	@Override
	public Object maxSearch(PrimitiveValueType type, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {
		// Max is the last entry after sorting and min the first; both give null when no entry is
		// left.
		List<BTreeResult<SingleKey>> results = sorted(type, entries(type, fromObj, fromInclude, toObj, toInclude, alternativeIDs));
		return results.isEmpty() ? null : results.get(results.size() - 1).value.obj;
	}

	@Override
	public Object minSearch(PrimitiveValueType type, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {
		List<BTreeResult<SingleKey>> results = sorted(type, entries(type, fromObj, fromInclude, toObj, toInclude, alternativeIDs));
		return results.isEmpty() ? null : results.get(0).value.obj;
	}

	@Override
	public Object countSearch(PrimitiveValueType type, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {
		// Returns an Integer, which avgSearch casts back.
		return entries(type, fromObj, fromInclude, toObj, toInclude, alternativeIDs).size();
	}

	@Override
	public Object countDistinctSearch(PrimitiveValueType type, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {
		// Counts positions where the key differs from the one before it in sorted order, using
		// type.compare rather than equals. For example, keys 1, 1, 2, 5, 5 give 3.
		List<BTreeResult<SingleKey>> results = sorted(type, entries(type, fromObj, fromInclude, toObj, toInclude, alternativeIDs));
		int count = 0;
		for (int i = 0; i < results.size(); i++) {
			if (i == 0 || type.compare(results.get(i - 1).value.obj, results.get(i).value.obj) != 0) {
				count++;
			}
		}
		return count;
	}

	@Override
	public Object sumSearch(PrimitiveValueType type, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {
		// Starts from the first value rather than a zero, so no identity value per type is needed;
		// an empty range returns null.
		Object sum = null;
		for (BTreeResult<SingleKey> r : entries(type, fromObj, fromInclude, toObj, toInclude, alternativeIDs)) {
			sum = sum == null ? r.value.obj : type.add(sum, r.value.obj);
		}
		return sum;
	}

	@Override
	public Object avgSearch(PrimitiveValueType type, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs) throws Exception {
		// The count and the sum each run their own range query, so the server is asked twice and
		// the two answers come from separate reads.
		int count = (Integer) countSearch(type, fromObj, fromInclude, toObj, toInclude, alternativeIDs);
		return type.divide(sumSearch(type, fromObj, fromInclude, toObj, toInclude, alternativeIDs), count);
	}

	/**
	 * The ids in key order (descending unless isAsc), limits of them from position start.
	 */
	@Override
	public Object limitSearch(PrimitiveValueType type, Object fromObj, boolean fromInclude, Object toObj, boolean toInclude, List<String> alternativeIDs, int start, int limits, boolean isAsc) throws IOException {
		List<BTreeResult<SingleKey>> results = sorted(type, entries(type, fromObj, fromInclude, toObj, toInclude, alternativeIDs));
		// Descending order is the ascending sort reversed, so entries with equal keys also come
		// out in reverse server order.
		if (!isAsc) {
			Collections.reverse(results);
		}
		List<String> ids = new ArrayList<String>();
		// Takes the window [start, start + limits). With 10 hits, start 2 and limits 3 give
		// positions 2, 3 and 4; a start past the end gives an empty list.
		for (int i = start; i < results.size() && i < start + limits; i++) {
			ids.add(results.get(i).cdsId);
		}
		return ids;
	}

	/**
	 * The candidates whose keys lie in the range, with their scores, in the candidates' order, at
	 * most limit of them.
	 */
	@Override
	public Map<String, Float> filterRangeSearch(PrimitiveValueType type, Object fromObj, Boolean fromInclude, Object toObj, Boolean toInclude, Map<String, Float> alternativeIDs, int limit) throws IOException {
		Set<String> inRange = new HashSet<String>();
		// Only candidates can be kept, so the range query is restricted to the map's keys first.
		// The map is then walked in its own iteration order, keeping the first limit in-range ids
		// with their scores.
		for (BTreeResult<SingleKey> r : entries(type, fromObj, fromInclude, toObj, toInclude, alternativeIDs.keySet())) {
			inRange.add(r.cdsId);
		}
		LinkedHashMap<String, Float> result = new LinkedHashMap<String, Float>();
		for (Map.Entry<String, Float> entry : alternativeIDs.entrySet()) {
			if (inRange.contains(entry.getKey()) && result.size() < limit) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	/**
	 * For an index kept with the isnull property, whose key is -1 for a CDS without the feature
	 * and 1 for one with it: the ids of the given kind, limits of them from position start.
	 */
	@Override
	public Object isnllSearch(boolean isNull, int start, int limits) {
		List<CDSId> ids = new ArrayList<CDSId>();
		try {
			IdGenerator ig = new IdGeneratorImpl();
			// Both ends are the same key, -1 or 1, and both are inclusive, so the range is exactly
			// one key; ids come back ascending with no id filter.
			for (Object id : (List<?>) limitSearch(new IntegerValueType(), isNull ? -1 : 1, true, isNull ? -1 : 1, true, null, start, limits, true)) {
				ids.add(ig.fromString((String) id));
			}
		} catch (IOException e) {
			logger.error("B-tree isnull search failed.", e);
			throw new IllegalStateException("B-tree isnull search failed.", e);
		}
		return ids;
	}

	/**
	 * A query of this one condition: without a function its page of matches (start to end), with
	 * one the function over the matches' keys (ORDERBY: the ids in ascending key order).
	 */
	@Override
	public Object oneLeafSearch(QueryNode queryNode, SearchFunction searchFunction, List<String> alternativeIDs) throws Exception {
		// search fills queryNode.rl, and matches is that same list, captured before any paging.
		search(queryNode);
		List<CDSId> matches = queryNode.rl.getIdList();
		if (searchFunction == null) {
			SearchThread.cutToPage(queryNode);
			return queryNode.rl.getIdList();
		}
		List<String> ids = new ArrayList<String>();
		// Aggregates take string ids. Each match is converted and passed as the id filter with
		// both range ends open (null), so the filter is the only restriction.
		for (CDSId id : matches) {
			ids.add(id.toString());
		}
		PrimitiveValueType type = queryNode.primitiveValueType;
		switch (searchFunction) {
		case AVG:
			return avgSearch(type, null, false, null, false, ids);
		case SUM:
			return sumSearch(type, null, false, null, false, ids);
		case MAX:
			return maxSearch(type, null, false, null, false, ids);
		case MIN:
			return minSearch(type, null, false, null, false, ids);
		case COUNTDISTINCT:
			return countDistinctSearch(type, null, false, null, false, ids);
		case ORDERBY:
			IdGenerator ig = new IdGeneratorImpl();
			List<CDSId> ordered = new ArrayList<CDSId>();
			// limits is ids.size(), so every match is returned in ascending key order.
			for (Object id : (List<?>) limitSearch(type, null, false, null, false, ids, 0, ids.size(), true)) {
				ordered.add(ig.fromString((String) id));
			}
			return ordered;
		// Any other function is answered with the match count, without a further server query.
		default:
			return ids.size();
		}
	}

	/**
	 * Parses the query's string value into the Java class the type reports. For example, "42" with
	 * Integer gives Integer 42, and a malformed number throws from valueOf. An unsupported class
	 * logs a warning and yields null.
	 */
	private Object stringToPrimitiveValue(Class type,String values){
		Object value = null;
		if(type.equals(String.class))
			value = values;
		else if(type.equals(Integer.class))
			value = Integer.valueOf(values);
		else if(type.equals(Double.class))
			value = Double.valueOf(values);
		else if(type.equals(DateTime.class))
			value = new DateTime(values);
		else if(type.equals(URI.class))
			value = URI.create(values);
		else if(type.equals(BigDecimal.class))
			value = new BigDecimal(values);
		else {
			logger.warn("There is no BTree support!");
		}
		return value;
	}
}
