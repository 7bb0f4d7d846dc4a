package udms.core.process.scheduler.api;

import udms.core.process.model.api.Subscription;

/**
 * A scheduled entity bound to a subscription and a role category.
 */
public interface Entity
{
	public Subscription getSubscription();
	public String getListenerId();
	public NodeRoleCgy getRoleCgy();
	/**
	 * Sequence number within the subscription, as used by RoleScheduler.reclaim.
	 */
	public int getSqnNum();
	public String getDestination();
	public boolean isAlive();
	public boolean isStable();
}
