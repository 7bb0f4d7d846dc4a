/*
 * Models one node with a fixed number of spots for worker entities and tracks two counters. One
 * counts spots not yet allocated: a spot is taken when a START command is sent and returned on
 * CANCEL or disposal. The other counts spots not used by live entities: a spot is taken when a
 * START is confirmed and the entity turns alive. Sent STARTs wait in commandTable until feedback
 * for the same subscription id and serial number arrives. Every change to the allocation count
 * makes each role scheduler holding the node reposition it, since selectors order nodes by that
 * count.
 */
package udms.core.process.scheduler.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import udms.core.process.manager.impl.FeedBackMsg;
import udms.core.process.model.api.Subscription;
import udms.core.process.scheduler.api.ControlCommand;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.process.scheduler.api.NodeScheduler;
import udms.core.process.scheduler.api.RoleScheduler;
import udms.core.process.scheduler.api.Schedulable;
import udms.core.process.scheduler.exception.DstUnreachableExcetpion;
import udms.core.process.scheduler.exception.SpotOverflowException;

public class NodeSchedulerImpl implements NodeScheduler {
	private static final int DEFAULT_SPOTS_BOUND = 200;
	private final String address;
	private Map<NodeRoleCgy, RoleScheduler> rolesMap;
	/**
	 * Pending commands keyed by entity; the map is synchronized, and feedback also holds its
	 * monitor while iterating.
	 */
	private Map<Schedulable, ControlCommand> commandTable;
	private BaseRoleDistributor.NodeCommander nodeCommander;
	
	private int spotsBound = DEFAULT_SPOTS_BOUND;
	private AtomicInteger leftSpotsNum; //number of spots not used by live entities
	private AtomicInteger allocatedSpotsNum; //number of spots not yet allocated to entities
	private Object lock;
	private static final Logger logger = Logger.getLogger("Scheduler.NodeScheduler");
	public NodeSchedulerImpl(String address, BaseRoleDistributor.NodeCommander nodeCommander) {
		rolesMap = new HashMap<NodeRoleCgy, RoleScheduler>();
		this.address = address;
		this.nodeCommander = nodeCommander;
		lock = new Object();
		leftSpotsNum = new AtomicInteger(spotsBound);
		allocatedSpotsNum = new AtomicInteger(spotsBound);
		commandTable = Collections.synchronizedMap(new HashMap<Schedulable, ControlCommand>());
	}
	public NodeSchedulerImpl(String address, BaseRoleDistributor.NodeCommander nodeCommander, int spotsBound) {
		this(address, nodeCommander);
		this.spotsBound = spotsBound;
		// The chained constructor set both counters to the default bound, so they are reset here
		// to the given bound.
		leftSpotsNum.set(spotsBound);
		allocatedSpotsNum.set(spotsBound);
	}
	/**
	 * A category that already had a scheduler makes this return false, and addNode is not called
	 * on the new one.
	 */
	public boolean addRole(RoleScheduler roleScheduler) {
		if(roleScheduler == null) {
			return false;
		}
		RoleScheduler retVal;
		synchronized(lock) {
			retVal = rolesMap.put(roleScheduler.getCategory(), roleScheduler);
		}
		if(retVal != null) {
			return false;
		}
		return roleScheduler.addNode(this);
	}
	/**
	 * Removes the category's scheduler, then has it drop this node with isAlreadyDone false.
	 * Returns false when the category was absent.
	 */
	public boolean rmRole(NodeRoleCgy role) throws SpotOverflowException {
		RoleScheduler roleScheduler = null;
		synchronized(lock) {
			roleScheduler = rolesMap.remove(role);
		}
		if(roleScheduler == null) {
			return false;
		}
		return roleScheduler.rmNode(this, false);
	}
	
	public String getAddress() {
		return address;
	}
	
	public boolean hasRole(NodeRoleCgy roleCgy) {	
		return rolesMap.containsKey(roleCgy);
	}
	
