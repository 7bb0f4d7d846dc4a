/*
 * Declares the cluster-wide role distributor, which is started and shut down (the latter may be
 * interrupted). It adds and removes nodes by id, adds, removes or changes a node's role category,
 * and sets or removes subscriptions, with role changes raising NodeRoleException and removals
 * possibly SpotOverflowException. It also receives notice of role changes by destination id and
 * exposes its table of node schedulers.
 */
package udms.core.process.scheduler.api;

import java.util.Collection;

import udms.core.process.model.api.Subscription;
import udms.core.process.scheduler.exception.NodeRoleException;
import udms.core.process.scheduler.exception.SpotOverflowException;

public interface RoleDistributor
{
	public void start();
	public void shutdown() throws InterruptedException;
	
	public void notifyRoleMod(String destId);
	public boolean addNode(String nodeId)
			throws IllegalArgumentException;
	public boolean addNodeRole(String nodeId,
			NodeRoleCgy cgy) throws IllegalArgumentException,
			NodeRoleException;
	public boolean rmNode(String nodeId)
			throws IllegalArgumentException;
	public boolean rmNodeRole(String nodeId,
			NodeRoleCgy cgy) throws 
			IllegalArgumentException, NodeRoleException, SpotOverflowException;
	public boolean modNodeRole(String nodeId,
			NodeRoleCgy cgy) throws IllegalArgumentException,
			NodeRoleException;
	public boolean modNodeRole(String nodeId,
			NodeRoleCgy oldCgy, NodeRoleCgy newCgy) throws IllegalArgumentException,
			NodeRoleException, SpotOverflowException;
	public boolean setSubscription(Subscription subscription);
	public boolean rmSubscription(NodeRoleCgy category, String subscriptionId);
	public Collection<NodeScheduler> getNodeTable();
}
