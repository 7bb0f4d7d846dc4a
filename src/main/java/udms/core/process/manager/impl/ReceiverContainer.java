/*
 * Tracks the receivers of one subscription by serial number, obtaining each one from a shared
 * ReceiverPool and registering its address with the task pool. Calling containsNum(n, true) for a
 * free number reserves an add by incrementing addingNum. addReceiver releases that reservation in
 * its finally block, so isEmpty stays false while the add is under way.
 */
package udms.core.process.manager.impl;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.jboss.netty.util.internal.ConcurrentHashMap;

import udms.core.process.manager.api.MessageConsumer;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskpool.exception.TaskPoolException;

public class ReceiverContainer {

	private String subscriptionId;
	/**
	 * ConcurrentHashMap from Netty's internal util package, keyed by serial number.
	 */
	private Map<Integer, ReceiverPool.Receiver> receiverMap = new ConcurrentHashMap<Integer, ReceiverPool.Receiver>();
	/**
	 * Adds announced through containsNum with isInc true that have not yet passed through
	 * addReceiver's finally.
	 */
	private AtomicInteger addingNum = new AtomicInteger(0);
	private ReceiverPool receiverPool;

	private static final Logger logger = Logger.getLogger("ReceiverContainer");

	ReceiverContainer(String subscriptionId, ReceiverPool receiverPool) {
		this.subscriptionId = subscriptionId;
		this.receiverPool = receiverPool;
	}

	String getSubscriptionId() {
		return subscriptionId;
	}

	boolean containsNum(int serialNum, boolean isInc) {
		if (!isInc) {
			return receiverMap.containsKey(serialNum);
		}

		if (!receiverMap.containsKey(serialNum)) {
			addingNum.incrementAndGet();
			return false;
		}else{
			return true;
		}
	}

	boolean addReceiver(String subscriptionId, int serialNum,
			MessageConsumer consumer, TaskPool taskPool)
			throws InterruptedException, TaskPoolException, KeeperException {
		if (receiverMap.containsKey(serialNum)) {
			return false;
		}

		try {
			ReceiverPool.Receiver receiver = receiverPool.getReceiver(subscriptionId, serialNum,
					consumer, this);

			receiverMap.put(serialNum, receiver);
			boolean registered = false;
			try {
				taskPool.addListenerID(subscriptionId, receiver.getAddress());
				registered = true;
			} finally {
				if (!registered) {
					// A receiver that could not be registered with the task pool is stopped, and
					// the exception propagates.
					receiver.stop();
				}
			}
			logger.info("TaskReceiver : " + subscriptionId
					+ " has already start : " + receiver.getAddress());
		
			return true;
		} finally {
			// Decremented even when getReceiver or registration throws, pairing with the increment
			// in containsNum.
			addingNum.decrementAndGet();
		}
	}

	/**
	 * Only drops the map entry; unlike removeAll, it does not stop the receiver.
	 */
	boolean removeReceiver(int serialNum) {
		ReceiverPool.Receiver receiver = receiverMap.remove(serialNum);
		if (receiver == null) {
			return false;
		}
		return true;
	}

	int size() {
		return receiverMap.size();
	}

	public boolean isEmpty() {
		if (receiverMap.isEmpty() && addingNum.get() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every receiver is stopped before the map is cleared, so a stop that throws leaves the
	 * remaining entries in place.
	 */
	void removeAll() throws InterruptedException {
		for (ReceiverPool.Receiver receiver : receiverMap.values()) {
			receiver.stop();
		}
		receiverMap.clear();
	}
}
