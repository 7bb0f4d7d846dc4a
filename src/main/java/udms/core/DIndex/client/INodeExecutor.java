package udms.core.DIndex.client;

import java.util.List;
import java.util.Map;

/**
 * execute search on node which is chosen by node selector.
 * 
 */
interface INodeExecutor {

	/**
	 * The map has the node-to-shards shape built by createNode2ShardsMap.
	 */
	public void execute(String dimensionName, Map<String, List<String>> map,int wantedResults, int maxHits);
}
