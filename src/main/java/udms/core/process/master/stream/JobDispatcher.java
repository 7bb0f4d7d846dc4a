/*
 * Accepts job messages from a network server and admits each one while the CTS's scheduled-task
 * count stays under a limit and its job key is not already active. It hands the job's tasks to
 * per-subscription MessageHandlers, or drops them when no handler exists. Completed, dropped and
 * suspended tasks queue their job in a Collector. A Timer-driven Cleaner drains that queue into
 * the producer's cleanUp and rebalances running handlers. Task model events for this CTS add,
 * suspend, restart or remove handlers. start sets up the listeners, the server and the initial
 * handlers, and stop closes the handlers and cancels the timer.
 */
package udms.core.process.master.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

import udms.core.process.manager.impl.ServerEstablisher;
import udms.core.process.model.api.DefinitionGeneralState;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.DefinitionUpdateState;
import udms.core.process.model.api.Subscription;
import udms.core.process.model.api.TaskDefinitionType;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.api.TaskModelEvent;
import udms.core.process.model.api.TaskModelEventType;
import udms.core.process.model.api.TaskModelListener;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.TaskDefinition;
import udms.core.process.monitor.CtsCounter;
import udms.core.process.monitor.JobCounter;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskpool.exception.TaskPoolException;
import udms.core.process.taskproducer.api.CdsTask;
import udms.core.process.taskproducer.api.JobMessage;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.api.TaskScheduler;
import udms.core.process.taskproducer.api.TaskStatus;
import udms.core.process.taskproducer.impl.JobProducer;
import udms.core.repository.api.QName;

public class JobDispatcher implements TaskScheduler, TaskModelListener {
	public static final String SUB_ID_SUFFIX = "_DISPATCHER";

	/**
	 * Live handlers keyed by subscription id; scheduleTask routes each task through this map.
	 */
	private Map<String, MessageHandler> handlers = new ConcurrentHashMap<String, MessageHandler>();
	/**
	 * Jobs currently admitted, keyed by job key. A key stays here until completeJob(job) removes
	 * it, and any other job with the same key is refused meanwhile.
	 */
	private Map<String, JobMessage> jobMap = new ConcurrentHashMap<String, JobMessage>();

	private TaskPool taskPool;
	private TaskModel taskModel;
	private JobProducer producer;
	private String ctsName;
	private String ctsId;
	private String listenerId;
	private Collector collector;
	private Cleaner cleaner;

	private Reporter reporter;
	/**
	 * the watermark for task value that controls the process speed.
	 */
	private static final long TASKC_LIM = 1000000;
	/**
	 * the time interval to collect the set of completed jobs and clean them up.
	 */
	public static final long CHECk_INTERVAL = 40 * 1000L;
	/**
	 * the times of balancing the tasks for sub threads in a CHECK_INTERVAL
	 */
	public static final int RUN_TIMES = 10;
	/**
	 * the size of cleaning of completed jobs
	 */
	private static int BATCH_SIZE = 300;

	private JobCounter jobCounter;
	private CtsCounter ctsCounter;

	private static final Logger logger = Logger.getLogger(JobDispatcher.class);
	private static final Logger streamLogger = Logger.getLogger("Stream.JobDispatcher");

	public JobDispatcher(TaskModel taskModel, TaskPool taskPool, JobProducer producer,
			JobCounter jobCounter, String ctsName, Reporter reporter) throws InterruptedException, KeeperException
			{
		this.ctsName = ctsName;
		this.ctsId = QName.getCTSId(ctsName);
		this.taskPool = taskPool;
		this.producer = producer;
		this.taskModel = taskModel;
		this.jobCounter = jobCounter;
		this.ctsCounter = jobCounter.getCtsCounter(ctsName);
		this.collector = new Collector();
		// With 40000 ms and 10 runs, the Cleaner fires every 4000 ms after a 5000 ms initial
		// delay.
		this.cleaner = new Cleaner(RUN_TIMES, CHECk_INTERVAL);
		this.reporter = reporter;
			}

	public int getSubThreadNum(){
		synchronized(handlers){
			return handlers.keySet().size();
		}
	}

	public int getSubLisThreadNum(String subId){
		MessageHandler processor = null;
		synchronized(handlers){
			processor=handlers.get(subId);
		}
		if(processor == null){
			return 0;
		}
		return processor.getLisThreadNum();
	}


