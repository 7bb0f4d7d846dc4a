/*
 * Declares lookups between nodes, named by master-info strings, and role categories, plus add,
 * remove and change-role operations that report success as a boolean.
 */
package udms.core.process.master.api;

import java.util.List;

import udms.core.process.scheduler.api.NodeRoleCgy;

public interface UDMSConfig {

	public java.util.List<String> getNode(NodeRoleCgy nodecategory);
	
	public java.util.List<NodeRoleCgy> getRole(String masterInfo);
	
	public boolean rmNode(String masterInfo);
	
	public boolean addNode(String masterInfo, java.util.List<NodeRoleCgy> nodeCagegory);
	
	public boolean changeRole(String masterInfo, java.util.List<NodeRoleCgy> nodeCategory);
}
