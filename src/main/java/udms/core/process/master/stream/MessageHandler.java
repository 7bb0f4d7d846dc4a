/*
 * Dispatches CdsTask items of one subscription to remote listeners over Netty. consumeMessage
 * queues tasks, or hands them back to the scheduler when the handler is suspended or closing. One
 * Worker thread per listener id takes a task, opens a fresh connection, writes the TaskMessage and
 * waits for the connection to close, while ResultHandler routes the FeedBackMsg reply to that
 * worker by serial number. Workers are created and retired by the task-pool listener-id callbacks
 * and by balance, and their outcomes update the scheduler and the CtsCounter. The handler starts
 * suspended, so start must be called before any task is queued.
 */
package udms.core.process.master.stream;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.serialization.ObjectDecoder;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

import udms.core.process.manager.impl.FeedBackMsg;
import udms.core.process.monitor.CtsCounter;
import udms.core.process.scheduler.api.ControlCommand;
import udms.core.process.taskpool.api.ListenerObserver;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskpool.exception.TaskPoolException;
import udms.core.process.taskproducer.api.CdsTask;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.api.TaskScheduler;
import udms.core.process.taskproducer.api.TaskStatus;

public class MessageHandler implements ListenerObserver {
	/**
	 * Unbounded deque shared by all workers; consumeMessage and suspend lock on it, workers take
	 * from it and put unfinished tasks back into it.
	 */
	private BlockingQueue<CdsTask> queue;
	private ClientBootstrap bootstrap;
	private NioClientSocketChannelFactory channelFactory;
	/**
	 * Live workers keyed by serial number, the first field of a listener id; ResultHandler looks
	 * replies up here, so a worker that has been removed from the map no longer receives results.
	 */
	private Map<Integer, Worker> listeners = new ConcurrentHashMap<Integer, Worker>();
	/**
	 * Scratch list used only inside listeneridsChanged to find serials that are no longer listed;
	 * it is cleared at the end of each call.
	 */
	private List<Integer> tempKeys = new ArrayList<Integer>();
	private String subscriptionId;
	private TaskPool taskPool;
	private TaskScheduler scheduler;
	private CtsCounter ctsCounter;
	private Reporter reporter;
	/**
	 * Worker count bounds for balance: below minp it asks for more workers, and at or above maxp
	 * it stops asking.
	 */
	private int minp;
	private int maxp;
	/**
	 * Starts true, so tasks that arrive before start are handed back to the scheduler as
	 * suspended.
	 */
	private volatile boolean isSuspended;
	private volatile boolean isDisposing = false;
	private long lastCompletedNum;
	
	private static final Logger logger = Logger.getLogger(MessageHandler.class);

	public MessageHandler(String subscriptionId, TaskPool taskPool, TaskScheduler scheduler, CtsCounter counter, Reporter reporter, int minp, int maxp) {
		this.minp = minp;
		this.maxp = maxp;
		queue = new LinkedBlockingDeque<CdsTask>();
		this.subscriptionId = subscriptionId;
		this.taskPool = taskPool;
		this.scheduler = scheduler;
		this.ctsCounter = counter;
		this.reporter = reporter;
		isSuspended = true;
		if (ctsCounter == null){
			logger.warn("NULL CTSCOUNTER!");
		}
		initBootstrap();
	}


	public int getLisThreadNum(){
		return listeners.size();
	}
	
	/**
	 * Holding the queue lock makes the flag check and the enqueue one step with respect to
	 * suspend, which drains the queue under the same lock.
	 */
	public void consumeMessage(CdsTask task){
		synchronized(queue){
			if (! isDisposing){
				if (isSuspended){
					scheduler.suspendTask(task.getJobMsg(), task.getTaskMsg());
				} else {
					// The running count is raised before the task is visible to workers;
					// completion, suspend and close each lower it again.
					ctsCounter.incRunningNum(task.getTaskMsg());
					// Retries until the put succeeds, so an interrupt is logged and the put
					// repeated rather than the task being lost.
					while (true)
					try {
						queue.put(task);
						break;
					} catch (InterruptedException e) {
						logger.error("putting task error",e);
					}
				}
			} else {
				scheduler.dropTask(task.getJobMsg(), task.getTaskMsg());
			}
		}
	}
	
	public boolean isSuspended(){
		return isSuspended;
	}
	
	/**
	 * Clearing the flag before registering the observer means tasks delivered from then on are
	 * queued rather than suspended.
	 */
	public void start(){
		isSuspended = false;
		taskPool.addListenerObserver(subscriptionId, this);
		logger.info("Start " + subscriptionId + " successfully");
	}
	
