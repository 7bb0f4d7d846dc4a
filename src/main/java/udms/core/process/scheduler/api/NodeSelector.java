/*
 * Picks among registered node schedulers: the lightest node, an int from heaviest for a
 * subscription processor, and lookup by address, alongside add, remove and shuffie.
 */
package udms.core.process.scheduler.api;

import java.util.Collection;

import udms.core.process.scheduler.impl.SubscriptionProcessor;

public interface NodeSelector
{
	public NodeScheduler lightest();
	public int heaviest(SubscriptionProcessor sp);
	public boolean addNode(NodeScheduler nodeScheduler);
	public void addNodes(Collection<? extends NodeScheduler> nodeSchedulers);
	public boolean rmNode(NodeScheduler nodeScheduler);
	public NodeScheduler getNode(String address);
	public boolean shuffie(NodeScheduler nodeScheduler);
}
