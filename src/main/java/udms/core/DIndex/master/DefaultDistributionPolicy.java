package udms.core.DIndex.master;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each shard on the live nodes that serve it now, up to the replication level, and gives a
 * shard that lacks replicas to the live nodes that serve the fewest shards.
 */
public class DefaultDistributionPolicy implements IDeployPolicy {

	@Override
	public Map<String, List<String>> createDistributionPlan(Map<String, List<String>> currentPlan,
			Map<String, List<String>> lastPlan, List<String> nodes, int replicas) {
		Map<String, Integer> load = new HashMap<String, Integer>();
		for (String node : nodes) {
			load.put(node, 0);
		}
		Map<String, List<String>> plan = new HashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> entry : currentPlan.entrySet()) {
			List<String> shardNodes = new ArrayList<String>();
			for (String node : entry.getValue()) {
				if (load.containsKey(node) && shardNodes.size() < replicas && !shardNodes.contains(node)) {
					shardNodes.add(node);
					load.put(node, load.get(node) + 1);
				}
			}
			plan.put(entry.getKey(), shardNodes);
		}
		for (List<String> shardNodes : plan.values()) {
			while (shardNodes.size() < Math.min(replicas, nodes.size())) {
				String leastLoaded = null;
				for (String node : nodes) {
					if (!shardNodes.contains(node) && (leastLoaded == null || load.get(node) < load.get(leastLoaded))) {
						leastLoaded = node;
					}
				}
				shardNodes.add(leastLoaded);
				load.put(leastLoaded, load.get(leastLoaded) + 1);
			}
		}
		return plan;
	}
}