	/**
	 * Must run only once. The Cleaner is a single TimerTask, and scheduling it again, or after
	 * stop has cancelled its Timer, makes Timer throw IllegalStateException.
	 */
	public void start() throws InterruptedException, KeeperException, TaskPoolException {
		taskModel.registerListener(this, TaskDefinitionType.Analysis);
		taskModel.registerListener(this, TaskDefinitionType.Index);
		String id = ServerEstablisher.establish(new Provider());
		// listenerId has the form ctsId:id, where id is returned for the Provider server. It is
		// published to the pool under SUB_ID_SUFFIX only after the initial handlers exist.
		this.listenerId = new StringBuilder(this.ctsId).append(':').append(id).toString();

		Collection<TaskDefinition> tasks = taskModel.getTaskDefinitions();
		for (TaskDefinition def : tasks) {
			if (def.getCtsId().equals(ctsId)) {
				// Definitions with their own subscription id get a handler, started only for
				// SUBSCRIBE_AND_LISTEN. The others are only registered with the counter.
				if (!def.getSubscriptionId().equals("")) {
					addSubscription(def, def.getDefinitionState()
							.getDefinitionUpdateState() == DefinitionUpdateState.SUBSCRIBE_AND_LISTEN);
				} else {
					ctsCounter.registerDefinition(def);
				}
			}
		}

		this.taskPool.addListenerID(SUB_ID_SUFFIX, listenerId);
		this.cleaner.start();
		logger.info("JobDispacher has start.");

	}

	private boolean addSubscription(TaskDefinition definition, boolean toStart) {
		Subscription sub = definition.getSubscription();
		String subscriptionId = sub.getSubscriptionId();
		// An id that already has a handler returns false and leaves that handler untouched.
		if (handlers.containsKey(subscriptionId)) {
			logger.info(new StringBuilder("MessageHandler for ").append(
					subscriptionId).append(" has existed when created")
					.toString());
			return false;
		}
		MessageHandler handler = new MessageHandler(subscriptionId, taskPool,
				this, this.ctsCounter, this.reporter, sub.getMinParallm(),
				sub.getMaxParallm());
		// Registered before the handler starts: starting loads the receivers already listed in
		// the pool, and each one is counted under this definition.
		this.ctsCounter.registerDefinition(definition);
		if (toStart) {
			handler.start();
		}

		logger.info(new StringBuilder("Start the MessageHandler:")
				.append(subscriptionId).append(" successfully.").toString());
		logger.info(new StringBuilder("Register counter ").append(
				subscriptionId).append(" successfully").toString());
		handlers.put(subscriptionId, handler);
		return true;
	}

	private boolean removeSubscription(TaskDefinition definition)
			throws TaskPoolException {
		// Looks up by the id derived through TaskDefinition.getSubscriptionId, the same id
		// checkSubscription uses for definitions with an empty id of their own.
		String subscriptionId = TaskDefinition.getSubscriptionId(definition);
		if (!handlers.containsKey(subscriptionId)) {
			logger.info(new StringBuilder("MessageHandler for ").append(
					subscriptionId).append(" does not exist when removing")
					.toString());
			return false;
		}
		MessageHandler handler = handlers.remove(subscriptionId);
		// The handler is closed before its id is deleted from the pool.
		handler.close();
		taskPool.deleteSubscriptionID(subscriptionId);
		return true;
	}

	public boolean containsSubscription(String subscriptionId) {
		return handlers.containsKey(subscriptionId);
	}

	public boolean removeListener(String subscriptionId, int serialNum) {
		MessageHandler handler = handlers.get(subscriptionId);
		if (handler == null) {
			return false;
		} else {
			return handler.stop(serialNum);
		}
	}

	public void stop() throws InterruptedException {
		Collection<MessageHandler> handlersToStop;
		synchronized (handlers) {
			// Handlers are copied and the map cleared under the lock, then closed outside it, so a
			// slow close does not hold the lock.
			handlersToStop = new ArrayList<MessageHandler>(handlers.values());
			handlers.clear();
		}
		for (MessageHandler handler : handlersToStop) {
			handler.close();
		}
		this.cleaner.stop();
		logger.info(new StringBuilder("JobDispatcher has already stop : ")
				.append(this.ctsId).toString());
	}

	@Override
	public void scheduleTask(JobMessage job, TaskMessage message) {
		String subId = message.getSubscriptionId();
		MessageHandler handler = handlers.get(subId);
		// A task whose subscription has no handler is dropped and counted as abandoned.
		if (handler == null) {
			dropTask(job, message);
		} else {
			handler.consumeMessage(new CdsTaskImpl(job, message));
		}
	}

