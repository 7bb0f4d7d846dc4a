/*
 * Declares one role category's scheduling across nodes: adding, shuffling and removing nodes
 * (optionally forced), and raising or lowering entity counts for a subscription sequence number,
 * each returning the affected entities. It also places an entity on a named node, reclaims a
 * sequence number, and sets or removes subscriptions.
 */
package udms.core.process.scheduler.api;

import java.util.Collection;
import java.util.List;

import udms.core.process.model.api.Subscription;
import udms.core.process.scheduler.exception.DstUnreachableExcetpion;
import udms.core.process.scheduler.exception.SpotOverflowException;

/**
 * local behaviours
 *
 */
public interface RoleScheduler
{
	public NodeRoleCgy getCategory();
	public boolean addNode(NodeScheduler node);
	public boolean shuffieNode(NodeScheduler node);
	public void addNodes(Collection<? extends NodeScheduler> nodes);
	public boolean rmNode(NodeScheduler node, boolean force);
	public List<Entity> incEntityNum(String subscriptionId, int sqnNum, boolean typeIndicator) throws SpotOverflowException;
	public List<Entity> decEntityNum(String subscriptionId, int sqnNum, boolean typeIndicator);
	public Entity addEntity(String subscriptionId, String destNodeId) throws DstUnreachableExcetpion, SpotOverflowException;
	public void reclaim(String subscriptionId, int sequencenNum);
	public boolean setSubscription(Subscription subscription);
	public boolean rmSubscription(String subscriptionId);
}
