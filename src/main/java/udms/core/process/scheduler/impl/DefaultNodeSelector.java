/*
 * Keeps the nodes of one role in a list ordered by getAllocatedNum, largest first, plus a map from
 * address to node that rejects duplicate addresses. getAllocatedNum counts spots still free, so
 * lightest hands out the head, the node with the most room, and heaviest scans from the tail. When
 * a node's count changes, shuffie moves it to its new place. Changes to the list and the map
 * happen under one lock.
 */
package udms.core.process.scheduler.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import udms.core.process.scheduler.api.NodeScheduler;
import udms.core.process.scheduler.api.NodeSelector;

public class DefaultNodeSelector implements NodeSelector {
	private LinkedList<NodeScheduler> nodeList;
	private Map<String, NodeScheduler> nodeMap;
	private String name;
	private Object lock;
	private static final Logger logger = Logger.getLogger("Scheduler.NodeSelector");
	public DefaultNodeSelector(String name) {
		nodeList = new LinkedList<NodeScheduler>();
		nodeMap = new HashMap<String, NodeScheduler>();
		this.name = name;
		lock = new Object();
	}
	/**
	 * Inserts before the first node with a strictly smaller count, so a tie goes after existing
	 * equals: counts 10, 7, 3 plus a new 7 give 10, 7, 7, 3, with the new node third. Returns
	 * false for an address already present.
	 */
	public boolean addNode(NodeScheduler node) {
		String address = node.getAddress();
		NodeScheduler currNode;
		int power = node.getAllocatedNum();
		ListIterator<NodeScheduler> it;
		synchronized(lock) {
			if(nodeMap.containsKey(address)) {
				return false;
			}
			it = nodeList.listIterator();
			while(it.hasNext()) { //the power of current node is larger or equal to $power. 
				currNode = it.next();
				if(currNode.getAllocatedNum() < power) {
					it.previous();
					it.add(node);
					nodeMap.put(address, node);
					return true;
				}
			}
			nodeList.addLast(node);
			nodeMap.put(address, node);
		}
		return true;
	}
	/**
	 * Places each node as addNode does. Addresses already present are skipped silently, including
	 * repeats inside the collection.
	 */
	public void addNodes(Collection<? extends NodeScheduler> nodes) {
		synchronized(lock) {
			Iterator<? extends NodeScheduler> ite = nodes.iterator();
			while(ite.hasNext()) {
				NodeScheduler node = ite.next();
				String address = node.getAddress();
				if(nodeMap.containsKey(address)) {
					continue;
				}		
				NodeScheduler currNode;
				int power = node.getAllocatedNum();
				ListIterator<NodeScheduler> it = nodeList.listIterator();
				boolean isAdded = false;
				while(it.hasNext()) { //the power of current node is larger or equal to $power. 
					currNode = it.next();
					if(currNode.getAllocatedNum() < power) {
						it.previous();
						it.add(node);
						nodeMap.put(address, node);
						isAdded = true;
						break;
					}
				}	
				if(!isAdded){
					nodeList.addLast(node);
					nodeMap.put(address, node);
				}
			}
		}
	}	
	public NodeScheduler getNode(String address) {
		return nodeMap.get(address);				
	}
	/**
	 * Walks from the tail, where nodes have the fewest free spots, and returns the first positive
	 * serial number the processor maps a node to. Returns 0 when the list is empty or no node maps
	 * to a positive number. With a single node, its result is returned even if it is not positive.
	 */
	public int heaviest(SubscriptionProcessor processor) {
		synchronized(lock) {
			if(nodeList.size() == 0) {
				return 0;
			}
			logger.debug(new StringBuilder("NodeList : ").append(nodeList));
			NodeScheduler node = nodeList.getLast();
			int serialNum;
			if((serialNum = processor.nodeToSerialNum(node)) > 0 || nodeList.size() == 1) {
				return serialNum;	
			}
			// Starts just before the tail, which was already checked above.
			ListIterator<NodeScheduler> it = nodeList.listIterator(nodeList.size()-1);	
			while(it.hasPrevious()){
				node = it.previous();
				if((serialNum = processor.nodeToSerialNum(node)) > 0) {		
					return serialNum; 
				}
			}			
		}
		return 0;		
	}
	public NodeScheduler lightest() {
		synchronized(lock) {
			if(nodeList.size() == 0) {
				return null;
			}
			logger.debug(new StringBuilder("NodeList : ").append(nodeList));
			return nodeList.getFirst();
		}
	}
	public boolean rmNode(NodeScheduler node) {
		synchronized(lock) {
			NodeScheduler removedNode = nodeMap.remove(node.getAddress());	
			if(removedNode == null) {
				return false;
			}
			return nodeList.remove(removedNode);
		}
	}
	/**
	 * Makes a single pass that removes the node's old entry, matched by identity, and reinserts it
	 * before the first other node whose count is less than or equal to its own. On a tie it
	 * therefore moves ahead of equals, unlike addNode. Returns as soon as both steps are done; if
	 * no node qualifies, the node is appended after the loop.
	 */
	public boolean shuffie(NodeScheduler node) {
		String address = node.getAddress();
		if(!nodeMap.containsKey(address)) {
			return false;
		}		
		NodeScheduler currNode;
		int power = node.getAllocatedNum();
		ListIterator<NodeScheduler> it;
		boolean isInserted, isDeleted;
		isInserted = isDeleted = false;
		synchronized(lock) {
			it = nodeList.listIterator();
			while(it.hasNext()) { //the power of current node is larger or equal to $power. 
				currNode = it.next();
				if((!isDeleted) && currNode == node) { 
					it.remove();
					if(isInserted) {
						return true;
					} else {
						isDeleted = true;
					}
				} else if ((!isInserted) && currNode.getAllocatedNum() <= power){
					// Steps back so add places the node before currNode; the cursor then sits
					// after the inserted node, so next returns currNode again.
					it.previous();
					it.add(node);
					if(isDeleted) {
						return true;
					} else {
						isInserted = true;
					}
				}
			}
			nodeList.addLast(node);
		}
		return true;
	}
	public String toString() {
		return new StringBuilder(String.valueOf(name)).append(":").append(nodeList).toString();
	}
	
}
