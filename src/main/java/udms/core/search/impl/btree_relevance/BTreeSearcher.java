package udms.core.search.impl.btree_relevance;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

import udms.core.plugins.api.PropertyValue;
import udms.core.plugins.searcher.Searcher;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.search.impl.QueryNode;

/**
 * btree plugin for search
 * 
 */
public class BTreeSearcher extends Searcher {
	
	/**
	 * The plugin property holding the server base URL. "/update" is appended, so "base" and
	 * "base/" both become "base/update".
	 */
	public static final String BTREEURLKEY = "btree.index.url";
	
	private BTreeClient btreeClient = null;
	Logger logger = Logger.getLogger(BTreeSearcher.class);
	public BTreeSearcher(IndexDefinition indexDefinition) {
		super(indexDefinition);
		String url = ((PropertyValue) indexDefinition.getPluginProp().get(BTREEURLKEY)).getValue();
		if (url.endsWith("/")) {
			url +="update";
		} else {
			url += "/update";
		}
		// A malformed URL is only logged, which leaves btreeClient null.
		try {
			btreeClient = new BTreeClient(url);
		} catch (MalformedURLException e) {
			logger.error("Malformed Url for BTree(double).",e);
		}
	}

	/**
	 * Translates one comparison into B-tree calls. Every match is added with score 1.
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
			// "!=" is answered as two range queries, [min, value] and [value, max]. Entries equal
			// to value are dropped from each, so only strictly smaller and strictly larger keys
			// remain.
			bTreeResults = btreeClient.rangeQuery(indexDef.getDefinitionID(),
					queryNode.primitiveValueType, queryNode.primitiveValueType.getMin(),
					queryNode.primitiveValueType, 
					stringToPrimitiveValue(queryNode.primitiveValueType.getType(), queryNode.elementvalue));
			// Iterating backwards keeps remove(i) from shifting entries that are not yet visited.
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
			// "<=" and ">=" take the range result as returned, so the bound itself is included.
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
			// "<" and ">" reuse the same range and then remove entries that compare equal to
			// value.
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
	
	@Override
	public boolean ping() {
		try {
			return btreeClient.ping();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Parses the query text into the value type's Java class. An unsupported class logs a warning
	 * and returns null. Parse failures such as NumberFormatException propagate to the caller.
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
