/*
 * Schedules the entities of every subscription of one role category over the nodes holding that
 * role. All nodes sit in one DefaultNodeSelector, shared by the SubscriptionProcessor kept for
 * each subscription id. A new node is first offered to hungry processors, and a new subscription
 * starts its minimum count on the lightest nodes. Node count changes and reclaims are passed
 * through to the selector and the processors.
 */
package udms.core.process.scheduler.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import udms.core.process.model.api.Subscription;
import udms.core.process.scheduler.api.Entity;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.process.scheduler.api.NodeScheduler;
import udms.core.process.scheduler.api.NodeSelector;
import udms.core.process.scheduler.api.RoleScheduler;
import udms.core.process.scheduler.exception.DstUnreachableExcetpion;
import udms.core.process.scheduler.exception.SpotOverflowException;

public class RoleSchedulerImpl implements RoleScheduler {
	private NodeRoleCgy roleCgy;
	private NodeSelector selector;
	private Map<String, SubscriptionProcessor> processors;
	private static final Logger logger = Logger.getLogger("Scheduler.RoleScheduler");
	
	public RoleSchedulerImpl(NodeRoleCgy roleCgy) {
		processors = new HashMap<String, SubscriptionProcessor>();
		this.roleCgy = roleCgy;
		selector = new DefaultNodeSelector(roleCgy.toString());
	}	
	public NodeRoleCgy getCategory() {
		return roleCgy;
	}
	/**
	 * Returns false only when the selector already has the address. An overflow while filling the
	 * node is logged, and the method still returns true.
	 */
	public boolean addNode(NodeScheduler node) {
		logger.debug("#############################");
		logger.info(new StringBuilder("add node ").append(node.getAddress()).append(" into selector of ").append(roleCgy));
		if(!selector.addNode(node)) {		
			return false;
		}
		try {
			// Keeps giving the new node one entity per hungry processor until a full pass places
			// none. The loop ends only then or when addEntity throws.
			while(true) {
				boolean hasOne = false;
				Iterator<SubscriptionProcessor> ite = processors.values().iterator();
				while(ite.hasNext()) {
					SubscriptionProcessor processor = ite.next();
					if(processor.isHungry() && processor.addEntity(node) != null) {
						hasOne = true;
					}
				}
				if(!hasOne) {
					break;
				}
			}
			return true;
		} catch (SpotOverflowException e) {
			logger.warn(new StringBuilder("SpotOverflowException : ").append(e.getDestination()));
		}
		return true;
	}	
	/**
	 * Removes the selector entry, and every processor drops the entities on the node; isAlreadyDone
	 * tells them whether to reclaim their serial numbers.
	 */
	public boolean rmNode(NodeScheduler node, boolean isAlreadyDone) {
		if(selector.rmNode(node)) {
			for(SubscriptionProcessor processor : processors.values()) {
				processor.rmNode(node, isAlreadyDone);
			}
			logger.info(new StringBuilder("Node ").append(node.getAddress()).append(" has been removed from selector"));
			return true;
		}
		return false;
	}
	/**
	 * Each subscription gets a processor over the shared selector; a second call with the same id
	 * returns false and keeps the first processor.
	 */
	public boolean setSubscription(Subscription subscription) {
		String subscriptionId = subscription.getSubscriptionId();
		if(processors.containsKey(subscriptionId)) {				
			return false;
		}
		SubscriptionProcessor processor = new SubscriptionProcessor( subscription, selector);
		logger.info(new StringBuilder("set subscription : ").append(subscriptionId).append(" [max :").append(subscription.getMaxParallm()).append("]"));
		processors.put(subscriptionId, processor);
		// A positive minimum starts that many entities; a negative one is passed as a positive
		// count to decEntityNum. A SpotOverflowException is logged, so the subscription stays
		// registered and true is returned.
		int num = subscription.getMinParallm();
		try {
			if(num > 0) {			
				incEntityNum(subscriptionId, num, false);
			} else if(num < 0) {
				decEntityNum(subscriptionId, num * -1, false);
			}
		} catch (SpotOverflowException e) {
			logger.warn(new StringBuilder("SpotOverflowException : ").append(e.getDestination()));
				
		}
		logger.info(new StringBuilder("completed adding subscription : ").append(subscriptionId));
		return true;
	}	
	/**
	 * The processor is closed once it is out of the map. Returns false when the id was not
	 * registered.
	 */
	public boolean rmSubscription(String subscriptionId) {
		SubscriptionProcessor processor = processors.remove(subscriptionId);
		if(processor != null) {
			processor.close();
			logger.info(new StringBuilder("Remove subscription from role scheduler: ").append(subscriptionId));
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the processor is not stable and isForced is false; otherwise returns an
	 * empty list.
	 */
	public List<Entity> decEntityNum(String subscriptionId, int num, boolean isForced) {
		SubscriptionProcessor processor = processors.get(subscriptionId);
		if(!isForced && !processor.isStable()) {
			return null;
		}
		List<Entity> entities = new ArrayList<Entity>();
		return entities;			
	}	
	/**
	 * Unless forced, an unstable processor gets null. Otherwise each round asks the selector again
	 * for the lightest node and adds one entity there. Rounds stop after num rounds, when there
	 * are no nodes or when the processor refuses, so the list may be shorter than num: num 3 with
	 * a refusal in the second round returns one entity.
	 */
	public List<Entity> incEntityNum(String subscriptionId, int num, boolean isForced) throws SpotOverflowException{
		SubscriptionProcessor processor = processors.get(subscriptionId);
		if(!isForced && !processor.isStable()) {
			return null;
		}
		NodeScheduler node;
		List<Entity> entities = new ArrayList<Entity>();
		logger.info(new StringBuilder("need to increase ").append(num).append(" entities for ").append(subscriptionId));
		do{
			node = selector.lightest();
			if(node != null) {
				Entity entity = processor.addEntity(node);
				if(entity != null) {
					entities.add(entity);
					logger.info(new StringBuilder("get lightest node ").append(entity.getDestination()));
				}
				else {
					break;
				}
				
			} else {
				break;
			}
		} while(--num != 0);	
		return entities;
	}	
	/**
	 * Places one entity on the named node; returns null when the selector does not know that
	 * address.
	 */
	public Entity addEntity(String subscriptionId, String destination)
			throws DstUnreachableExcetpion, SpotOverflowException {
		NodeScheduler node = selector.getNode(destination);
		if(node == null) {
			return null;
		}
		return processors.get(subscriptionId).addEntity(node);
	}	
	public void addNodes(Collection<? extends NodeScheduler> nodes) {
		selector.addNodes(nodes);		
	}
	/**
	 * Called after the node's free count changed, so the selector re-sorts it.
	 */
	public boolean shuffieNode(NodeScheduler node) {
		return selector.shuffie(node);
		
	}	
	/**
	 * Hands the serial number back to the subscription's processor after a finished CANCEL.
	 */
	public void reclaim(String subscriptionId, int serialNum) {
		logger.info(new StringBuilder("reclaim ").append(subscriptionId).append(" for serial num : ").append(serialNum));
		processors.get(subscriptionId).reclaim(serialNum);
	}
}
