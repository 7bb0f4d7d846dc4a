package udms.core.DIndex.master;

import java.util.List;
import java.util.Map;

/**
 * create the distribution plan creates the distribution plan according to
 * current plan and last plan, to provide fault tolerance, extracting the node
 * number change the distribution plan which can decrease the re-deployment
 * complexity the distribution plan is shown in following format: several nodes
 * indexName1-0 indexName2-0,groupName1-0 indexName3-0
 * 
 * @param currentPlan
 * @param lastPlan
 * @param listenerIds
 * @param replicas
 */
public interface IDeployPolicy {
	/**
	 * Gets both the current and the previous plan, so an implementation can keep existing
	 * placements when the number of nodes changes.
	 */
	public Map<String, List<String>> createDistributionPlan(Map<String, List<String>> currentPlan, Map<String, List<String>> lastPlan, List<String> listenerIds, int replicas);
}