	@Override
	public void completeJob(JobMessage job, int taskNum) {
		// Lowers the scheduled count that processJob raised, which lets later jobs back under
		// TASKC_LIM.
		ctsCounter.decScheduleNum(taskNum);
	}

	@Override
	public void completeJob(JobMessage job) {
		streamLogger.debug(new StringBuilder("complete job ").append(job)
				.toString());
		// Freeing the key lets a later job with the same key be admitted.
		jobMap.remove(job.getJobKey());
	}

	@Override
	public void completeTask(JobMessage job, TaskMessage message, TaskStatus status) {
		streamLogger.debug(new StringBuilder("complete task : ").append(
				message.getSubscriptionId()).append(" for jobkey: ")
				.append(job.getJobKey()).toString());
		job.completeTask(message.getSubscriptionId(), this, status);
		// Queues the job for the next Cleaner run, which passes it to the producer's cleanUp.
		this.collector.collect(job);
	}

	@Override
	public void dropTask(JobMessage job, TaskMessage message) {
		ctsCounter.incAbandoned(
				message,
				message.getBatchSize() > 0 ? message.getBatchSize() : 1);
		streamLogger.debug(new StringBuilder("drop task : ").append(
				message.getSubscriptionId()).append(" for jobkey: ")
				.append(job.getJobKey()).toString());
		job.completeTask(message.getSubscriptionId(), this,
				TaskStatus.ABANDONED);
		this.collector.collect(job);
	}

	@Override
	public void suspendTask(JobMessage job, TaskMessage message) {
		streamLogger.debug(new StringBuilder("suspend task : ").append(
				message.getSubscriptionId()).append(" for jobkey: ")
				.append(job.getJobKey()).toString());
		job.completeTask(message.getSubscriptionId(), this,
				TaskStatus.SUSPEND);
		this.collector.collect(job);

	}

	private boolean processJob(JobMessage job) {
		String key = job.getJobKey();
		// Returns false when the count is over the limit or the key is already active. Nothing is
		// counted or released in that case.
		if (ctsCounter.getScheduleNum() <= TASKC_LIM
				&& putJob(key, job)) {
			streamLogger.debug(new StringBuilder(
					"start processing job : ").append(job).toString());
			ctsCounter.incScheduleNum(job.size());
			job.releaseTasks(this);
			return true;
		} else {
			return false;
		}
	}

	private boolean putJob(String key, JobMessage job) {
		// Check and put happen under one lock, so two concurrent jobs with the same key cannot
		// both be admitted.
		synchronized (jobMap) {
			if (jobMap.containsKey(key)) {
				return false;
			}
			jobMap.put(key, job);
			return true;
		}
	}

	private void checkSubscription(DefinitionState defState,
			TaskDefinition definition) throws TaskPoolException,
			DefinitionNotFoundException, InterruptedException, KeeperException {
		String subscriptionId = definition.getSubscriptionId();
		boolean isSubbed = !subscriptionId.equals("");
		// Definitions without their own id are matched by the derived id.
		MessageHandler handler = isSubbed ? handlers.get(subscriptionId)
				: handlers.get(TaskDefinition.getSubscriptionId(definition));

		// A requested delete removes any handler and unregisters the counter under the
		// definition's own or derived id. The JobCounter is told only when the CTS counter
		// actually had that definition.
		if (defState.getDefinitionGeneralState() == DefinitionGeneralState.DELETE_REQUESTED) {

			if (handler != null) {
				removeSubscription(definition);
			}
			if (subscriptionId.equals("")) {
				subscriptionId = TaskDefinition.getSubscriptionId(definition);
			}
			if (ctsCounter.unregisterDefinition(subscriptionId)) {
				jobCounter.unregisterDefinition(this.ctsName, subscriptionId);
				logger.info(new StringBuilder("Unregister counter ")
						.append(subscriptionId).append(" successfully")
						.toString());
			}
			return;
		}

		DefinitionUpdateState state = defState.getDefinitionUpdateState();
		if (!isSubbed && state == DefinitionUpdateState.DO_NOT_SUBSCRIBE) {
			if (handler != null) {
				// DO_NOT_SUBSCRIBE for a definition without its own subscription id
				removeSubscription(definition);
				logger.info(new StringBuilder("Remove subscription id : ")
						.append(TaskDefinition.getSubscriptionId(definition))
						.toString());
				return;
			}
		}

		// For subscribed definitions, SUBSCRIBE_DO_NOT_LISTEN adds a stopped handler or suspends a
		// running one. Any other state adds a started handler or restarts a suspended one. A
		// subscribed definition set to DO_NOT_SUBSCRIBE gets no change.
		if (isSubbed && state != DefinitionUpdateState.DO_NOT_SUBSCRIBE) {
			if (state == DefinitionUpdateState.SUBSCRIBE_DO_NOT_LISTEN) {
				if (handler == null) {
					addSubscription(definition, false);
					logger.info(new StringBuilder("Add to dispatcher : ")
							.append(subscriptionId).append(" successfully")
							.toString());
				} else if (!handler.isSuspended()) {
					handler.suspend();
					logger.info(new StringBuilder("Suspend ")
							.append(subscriptionId).append(" successfully")
							.toString());
				}
			} else {
				if (handler == null) {
					addSubscription(definition, true);
				} else if (handler != null && handler.isSuspended()) {
					handler.start();
				}
			}
			return;
		}

	}