	/**
	 * START records the entity as pending and takes one allocation spot before the command goes
	 * out; CANCEL gives one spot back. Both counter changes reposition the node in its selectors.
	 */
	private void performCommand(Schedulable entity, ControlCommand command) throws DstUnreachableExcetpion {		
		if(command == ControlCommand.CANCEL) {
			decUsedSpotsNum(SpotsPattern.ALLOCATED);
		} else if(command == ControlCommand.START) {
			commandTable.put(entity, command);
			logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			logger.info(new StringBuilder("commandTable : ").append(commandTable.keySet()));
			logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			incUsedSpotsNum(SpotsPattern.ALLOCATED);
		}
		nodeCommander.performCommand(address, entity, command);
	}
	/**
	 * A finished CANCEL only hands the serial number back to the role scheduler, except for ids
	 * ending in _DISPATCHER. Any other reply is matched to a pending entry by subscription id and
	 * serial number. The entry is removed whether the command succeeded or not, and only a
	 * finished matching command makes the entity alive.
	 */
	public void feedback(FeedBackMsg msg) {
		String subscriptionId = msg.getDescription();
		int serialNum = msg.getSqnNum();
		ControlCommand command = msg.getCommand();
		if(command == ControlCommand.CANCEL && msg.isDone()) {
			if(!subscriptionId.endsWith("_DISPATCHER")){ //dispatcher feedback needs no reclaim
				// The subscription's role category may have no scheduler here once its role is
				// removed; then there is nothing to reclaim.
				RoleScheduler scheduler = rolesMap.get(Subscription.getRoleCgy(subscriptionId));
				if(scheduler != null) {
					scheduler.reclaim(subscriptionId, serialNum);
				}
			}
			return;
		}
		// Iterating over a synchronized map's views must hold the map's monitor.
		synchronized(commandTable) {
		Iterator<Map.Entry<Schedulable, ControlCommand>> ite = commandTable.entrySet().iterator();
		Map.Entry<Schedulable, ControlCommand> entry;
		Schedulable entity;
		while(ite.hasNext()) {
			entry = ite.next();
			entity = entry.getKey();
			if(entity.getSubscription().getSubscriptionId().equals(subscriptionId) && entity.getSqnNum() == serialNum){		
				// Success needs both the recorded command and the done flag; otherwise the entity
				// goes to rollback.
				if(command == commandTable.get(entity) && msg.isDone()) {
					logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@");
					logger.info(entity + " is alive now");
					logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@");
					entity.alive();					
				} else{
					rollback(entity, command);
				}
				ite.remove();
				
				return;
			}
		}	
		}
		// Reached only when no pending entry matched the reply.
		logger.info("@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		logger.info(new StringBuilder().append(msg.getSqnNum())
			.append(" for ").append(subscriptionId).append(" dismatched"));
		logger.info("@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		
		
	}
	private void rollback(Schedulable entity, ControlCommand command) {
		//TODO rollback
	}
	public int getLeftSpotsNum() {
		return leftSpotsNum.get();
	}	
	/**
	 * Free allocation count; selectors rank nodes by it, so a higher value means a lighter node.
	 */
	public int getAllocatedNum() {
		return allocatedSpotsNum.get();
	}
	/**
	 * AU changes both counters, while ALLOCATED and USED change one each. After an allocation
	 * change, every role scheduler reshuffles this node. The roles are copied under the lock, so
	 * those calls run outside it.
	 */
	private void incUsedSpotsNum(SpotsPattern pattern){ //use spot
		if(pattern == SpotsPattern.AU || pattern == SpotsPattern.ALLOCATED) {
			allocatedSpotsNum.decrementAndGet();
			logger.info(new StringBuilder("inc allocated num for ").append(this));
			RoleScheduler roleScheduler;
			Iterator<RoleScheduler> ite;
			synchronized(lock) {
				ite = new ArrayList<RoleScheduler>(rolesMap.values()).iterator();
			}
			while(ite.hasNext()) {
				roleScheduler = ite.next();
				roleScheduler.shuffieNode(this);
			}
		}
		if(pattern == SpotsPattern.AU || pattern == SpotsPattern.USED) {
			leftSpotsNum.decrementAndGet();
			logger.info(new StringBuilder("inc used num for ").append(this));
		}
	}	
	/**
	 * Mirror of incUsedSpotsNum: gives spots back under the same pattern rules and reshuffles the
	 * node after allocation changes.
	 */
	private void decUsedSpotsNum(SpotsPattern pattern){ //recover spot
		if(pattern == SpotsPattern.AU || pattern == SpotsPattern.ALLOCATED) {
			allocatedSpotsNum.incrementAndGet();
			logger.info(new StringBuilder("dec allocated num for ").append(this));
			RoleScheduler roleScheduler;
			Iterator<RoleScheduler> ite;
			synchronized(lock) {
				ite = new ArrayList<RoleScheduler>(rolesMap.values()).iterator();
			}
			while(ite.hasNext()) {
				roleScheduler = ite.next();
				roleScheduler.shuffieNode(this);
			}
		}
		if(pattern == SpotsPattern.AU || pattern == SpotsPattern.USED) {
			leftSpotsNum.incrementAndGet();
			logger.info(new StringBuilder("dec used num for ").append(this));
		}
	}
	public int getMaxSpotsNum() {
		return spotsBound;
	}
	/**
	 * Both parts are in-use counts derived from the bound: with bound 200, 195 free allocations
	 * and 197 unused spots, this prints address(5)(3).
	 */
	@Override
	public String toString() {
		//allocated spots, then used spots
		return new StringBuilder(String.valueOf(address)).append("(")
			.append(spotsBound - allocatedSpotsNum.get()).append(")")
			.append("(")
			.append(spotsBound - leftSpotsNum.get()).append(")").toString();
	}
	/**
	 * Removes this node from the selector of every role it holds, whose processors drop its
	 * entities; the role map itself keeps its entries.
	 */
	public void dispose(boolean isAlreadyDone){ 	
		// The role schedulers are called outside the lock, as in incUsedSpotsNum: their processors
		// hold their own lock while they take this one.
		Iterator<RoleScheduler> ite;
		synchronized(lock) {
			ite = new ArrayList<RoleScheduler>(rolesMap.values()).iterator();
		}
		while(ite.hasNext()) {
			ite.next().rmNode(this, isAlreadyDone);
		}
	}	
	/**
	 * Returns the role map's live key view, not a copy.
	 */
	public Collection<NodeRoleCgy> getRoles() {
		return rolesMap.keySet();
	}
	/**
	 * Refuses when no allocation spot is free. Otherwise creates an entity that is not yet alive
	 * and sends START, so it turns alive only on matching feedback.
	 */
	public Schedulable createWorker(Subscription subscription, int serialNum) throws SpotOverflowException, DstUnreachableExcetpion {	
		if(allocatedSpotsNum.get() == 0) {
			throw new SpotOverflowException(address, spotsBound);
		}
		WorkerEntity entity = new WorkerEntity(this, subscription, serialNum, false);
		performCommand(entity, ControlCommand.START);
		return entity;
		
	}
	/**
	 * Applies the same check and START, but reuses an existing entity and rebinds it to this node.
	 */
	public Schedulable createWorker(Schedulable entity, Subscription subscription,
			int serialNum) throws SpotOverflowException, DstUnreachableExcetpion {
		if(allocatedSpotsNum.get() == 0) {
			throw new SpotOverflowException(address, spotsBound);
		}
		entity.setNode(this);
		performCommand(entity, ControlCommand.START);
		return entity;
	}
	/**
	 * Creates an entity already marked alive, without sending a command or changing either
	 * counter; only the free-allocation check is applied.
	 */
	public Schedulable retainWorker(Subscription subscription, int serialNum)
			throws SpotOverflowException {
		if(allocatedSpotsNum.get() == 0) {
			throw new SpotOverflowException(address, spotsBound);
		}
		WorkerEntity entity = new WorkerEntity(this, subscription, serialNum, true);
		return entity;
	}
	/**
	 * One worker of a subscription, with its serial number, on a node. The node's used count
	 * follows isAlive: alive counts a spot only when the flag flips to true, and dispose returns
	 * spots only when it was true.
	 */
	static class WorkerEntity implements Schedulable {
		private final Subscription subscription; //not volatile, as it is final	
		private final int serialNum;//not volatile, as it is final;
		private String listenerId;
		private volatile boolean isAlive;//not synchronized
		private Object status;//not synchronized;	
		private NodeSchedulerImpl node;
		public WorkerEntity(NodeSchedulerImpl node, Subscription subscription, int serialNum, boolean isStarted) {
			super();
			this.subscription = subscription;
			this.serialNum = serialNum;
			if(isStarted) {
				this.isAlive = true;
			} else {
				this.isAlive = false;
			}	
			this.node = node;
		}
		
		public void setNode(NodeSchedulerImpl node) {
			this.node = node;
		}	
		
		public void alive() {
			if(!isAlive) {
				node.incUsedSpotsNum(SpotsPattern.USED);
				isAlive = true;
			}
		}
		
		public String getDestination() {
			return node.address;
		} 
		public Subscription getSubscription() {
			return subscription;
		}
		public int getSqnNum() {
			return serialNum;
		}
		public boolean isAlive() {
			return isAlive;
		}
		/**
		 * The used spot is returned only when isAlreadyDone is true, while the allocation spot is
		 * always returned. A worker that is not alive returns nothing.
		 */
		public void dispose(boolean isAlreadyDone) {	
			if(isAlive) {
				isAlive = false;
				if(isAlreadyDone) {
					node.decUsedSpotsNum(SpotsPattern.USED);
				}
				node.decUsedSpotsNum(SpotsPattern.ALLOCATED); 
			}
		}
		public Object getStatus() {
			return status;
		}
		/**
		 * Stores s when replace is true or no status is set yet, and reports whether it stored it.
		 */
		public boolean setStatus(Object s, boolean replace) {
			if(replace || status == null) {
				status = s;		
				return true;
			}
			return false;			
		}
		public NodeRoleCgy getRoleCgy() {
			return subscription.getRoleCgy();
		}
		@Override
		public String toString() {
			return new StringBuilder("Entity(").append(subscription.getSubscriptionId())
					.append(", ")
					.append(serialNum)
					.append(")").toString();
		}
		public String getListenerId() {
			return listenerId;
		}

		public NodeScheduler getNode() {
			return node;
		}	
		/**
		 * Stable means alive and with no command still pending in the node's commandTable.
		 */
		public boolean isStable() {
			if(!isAlive) {
				logger.info("#################################");
				logger.info(new StringBuilder("Entity : ").append(this).append(" is not stable(not alive)"));
				logger.info("#################################");
				return false;
			}
			if(node.commandTable.containsKey(this)) {
				logger.info("#################################");
				logger.info(new StringBuilder("Entity : ").append(this).append(" is not stable(command : ").append(node.commandTable.get(this)).append(")"));
				logger.info("#################################");
				return false;
			}
			return true;
		}
	}
}
