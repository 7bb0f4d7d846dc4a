/*
 * Extends Entity with binding to a node scheduler, keep-alive signals, an opaque status that can
 * be forced, and disposal.
 */
package udms.core.process.scheduler.api;

import udms.core.process.scheduler.impl.NodeSchedulerImpl;

/**
 * bindings logic
 *
 */
public interface Schedulable extends Entity
{
	public void alive();
	public boolean setStatus(Object status,
			boolean force);
	public Object getStatus();
	public NodeScheduler getNode();
	public void dispose(boolean force); 
	public void setNode(
			NodeSchedulerImpl originalNode);
}