	@Override
	public void process(TaskModelEvent event) {
		// Ignores delete events and events for other CTS names. Any exception, including a failed
		// definition lookup, is logged and not rethrown.
		if (event.getType() == TaskModelEventType.DELETE
				|| !event.getCTSName().equals(ctsName)) {
			return;
		}
		String definitionId = event.getName();
		try {
			TaskDefinition definition = taskModel
					.getTaskDefinition(definitionId);
			DefinitionState defState = definition.getDefinitionState();
			/**
			 * we ignore the definitions which are being deleted
			 */
			if (defState.getDefinitionGeneralState().isDeletingState()) {
				return;
			}
			checkSubscription(defState, definition);
		} catch (Exception e) {
			logger.error("Exception when processing task model event for " + definitionId, e);
		}
	}

	/**
	 * Pairs a job with one of its task messages as the unit a MessageHandler consumes.
	 */
	private class CdsTaskImpl implements CdsTask {
		private JobMessage job;
		private TaskMessage message;

		CdsTaskImpl(JobMessage job, TaskMessage message) {
			this.job = job;
			this.message = message;
		}

		@Override
		public JobMessage getJobMsg() {
			return job;
		}

		@Override
		public TaskMessage getTaskMsg() {
			return message;
		}
	}

	private class Provider extends SimpleChannelUpstreamHandler {
		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
				throws Exception {
			JobMessage job = (JobMessage) e.getMessage();
			processJob(job);
			// Each connection carries one job: the channel is closed after it whether or not
			// processJob admitted it.
			e.getChannel().close();
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
				throws Exception {
			logger.error("Exception caught when receiving job messges from spout");
			logger.error(e.toString());
			e.getChannel().close();
		}
	}

	private class Collector {
		private Map<String, JobMessage> map = new HashMap<String, JobMessage>(
				BATCH_SIZE + 200);

		/**
		 * Keyed by job key, so repeated collects of one job before a clean keep a single entry.
		 */
		void collect(JobMessage job) {
			synchronized (this) {
				map.put(job.getJobKey(), job);
			}
		}

		void clean() {
			// The unlocked size check is only a shortcut; the locked swap below is what takes the
			// entries.
			if (map.size() == 0) {
				return;
			}

			Map<String, JobMessage> jobMap;
			synchronized (this) {
				// Swapping in a fresh map lets collect keep running while cleanUp works on the old
				// batch.
				jobMap = map;
				map = new HashMap<String, JobMessage>(BATCH_SIZE + 200);
			}
			try {
				producer.cleanUp(jobMap.values(), JobDispatcher.this);
			} catch (IOException e) {
				logger.error("IOException when cleaning completed cds jobs!");
				// On IOException the whole batch is queued again for the next run.
				for (JobMessage job : jobMap.values()) {
					collect(job);
				}
			}
		}
	}

	private class Cleaner extends TimerTask {
		private int count = 0;
		private int runTimes;
		private long checkInterval;
		private Timer cleaner;

		public Cleaner(int runTimes, long checkInterval) {
			this.runTimes = runTimes;
			this.checkInterval = checkInterval;
			cleaner = new Timer();
		}

		public void start() {
			cleaner.scheduleAtFixedRate(this, 5000, checkInterval / runTimes);
		}

		public void stop() {
			cleaner.cancel();
		}

		@Override
		public void run() {

			// Runs on the Timer thread. It cleans first, then balances every handler that is not
			// suspended.
			collector.clean();

			for (MessageHandler handler : handlers.values()) {
				if (!handler.isSuspended()) {
					handler.balance();
				}
			}

		}
	}

	public static void main(String[] args) throws InterruptedException {
		try {
			throw new NullPointerException();
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("shit");
		}
	}

}
