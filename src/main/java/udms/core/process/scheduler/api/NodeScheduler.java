/*
 * Declares what one node does locally: adding and removing roles by category, reporting its
 * address and spot capacity (left, allocated, maximum), and creating or retaining workers for a
 * subscription and sequence number. Worker creation can fail with SpotOverflowException or
 * DstUnreachableExcetpion, and one variant takes a source Schedulable. It also accepts feedback
 * messages and can be disposed hard or soft.
 */
package udms.core.process.scheduler.api;

import java.util.Collection;

import udms.core.process.manager.impl.FeedBackMsg;
import udms.core.process.model.api.Subscription;
import udms.core.process.scheduler.exception.DstUnreachableExcetpion;
import udms.core.process.scheduler.exception.SpotOverflowException;

/**
 * all local behaviours
 */
public interface NodeScheduler
{
	public boolean addRole(RoleScheduler role);

	public boolean rmRole(NodeRoleCgy category) throws SpotOverflowException;

	/**
	 * @return nodeId
	 */
	public String getAddress();

	public void dispose(boolean hard);

	public boolean hasRole(NodeRoleCgy category);

	public Collection<NodeRoleCgy> getRoles();

	public int getLeftSpotsNum();

	public int getAllocatedNum();

	public int getMaxSpotsNum();

	public Schedulable retainWorker(Subscription subscription, int sqnNum)
			throws SpotOverflowException;

	public Schedulable createWorker(Subscription subscription, int sqnNum)
			throws SpotOverflowException, DstUnreachableExcetpion;

	public Schedulable createWorker(Schedulable source,
			Subscription subscription, int sqnNum)
			throws SpotOverflowException, DstUnreachableExcetpion;

	public void feedback(FeedBackMsg msg);
}
