/*
 * Sends FeedBackMsg objects to a master node from a background thread. reportMsg only appends to a
 * shared queue. run takes each message, and report opens a new Netty connection to the host and
 * port last set by setMasterInfo, writes the message through an ObjectEncoder and waits for the
 * channel to close. setMasterInfo drives the lifecycle: null pauses sending, an address after a
 * pause wakes the waiting thread, and an address while stopped builds the bootstrap and starts a
 * new thread. stop lets the thread drain the queue for up to ten seconds, then interrupts it and
 * releases the Netty resources.
 */
package udms.core.process.master.stream;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

import udms.core.process.manager.impl.FeedBackMsg;

public class Reporter implements Runnable {

	/**
	 * Ten seconds, used both as the join limit in stop and as the longest time a paused run waits
	 * before it tries to send.
	 */
	private static final long LOST_TIMEOUT = 10000l;
	
	/**
	 * Shared by reportMsg callers and the run thread. Its monitor also carries the pause wait and
	 * the resume notifyAll.
	 */
	private BlockingQueue<FeedBackMsg> queue = new LinkedBlockingQueue<FeedBackMsg>();
	
	/**
	 * Starts true, so the first non-null setMasterInfo is what starts a sending thread. The flag
	 * is volatile so that run sees changes made by other threads.
	 */
	private volatile boolean stop = true;
	/**
	 * Set by a null master address or by three failed reports in a row, and cleared only in
	 * setMasterInfo.
	 */
	private volatile boolean pause = false;

	private String masterNode;
	private int masterPort;
	private ClientBootstrap bootstrap;
	private NioClientSocketChannelFactory channelFactory;
	private Thread thread;
	private static final Logger logger = Logger.getLogger("Reporter");
	
	public Reporter() {
		
		initBootstrap();
		
		// The thread is created but not started here, so constructing a Reporter sends nothing.
		// setMasterInfo starts a fresh thread when it finds the reporter stopped.
		thread = new Thread(this);
	}

	private void initBootstrap() {
		// The guard keeps an existing bootstrap. A new one is built only on the first call, or
		// after stop has set both fields to null.
		if(bootstrap == null) {
			
			if (channelFactory == null) {
				channelFactory = new NioClientSocketChannelFactory(
						Executors.newCachedThreadPool(),
						Executors.newCachedThreadPool());
			}

			bootstrap = new ClientBootstrap(channelFactory);
			bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
				public ChannelPipeline getPipeline() throws Exception {
					final ChannelPipeline pipeline = Channels.pipeline();
					// The pipeline holds only an encoder, which serialises the outgoing message.
					// It has no handler for anything the master sends back.
					pipeline.addLast("encode", new ObjectEncoder());
					return pipeline;
				}
			});
			bootstrap.setOption("tcpNoDelay", true);
			bootstrap.setOption("keepAlive", true);
		}
	}
	
	private boolean report(FeedBackMsg msg) throws InterruptedException {
		
		logger.debug("Report to master : " + msg);
		
		// A new connection is opened for every message, to whatever address setMasterInfo last
		// stored.
		ChannelFuture connectFuture = bootstrap.connect(new InetSocketAddress(masterNode,masterPort));
		connectFuture.await();
		// A failed connect returns false, and run counts that as a failed attempt.
		if(!connectFuture.isSuccess()) {
			return false;
		}
		Channel channel = connectFuture.getChannel();
		
		channel.write(msg);
		
		// Blocks until the channel closes. Nothing in this class closes it, so report returns only
		// once the connection is closed outside this method.
		ChannelFuture closeFuture = channel.getCloseFuture(); 
		closeFuture.await();
		
		// True means the connection was made and later closed. The outcome of the write itself is
		// not checked.
		return true;
	}
	
	public void stop() throws InterruptedException {
		// run keeps taking messages while the queue is non-empty, so setting the flag lets the
		// thread drain the queue within the join limit.
		stop = true;
		thread.join(LOST_TIMEOUT);
		if(thread.isAlive()) {
			// The interrupt wakes a thread blocked in take, in the pause wait or in report.
			// Because stop is already true, its catch block then leaves the loop.
			thread.interrupt();
		}
		// Messages still queued after the timeout are discarded.
		queue.clear();
		thread = null;
		bootstrap.releaseExternalResources();
		bootstrap = null;
		channelFactory = null;
	}
	
	/**
	 * Expects "host:port". For "node1:9000", split gives ["node1","9000"], so masterNode is node1
	 * and masterPort is 9000. A value without a colon throws ArrayIndexOutOfBoundsException, and a
	 * non-numeric port throws NumberFormatException; both happen before pause or stop change.
	 */
	public synchronized void setMasterInfo(String masterInfo) {
		if(masterInfo == null) {
			pause = true;
			return;
		} 
		
		String [] elements = masterInfo.split(":");
		masterNode = elements[0];
		masterPort = Integer.parseInt(elements[1]);
		
		// master come back to work
		
		if(pause) {
			pause = false;
			logger.debug("Reporter paused");
			// notifyAll needs the queue's monitor. It wakes a run thread waiting in the pause
			// branch instead of leaving it to sit out the full timeout.
			synchronized(queue) {
				queue.notifyAll();
			}
		} else if(stop) {
			// Reached only when the reporter is not paused. A stopped reporter gets a rebuilt
			// bootstrap and a new thread.
			stop = false;
			initBootstrap();
			thread = new Thread(this);
			thread.start();
			logger.debug("Reporter started");
		}
	}
	
	
	public boolean reportMsg(FeedBackMsg msg) {
		
		// A LinkedBlockingQueue built without a capacity is bounded only by Integer.MAX_VALUE, so
		// add succeeds in practice. The message then waits until the run thread takes it.
		boolean result = queue.add(msg);
		logger.debug("add reporting message : " + result + " message total : " + queue.size());
		return result;
	}
	
	@Override
	public void run() {
		
		FeedBackMsg msg = null;
		// Counts down consecutive failed reports, and any success resets it to 3.
		int retryNum = 3;
		// Once stop is set, the loop still runs until the queue is empty, so messages already
		// queued are still sent.
		while (!stop || !queue.isEmpty()) {
			try {
				logger.debug("Reporter want to get a message!");
				msg = null;
				msg = queue.take();
				
				// While paused, the message just taken is held rather than re-queued. After a
				// notifyAll or ten seconds it is sent even if pause is still set.
				if(pause) {
					logger.debug("reporting paused");
					synchronized (queue) {
						queue.wait(LOST_TIMEOUT);
					}
				}
				
				if(!report(msg)) {
					logger.debug("reporting failed! : " + retryNum);
					// The failed message goes to the tail, behind any newer messages, so the
					// original order is not kept across retries.
					queue.add(msg);
					// Example: three failures in a row take retryNum from 3 to 2, to 1, then to 0.
					// That sets pause and resets the count to 3, so the next message waits up to
					// ten seconds before its attempt.
					if(--retryNum == 0) {
						pause = true;
						retryNum = 3;
					}
				} else {
					retryNum = 3;
				}
			} catch (InterruptedException e) {
				logger.error("reporting to master interrupted!");
				// With stop set, the loop ends and the message in hand is not put back. Otherwise
				// it returns to the queue, if one was taken.
				if(stop) {
					break;
				}
				if(msg != null) {
					queue.add(msg);
				}
			}
		}
		
	}

}
