/*
 * Keeps the worker entities of one subscription, creating them on nodes until the subscription's
 * maximum parallelism is reached and disposing them on reclaim, node removal or close. Each entity
 * gets a serial number from a SerialNumGenerator that starts at 1, and entityMap keys entities by
 * that number. A reclaimed entity stays in entityMap, so a later addEntity can rebuild its worker
 * under the reused number. activeNum counts live entities and is the value checked against the
 * minimum and maximum parallelism.
 */
package udms.core.process.scheduler.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import udms.core.process.model.api.Subscription;
import udms.core.process.scheduler.api.NodeScheduler;
import udms.core.process.scheduler.api.NodeSelector;
import udms.core.process.scheduler.api.Schedulable;
import udms.core.process.scheduler.exception.DstUnreachableExcetpion;
import udms.core.process.scheduler.exception.SpotOverflowException;

public class SubscriptionProcessor{
	Subscription subscription;
	Map<Integer, Schedulable> entityMap = new HashMap<Integer, Schedulable>();
	
	private NodeSelector nodesHolder;
	private SerialNumGenerator generator;		//generates the sqnNum of the entities
	private int activeNum;					//active ExecEntity num
	
	private final static Logger logger = Logger.getLogger("Scheduler.SubscriptionProcessor");
	
	public SubscriptionProcessor(Subscription subscription, NodeSelector nodesHolder){
		this.subscription = subscription;
		this.nodesHolder = nodesHolder;
		this.generator = new SerialNumGenerator(1,100);
		this.activeNum = 0;
	}
	
	/**
	 * For example, with a minimum of 3 and 2 active entities, 2 - 3 is negative, so the processor
	 * is hungry.
	 */
	boolean isHungry(){
		if(activeNum - subscription.getMinParallm() < 0)
			return true;
		return false;
	}
	
	/**
	 * The entity is disposed but kept in entityMap, and its number goes back to the pool. num must
	 * be a key of entityMap, or get returns null and dispose throws.
	 */
	public void reclaim(int num){
		this.entityMap.get(num).dispose(true);
		this.generator.reclaimNum(num);
		this.activeNum--;
	}
	
	public synchronized Schedulable addEntity(NodeScheduler destination) throws SpotOverflowException{
		if (this.activeNum < this.subscription.getMaxParallm()){
			int newin = this.generator.nextNum();					//sequence number of new entity
			Schedulable se;
			try{
				// Fewer active entities than mapped ones means some mapped entity was reclaimed.
				// The existing Schedulable under newin is then rebuilt on destination instead of a
				// new one being mapped.
				if(this.activeNum < this.entityMap.size()){
					se = entityMap.get(newin);
					destination.createWorker(se, subscription, newin);
				}else {
					se = destination.createWorker(subscription, newin);
					this.entityMap.put(newin, se);
				}
			} catch (DstUnreachableExcetpion e) {
				// The number goes back to the pool and activeNum is left unchanged, so a failed
				// placement costs nothing.
				this.generator.reclaimNum(newin);
				return null;
			}
			
			logger.info("Add entity "+se);
			this.activeNum ++;
			return se;
		}
		// Null is also the answer once the maximum parallelism is reached.
		return null;
	}
	
	/**
	 * Disposes and removes all entities running on the given node.
	 * @param node
	 * @param isAlreadyDone whether the serial numbers of the removed entities are reclaimed
	 */
	public synchronized void rmNode(NodeScheduler node, boolean isAlreadyDone) {
		Iterator<Schedulable> entries = this.entityMap.values().iterator();
		logger.info("remove node "+node.getAddress()+" in processor : "+ this.subscription.getSubscriptionId()+" "+this.entityMap.size());
		while(entries.hasNext()){
			Schedulable en = entries.next();
			
			logger.info("node "+en.getNode().getAddress()+" is sanned");
			
			// Nodes are matched by identity, not equals.
			if(en.getNode() == node){
				logger.info("removing entity on node "+node.getAddress());
				
				int num = en.getSqnNum();
				en.dispose(isAlreadyDone);
				
				this.activeNum--;
				
				// Without isAlreadyDone the number stays issued and is never handed out again.
				if(isAlreadyDone)
					this.generator.reclaimNum(num);
					
				// Removing through the iterator keeps the loop over entityMap values valid.
				entries.remove();
			}
		}
	}
	
	/**
	 * Returns the number of the first live entity on node, or 0 when there is none. nextNum never
	 * yields 0 here because numbering starts at 1.
	 */
	int nodeToSerialNum(NodeScheduler node){
		Iterator<Schedulable> entries = this.entityMap.values().iterator();
		while(entries.hasNext()){
			Schedulable se = entries.next();
			if(se.getNode() == node && se.isAlive())
				return se.getSqnNum();
		}
		return 0;
	}
	
	/**
	 * Entities whose number is back in the pool are skipped. Every other entity must report
	 * stable.
	 */
	synchronized boolean isStable(){
		for(Schedulable entity: entityMap.values())
            if( !generator.hasNum(entity.getSqnNum()) && !entity.isStable())       
                return false;
		return true;
	}
	
	/**
	 * activeNum and the generator are left as they are. Only the entities are disposed and the map
	 * emptied.
	 */
	void close(){
		for(Schedulable entity: entityMap.values()){
            entity.dispose(true);
        }
		this.entityMap.clear();
		
		logger.info("close Subscription Processor succefully : "+this.subscription.getSubscriptionId());
	}
	
	int getEntityNum(){
		return entityMap.size();
	}
}
