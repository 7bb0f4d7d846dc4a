/*
 * Wraps an unbounded blocking queue of CdsTask items: offer and take pass straight through, while
 * offerAndBlock waits until the queue is empty before adding the message.
 */
package udms.core.process.master.stream;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import udms.core.process.taskproducer.api.CdsTask;

public class MessagesWorkQueue {

	private BlockingQueue<CdsTask> messageQueue = new LinkedBlockingQueue<CdsTask>();
	private Set<CdsTask> messagesWorkingOn = Collections.synchronizedSet(new HashSet<CdsTask>());

	public void offer(CdsTask message) throws InterruptedException {
		this.messageQueue.put(message);
	}

	/**
	 * Nothing shown notifies this monitor, so the loop relies on the one-second timeout to notice
	 * the queue draining; an interrupt during the wait propagates to the caller.
	 */
	public void offerAndBlock(CdsTask message) throws InterruptedException {
		synchronized (this) {
			while (!this.messageQueue.isEmpty()) {
				this.wait(1000);
			}
		}
		messageQueue.put(message);
	}

	public CdsTask take() throws InterruptedException {
		CdsTask taskMessage = messageQueue.take();
		return taskMessage;
	}
	
	public int size(){
		return this.messageQueue.size();
	}
}