	/**
	 * Each id is split on ':' as serial:host:..., a worker is registered for it and a START
	 * feedback is reported with that host and serial; a malformed id throws out of the loop and
	 * leaves the earlier ids registered.
	 */
	@Override
	public synchronized void listeneridsLoaded(List<String> listenerids) {
		logger.info("##########Loading worker info from taskpool: " + subscriptionId);
		logger.info(listenerids);
		String serial, host;
		Integer serialNum;
		for (String id: listenerids){
			String[] elements = id.split(":");
			serial = elements[0];
			host = elements[1];

			serialNum = Integer.parseInt(serial);
			registerWorker(serialNum, id);
			
			reporter.reportMsg(new FeedBackMsg(host, serialNum, ControlCommand.START, true, subscriptionId));
		}
	}
	
	/**
	 * Diffs the new id list against the current workers. Serials already present are kept, unseen
	 * ones get a new worker and a START report, and serials no longer listed are removed and
	 * stopped. Example: workers {1,2} and ids for 2 and 3, so 3 is started and 1 is stopped.
	 */
	@Override
	public synchronized void listeneridsChanged(List<String> listenerids) {
		logger.info("##########Loading worker info from taskpool: " + subscriptionId);
		logger.info(listenerids);
		String serial, host;
		Integer serialNum;
		tempKeys.addAll(listeners.keySet());
		for (String id: listenerids){
			String[] elements = id.split(":");
			serial = elements[0];
			host = elements[1];

			serialNum = Integer.parseInt(serial);
			if (listeners.containsKey(serialNum)){
				// serialNum is an Integer, so this calls List.remove(Object) and removes that
				// value, not the element at that index.
				tempKeys.remove(serialNum);
				continue;
			}

			registerWorker(serialNum, id);
			
			reporter.reportMsg(new FeedBackMsg(host, serialNum, ControlCommand.START, true, subscriptionId));
		}
		for (Integer deleteKey: tempKeys){
			Worker worker=listeners.remove(deleteKey);
			// Workers already asked to stop are only dropped from the map and are not interrupted
			// a second time.
			if(! worker.stopRequest){
				worker.stop();
			}
		}
		tempKeys.clear();
	}
	
