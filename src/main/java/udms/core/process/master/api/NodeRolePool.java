/*
 * Declares how listener observers are added and removed, and how a node named by a master-info
 * string is given its master info or role categories.
 */
package udms.core.process.master.api;

import java.util.Collection;

import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.process.taskpool.api.ListenerObserver;

public interface NodeRolePool{
	
	public void addNodeObserver(ListenerObserver o);
	
	public void deleteNodeObserver(ListenerObserver o);
	
	public void setRole(String masterInfo, java.util.Collection<NodeRoleCgy> nodecategory);
	
	public void setMasterInfo(String masterInfo);
}