	public void balance(){
		int n = listeners.size();
		
		if (n < minp){
			reporter.reportMsg(new FeedBackMsg(null, (minp - n),ControlCommand.START, false, subscriptionId));
		} else {
			// Backlog estimate is running tasks minus one per worker. Example: 30 running and n =
			// 4 give length 26; if n is below maxp, this requests 26 - 20 = 6 more workers.
			long length = ctsCounter.getRunningNum(subscriptionId) - n;
			if (length > 20){
				if (n >= maxp){
					return;
				}
				length -= 20;
				reporter.reportMsg(new FeedBackMsg(null, (int)length,ControlCommand.START, false, subscriptionId));
			} else if (length < 0) {
				if (n <= minp){
					return;
				}
				for(Worker worker: listeners.values()){
					if (worker.disposeIfWaiting()){
						n--;
						length++;
					} else {
						continue;
					}
					if (n == minp || length == 0){
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Unsubscribes first so no new workers arrive, then sets isDisposing so consumeMessage drops
	 * new tasks and exiting workers skip their CANCEL report.
	 */
	public void close(){
		taskPool.deleteListenerObserver(subscriptionId, this);
		isDisposing = true;
		for(Worker worker : listeners.values()){
			worker.stop();
			logger.info("MessageHandler remove a  listeneridthread:"+worker.getListenerId());
		}
		try {
			synchronized(this){
				int k = 0;
				// ++k < 10 allows at most nine 500 ms waits, about 4.5 s, for workers to lower the
				// counter as they exit; nothing here notifies, so each wait simply times out.
				while (ctsCounter.getWorkerCounter(subscriptionId).getWorkerNum() != 0 && ++k < 10){
					logger.info("MessageHandler:" + subscriptionId + " is stopping......");
					logger.info("MessageHandler, worker count : " + ctsCounter.getWorkerCounter(subscriptionId).getWorkerNum());
					wait(500);
				}
				// Forces the worker counter to zero for workers that did not finish within the
				// wait.
				while(ctsCounter.getWorkerCounter(subscriptionId).getWorkerNum() > 0){
					ctsCounter.decWorkerNum(subscriptionId);
				}
			}
		} catch (InterruptedException e) {
			logger.info("MessageHandler:" + subscriptionId + " stopping interrupted");
			// An interrupt ends close here and leaves the queue, listeners and bootstrap as they
			// are.
			return;
		}
		listeners.clear();
		// Queued tasks never ran, so their running count is undone and they are dropped at the
		// scheduler.
		for (CdsTask task: queue){
			TaskMessage message = task.getTaskMsg();
			this.ctsCounter.decRunningNum(message);
			this.scheduler.dropTask(task.getJobMsg(), message);
		}
		queue.clear();
		bootstrap.releaseExternalResources();
		logger.info("MessageHandler:" + subscriptionId + " has already stop");
		reporter.reportMsg(new FeedBackMsg(null, 0, ControlCommand.CANCEL, false, subscriptionId));
	}

	/**
	 * Follows the same shutdown sequence as close, but queued tasks go back to the scheduler as
	 * suspended and the bootstrap is kept, so start can run again.
	 */
	public void suspend(){
		
		taskPool.deleteListenerObserver(subscriptionId, this);
		isSuspended = true;
		for(Worker worker : listeners.values()){
			worker.stop();
			logger.info("MessageHandler remove a  listeneridthread:"+worker.getListenerId());
		}
		try {
			synchronized(this){
				int k = 0;
				while (ctsCounter.getWorkerCounter(subscriptionId).getWorkerNum() != 0 && ++k < 10){
					logger.info("MessageHandler:" + subscriptionId + " is suspending......");
					wait(500);
				}
				while(ctsCounter.getWorkerCounter(subscriptionId).getWorkerNum() > 0){
					ctsCounter.decWorkerNum(subscriptionId);
				}
			}
		} catch (InterruptedException e) {
			logger.info("MessageHandler:" + subscriptionId + " suspending interrupted");
			return;
		}
		listeners.clear();
		// Locked so consumeMessage cannot add a task between the drain and the clear; with
		// isSuspended already true, consumeMessage suspends new tasks itself.
		synchronized(queue){
			for (CdsTask task: queue){
				TaskMessage message = task.getTaskMsg();
				ctsCounter.decRunningNum(message);
				scheduler.suspendTask(task.getJobMsg(), task.getTaskMsg());
			}
			queue.clear();
		}
		logger.info("MessageHandler:" + subscriptionId + " has already suspended");
		reporter.reportMsg(new FeedBackMsg(null, 0, ControlCommand.SUSPEND, false, subscriptionId));
	}


	/**
	 * Only signals the worker; it stays in listeners, because this method does not remove it.
	 */
	public boolean stop(int serialNum){
		Worker worker = listeners.get(serialNum);
		if (worker != null){
			worker.stop();
			return true;
		}
		return false;
	}
	
	/**
	 * The thread starts before the worker is put in the map, and the worker counter rises only
	 * when that serial had no worker yet.
	 */
	public void registerWorker(Integer serialNum, String an_listenerId){
		Worker worker = new Worker(an_listenerId);
		worker.start();
		if (listeners.put(serialNum, worker) == null){
			ctsCounter.incWorkerNum(subscriptionId);
			logger.info("MessageHandler submit a new listeneridthread:"+an_listenerId);
		}
	}

	public void unregisterWorker(Integer serialNum){
		Worker worker = listeners.remove(serialNum);
		if (worker != null){
			logger.warn("stop the work thread:"+worker.getListenerId() +" failed.");
			logger.info("MessageHandler remove a  listeneridthread:"+worker.getListenerId());
		} else {
			logger.warn("get null worker to unregister!");
		}

    }
	
	/**
	 * Opens a new connection per message, writes it and blocks until the channel closes.
	 * ResultHandler closes the channel after storing the reply, and exceptionCaught closes it on
	 * error. True therefore means written and closed, not that a reply arrived, and the caller
	 * checks result for that. False means the connection failed.
	 */
	protected boolean processMessage(Worker worker, String host, int port, TaskMessage message)
			throws InterruptedException {

		Channel channel = getListenerChannel(host, port);
		if (channel != null && channel.isConnected()) {
			channel.write(message);
			ChannelFuture closeFuture = channel.getCloseFuture();
			try {
				closeFuture.await();
				return true;
			} catch (InterruptedException err) {
				// Closes the connection once the worker stops waiting, and rethrows the interrupt
				// so run can put the task back.
				channel.close();
				throw err;
			}
		}
		
		return false;

	}

	/**
	 * Two cached thread pools serve as Netty's boss and worker executors, and every channel the
	 * bootstrap opens gets the pipeline built below.
	 */
	private void initBootstrap() {
		if (bootstrap == null) {
			if (channelFactory == null) {
				channelFactory = new NioClientSocketChannelFactory(Executors
						.newCachedThreadPool(), Executors.newCachedThreadPool());
			}
			bootstrap = new ClientBootstrap(channelFactory);
			bootstrap.setPipelineFactory(new ChannelPipelineFactoryImplementation(
					this));
			bootstrap.setOption("tcpNoDelay", true);
			bootstrap.setOption("keepAlive", true);
		}
	}

	private Channel getListenerChannel(String host, int port)
			throws InterruptedException {
		ChannelFuture connectFuture = bootstrap.connect(new InetSocketAddress(
				host, port));
		// Blocks the worker until the connect attempt finishes; an interrupt here propagates out
		// of processMessage.
		connectFuture.await();
		if (connectFuture.isSuccess()) {
			return connectFuture.getChannel();
		}
		logger.info("connect to " + host + " failed.");
		return null;
	}

	/**
	 * Builds a fresh pipeline per channel: a Java-serialization decoder and encoder, then a new
	 * ResultHandler bound to the owning MessageHandler.
	 */
	private static final class ChannelPipelineFactoryImplementation implements
			ChannelPipelineFactory {

		private final MessageHandler remoteListenersSubscriptionHandler;

		public ChannelPipelineFactoryImplementation(
				MessageHandler remoteListenersSubscriptionHandler) {
			this.remoteListenersSubscriptionHandler = remoteListenersSubscriptionHandler;
		}

		@Override
		public ChannelPipeline getPipeline() throws Exception {
			ChannelPipeline pipeline = Channels.pipeline();
			pipeline.addLast("resultDecoder", new ObjectDecoder());
			
			pipeline.addLast("messageEncoder", new ObjectEncoder());
			pipeline.addLast(
					"resultHandler",
					remoteListenersSubscriptionHandler.new ResultHandler());
			return pipeline;
		}
	}

	private class ResultHandler extends SimpleChannelUpstreamHandler {

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
				throws Exception {
			// Replies are cast to FeedBackMsg, and the sequence number picks the worker; a reply
			// for a serial no longer in listeners is discarded. Closing the channel releases the
			// worker waiting in processMessage.
			FeedBackMsg msg = (FeedBackMsg)e.getMessage();
			int serialNum = msg.getSqnNum();
			Worker worker = listeners.get(serialNum);
			if (worker != null){
				worker.setResult(msg);
			}
			e.getChannel().close();

		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
				throws Exception {
			logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			logger.error("Damn it netty does't work! " + e.getCause());
			logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			// Closing here also releases the waiting worker, which then finds no result and treats
			// the attempt as failed.
			e.getChannel().close();
			
		}
	}
	
	/**
	 * Runs one thread per remote listener whose id has the form serial:host:port. Each loop sends
	 * either the current task or, once stopping, a StopMessage. After the stop message, or after
	 * three failed sends in a row, it deletes its id from the task pool, lowers the worker count
	 * and exits.
	 */
	private class Worker implements Runnable{
		private final String listenerId;
		private final String host;
		private final int serialNum;
		private final int port;
		private Thread thread;
		/**
		 * Written by the Netty thread through setResult and read by the worker after the channel
		 * closes; run sets it to null before each send.
		 */
		private FeedBackMsg result = FeedBackMsg.getNullMsg();
		private volatile boolean stopRequest = false;
		private CdsTask cdsTask;
		/**
		 * Number of consecutive failed sends allowed; each reply resets it to 3, and reaching 0
		 * ends the worker.
		 */
		private int retryNum = 3;
		
		public Worker(String listenerId){
			this.listenerId = listenerId;
			String[] elements = listenerId.split(":");
			serialNum = Integer.parseInt(elements[0]);
			host = elements[1];
			port = Integer.parseInt(elements[2]);
		}

		public void start(){
			thread = new Thread(this, "Handler: subscription " + subscriptionId + ", listener " + listenerId);
			thread.start();
		}
		
		public void stop(){
			this.stopRequest = true;
			thread.interrupt();
		}
		
		/**
		 * Called by balance: only a worker holding no task is stopped, and a busy worker is left
		 * alone.
		 */
		private boolean disposeIfWaiting(){
			if (cdsTask != null){
				return false;
			}
			this.stopRequest = true;
			thread.interrupt();
			return true;
		}
		
		private String getListenerId(){
			return this.listenerId;
		}
		
		private void setResult(FeedBackMsg msg){
			this.result = msg;
			retryNum = 3;
		}
		
		/**
		 * Returns the in-flight task to the shared queue for another worker; its running count
		 * stays raised because the task is still pending.
		 */
		private void putBackMessage(){
			if (cdsTask != null){
				queue.offer(cdsTask);
				cdsTask = null;
				logger.info("put message back to queue");
			}
		}
		
		@Override
		public String toString(){
			return subscriptionId + "(serial num : " + serialNum + ")";
		}
		
		@Override
		public void run() {
			TaskMessage message = null;
			StopMessage stopMessage;
			while (true) {
				// Once stop is requested, any held task goes back to the queue and the remote side
				// is sent a StopMessage instead.
				if (stopRequest) {
					stopMessage = StopMessage.getInstance();
					message = stopMessage;
					putBackMessage();
				} else {
					try {
						// A task kept from a failed attempt is resent rather than a new one being
						// taken.
						if (cdsTask == null) {
							cdsTask = queue.take();
						}
						message = cdsTask.getTaskMsg();
					} catch (InterruptedException e) {
						// Interrupted while idle: the remote listener is told to stop, and the
						// worker exits once that send returns, even though stopRequest is not set.
						message = StopMessage.getInstance();
					}
				}
				try {
					result = null;
					// Success needs both a closed channel and a reply; stop messages skip the
					// bookkeeping and fall through to teardown.
					if (processMessage(this, host, port, message) && result != null) {
						if (message != StopMessage.getInstance()){
							ctsCounter.decRunningNum(message);
							boolean done = result.isDone();
							if(done){
								scheduler.completeTask(cdsTask.getJobMsg(), message, TaskStatus.COMPLETED);
								ctsCounter.incCompletedNum(message, 1);
							}else {
								String description = result.getDescription();
								// A batch reply carries "completed,crashed" in its description,
								// and the rest of the batch counts as abandoned. Example: batch 10
								// and "7,2" give 7 completed, 2 crashed and 1 abandoned.
								if (message.getBatchSize() > 0){
									scheduler.completeTask(cdsTask.getJobMsg(), message, TaskStatus.COMPLETED);
									String[] nums = result.getDescription().split(",");
									int completed = Integer.parseInt(nums[0]);
									int crashed = Integer.parseInt(nums[1]);
									int abandoned = message.getBatchSize() - completed - crashed;
									
									ctsCounter.incCompletedNum(message, completed);
									ctsCounter.incCrashedNum(message, crashed);
									if (abandoned > 0){
										ctsCounter.incAbandoned(message, abandoned);
									}
								} else {
									// A single task that is not done is recorded as crashed, with
									// the reply's description and the task timestamp.
									scheduler.completeTask(cdsTask.getJobMsg(), message, TaskStatus.CRASHED);
									ctsCounter.incCrashedNum(message, description, message.getTimestamp());
								}
							}
							// The task is finished, so clearing it lets the next loop take a new
							// one.
							cdsTask = null;
							continue;
						}		
					} else {
						if (message != StopMessage.getInstance()){
							// Example: three failures in a row take retryNum from 3 to 2, 1 and 0.
							// The first two resend the same task; the third puts it back and the
							// worker shuts down.
							retryNum--;
							if (retryNum == 0){
								logger.error("##########################################");
								logger.error("connection failed in worker : " + listenerId);
								logger.error("##########################################");
								putBackMessage();
							} else {
								continue;
							}
						}
					}
				} catch (InterruptedException err) {
					// Interrupted during a send, so the task is put back. The next loop sends a
					// StopMessage if stop was requested, or otherwise takes a task again.
					putBackMessage();
					continue;
				}
				try {
					// Teardown: deleting the id and lowering the worker count lets the wait loops
					// in close and suspend see this worker gone.
					taskPool.deleteListenerID(subscriptionId, listenerId);
				} catch (TaskPoolException e1) {
					logger.error("Task pool exception when delete listener id : ", e1);
				}
				ctsCounter.decWorkerNum(subscriptionId);
				// CANCEL is reported only for a worker ending on its own; close and suspend send
				// their own report.
				if (!isDisposing && !isSuspended){
					reporter.reportMsg(new FeedBackMsg(host, serialNum,ControlCommand.CANCEL, true, subscriptionId));
				}
				logger.info("remote worker : " + this + " has stopped!");
				break;
			}
		}
	}
}
