/*
 * Keeps worker-node subscriptions and MapReduce batch builds in step with the task definitions
 * held in a TaskModel, and carries out their deletion in stages. Model listener callbacks only
 * enqueue events. A single EventWorker thread takes them in order: it assigns or clears
 * subscription ids, registers subscriptions with the RoleDistributor, submits batch jobs and
 * drives deletion. A JobStatusWatcher thread polls submitted jobs every three seconds and resets
 * the definition state when they finish. Both threads share the model, the distributor, ctsNameSet
 * and the watcher's job map. start and stop can run directly or through a ZooKeeper
 * leader-election callback.
 */
package udms.core.process.master.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

import udms.core.plugins.api.PluginPool;
import udms.core.process.manager.api.TaskManager;
import udms.core.process.master.api.NodeRolePool;
import udms.core.process.master.api.TaskMaster;
import udms.core.process.master.batch.BatchTaskBuilder;
import udms.core.process.master.batch.BatchTaskConf;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.DefinitionBatchBuildState;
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
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.model.impl.TaskDefinition;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.process.scheduler.api.NodeScheduler;
import udms.core.process.scheduler.api.RoleDistributor;
import udms.core.process.scheduler.impl.BaseRoleDistributor;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskpool.exception.TaskPoolException;
import udms.core.process.taskproducer.impl.JobProducer;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.utils.zookeeper.LeaderElection;
import udms.core.utils.zookeeper.LeaderElectionCallback;
import udms.core.utils.zookeeper.LeaderElectionSetupException;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class BaseJobMaster implements TaskMaster {

	private TaskModel model;
	private EventWorker eventWorker;
	private TaskModelListener myTaskModelListener;
	private PluginPool pluginPool;
	private TaskPool taskPool;
	private ZooKeeperItf zk;
	private TaskDefinitionType type;
	private RoleDistributor distributor;
	private TypeManager typeManager;
	private NodeRolePool nodePool;
	private JobStatusWatcher jobwatcher;
	private LeaderElection leaderElection;
	/**
	 * CTS names that already have a dispatcher subscription, so each name is registered once;
	 * filled by loadAllSubscriptions at start and then by the event worker thread.
	 */
	private Set<String> ctsNameSet;

	private Logger logger = Logger.getLogger(BaseJobMaster.class);

	/**
	 * Only wires the collaborators together; no thread runs until start. The node pool and
	 * distributor are built here from zk, taskPool and taskManager.
	 */
	public BaseJobMaster(TaskModel model, TaskPool taskPool, JobProducer producer,
			ZooKeeperItf zk, TypeManager typeManager,
			TaskManager taskManager) throws InterruptedException,
			KeeperException {
		this.taskPool = taskPool;
		this.model = model;
		this.zk = zk;
		this.typeManager = typeManager;
		this.nodePool = new BaseNodeRolePool(zk,taskPool);
		this.distributor = new BaseRoleDistributor(nodePool,taskManager);
		this.eventWorker = new EventWorker();
		this.taskPool = taskPool;
		this.jobwatcher = new JobStatusWatcher();
		this.myTaskModelListener = new MyTaskModelListener();
		ctsNameSet = new HashSet<String>();
	}

	@Override
	public void start() throws InterruptedException {
		logger.info("begin to start BaseTaskMaster ......");
		distributor.start();
		jobwatcher.start();
		loadAllSubscriptions();
		eventWorker.start();
		if (model.registerListener(myTaskModelListener,
				TaskDefinitionType.Analysis)
				&& model.registerListener(myTaskModelListener,
						TaskDefinitionType.Index)) {
			logger.info("register listener successsfully.");
			logger.info("BaseTaskMaster has already started.");
		} else {
			logger.error("register listener failed,stop master.");
			stop();
		}
	}

	@Override
	public void stop() throws InterruptedException {
		logger.info("begin to stop BaseTaskMaster...");
		model.unregisterListener(myTaskModelListener,
				TaskDefinitionType.Analysis);
		model.unregisterListener(myTaskModelListener,
				TaskDefinitionType.Index);
		eventWorker.shutdown(false);
		jobwatcher.shutdown(false);
		logger.info("BaseTaskMaster has already stopped.");
	}

	@Override
	public TaskModel getModel() {
		return model;
	}

	@Override
	public PluginPool getPluginPool() {
		return pluginPool;
	}

	@Override
	public TaskPool getTaskPool() {
		return taskPool;
	}

	@Override
	public RoleDistributor getRoleDistributor() {
		return distributor;
	}

	@Override
	public Collection<NodeScheduler> getNodes() {
		return distributor.getNodeTable();
	}

	/**
	 * Only joins the election under /udms/masters; start and stop then run through the callback
	 * when this node gains or loses leadership.
	 */
	public void startByElection() throws LeaderElectionSetupException,
			InterruptedException, KeeperException {
		logger.info("begin to start BaseTaskMaster by Election ......");
		leaderElection = new LeaderElection(zk, " Job Master", "/udms/masters",
				new MyLeaderElectionCallback());
	}

	public void stopByElection() {
		try {
			logger.info("begin to stop BaseTaskMaster by Election ......");
			leaderElection.stop();
		} catch (InterruptedException e) {
			logger.error("Interrupted while shutting down leader election.");
		}
	}

	/**
	 * Maps leadership changes onto start and stop, so the master runs only while this node is
	 * leader.
	 */
	private class MyLeaderElectionCallback implements LeaderElectionCallback {

		@Override
		public void activateAsLeader() throws Exception {
			BaseJobMaster.this.start();
		}

		@Override
		public void deactivateAsLeader() throws Exception {
			BaseJobMaster.this.stop();
		}

	}

	/**
	 * First registers the "_DISPATCHER" id in the task pool (a failure is only logged). Then a
	 * dispatcher subscription (DISPATCHER, 1, 1, false) is set for every CTS name the type manager
	 * lists, and finally each definition's own subscription. An empty subscription id means none
	 * is assigned yet, so those are skipped.
	 */
	private void loadAllSubscriptions() {
		try {
			taskPool.addSubscriptionID("_DISPATCHER");
		} catch (TaskPoolException e) {
			logger.warn("Task pool exception when set dispatcher subscripiton");
		}
		for (QName ctsName : typeManager.listAllCTSName()) {
			Subscription dispatcherSub = new Subscription(
					NodeRoleCgy.DISPATCHER, 1, 1, false);
			String subscriptionId = TaskDefinition
					.getSubIdForDispatcher(ctsName.toString());
			dispatcherSub.setSubscriptionId(subscriptionId);
			distributor.setSubscription(dispatcherSub);
			ctsNameSet.add(ctsName.toString());
		}
		for (TaskDefinition definition : model.getTaskDefinitions()) {
			Subscription subscription = definition.getSubscription();
			if (!subscription.getSubscriptionId().equals("")) {
				distributor.setSubscription(definition.getSubscription());
			}
		}
	}

	/**
	 * True only for a definition that is not in a delete state and whose batch state is
	 * BUILD_REQUESTED.
	 */
	private boolean needsBatchBuildStart(TaskDefinition definition) {
		DefinitionState state = definition.getDefinitionState();
		if (!state.getDefinitionGeneralState().isDeleteState()
				&& (state.getDefinitionBatchBuildState() == DefinitionBatchBuildState.BUILD_REQUESTED)) {
			return true;
		}
		return false;
	}

	/**
	 * True only when the definition is not being deleted, wants SUBSCRIBE_AND_LISTEN and already
	 * holds a non-empty subscription id.
	 */
	private boolean needsUpdateSubscription(TaskDefinition definition) {
		DefinitionState defstate = definition.getDefinitionState();
		if (!defstate.getDefinitionGeneralState().isDeleteState()
				&& defstate.getDefinitionUpdateState() == DefinitionUpdateState.SUBSCRIBE_AND_LISTEN
				&& !definition.getSubscriptionId().equals("")) {
			logger.info("should set subsciption : "
					+ definition.getSubscriptionId());
			return true;
		}
		return false;
	}

	/**
	 * The state is persisted as DO_NOT_SUBSCRIBE and BUILDING before the job is built. A later
	 * event therefore no longer sees BUILD_REQUESTED and does not start a second build.
	 * DO_NOT_SUBSCRIBE is also the state checkUnsignedSubId looks for on an UPDATE event.
	 */
	private void startFullBatchTaskBuild(String DefinitionId) {
		try {
		logger.info("begin to start batch task for subscription:"
				+ DefinitionId);
		TaskDefinition taskdefintion;
		taskdefintion = model.getTaskDefinition(DefinitionId);
		DefinitionState state = taskdefintion.getDefinitionState();

			try {
				state.setDefinitionUpdateState(DefinitionUpdateState.DO_NOT_SUBSCRIBE);
				state.setDefinitionBatchBuildState(DefinitionBatchBuildState.BUILDING);
				model.updateDefinition(taskdefintion);

				Definition definition;
				definition = model.getDefinition(DefinitionId);
				// type is a field shared across calls; it is set here from the definition's class
				// and sent to the job as "Type".
				if (definition instanceof AnalysisDefinition) {
					type = TaskDefinitionType.Analysis;
				} else if (definition instanceof IndexDefinition) {
					type = TaskDefinitionType.Index;
				}
				String ctsname = definition.getCTSName();
				String pluginname = definition.getPluginName();
				byte[] b = definition.toJson();
				Configuration hconf = HBaseConfiguration.create();
				// HBase defaults come first, then the four site files, so values from those files
				// override the defaults; the job reads the CTS name, plugin, definition JSON and
				// type from these keys.
				Configuration conf = new Configuration(hconf);
				conf.addResource(new Path(BatchTaskConf.coresitePath));
				conf.addResource(new Path(BatchTaskConf.hdfssitePath));
				conf.addResource(new Path(BatchTaskConf.mapsitePath));
				conf.addResource(new Path(BatchTaskConf.hbasesitePath));
				conf.set("QName", ctsname);
				conf.set("PluginName", pluginname);
				conf.set("Definition", new String(b));
				conf.set("Type", type.toString());
				logger.info("the conf of subscription:" + DefinitionId
						+ " batch job conf:" + "CtsName:" + ctsname
						+ ", PluginName:" + pluginname + ", Type:"
						+ type.toString());

				Job job = BatchTaskBuilder.startBatchBuildJob(conf);
				logger.info("core-site: " + conf.get("fs.default.name"));
				logger.info("mapred-site: "
						+ conf.get("mapred.job.tracker"));
				// A submitted job is handed to the watcher, which resets the state once the job is
				// complete. If the builder returns null, nothing here moves the state out of
				// BUILDING.
				if (job != null) {
					job.submit();
					jobwatcher.addJob(DefinitionId, job);
				}
			} catch (Throwable t) {
				logger.error(
						"error in start the batch Task. " + t.getMessage(), t);
				state.setDefinitionUpdateState(DefinitionUpdateState.SUBSCRIBE_AND_LISTEN);
				state.setDefinitionBatchBuildState(DefinitionBatchBuildState.INACTIVE);
				Thread.sleep(2000);
				model.updateDefinition(taskdefintion);
			}
		} catch (Exception e){
			logger.warn("Exception thrown", e);
		}
	}

	/**
	 * Removes the definition from the model. If that fails, the definition is marked DELETE_FAILED
	 * instead, and a failure of that update is only logged.
	 */
	private void deleteDefinition(String definitionId) {
		boolean sucess = true;
		logger.info("deleteDefinition start to delete Definition:"
				+ definitionId);
		try {
			model.deleteInternalDefinition(definitionId);
		} catch (Throwable t) {
			logger.warn("Exception in delete definition:" + definitionId
					+ " in Model");
			sucess = false;
		}
		if (!sucess) {
			try {
				TaskDefinition definition = model
						.getTaskDefinition(definitionId);
				DefinitionState state = definition.getDefinitionState();
				state.setDefinitionGeneralState(DefinitionGeneralState.DELETE_FAILED);
				model.updateDefinition(definition);
			} catch (Throwable t) {
				logger.error("can't uptate definition: " + definitionId
						+ " to DELETE_FAILED failed. " + t.getMessage());
			}
		}
	}

	/**
	 * Returns false only for DELETE_REQUESTED with a subscription id still set; the caller then
	 * clears the id first. Example: DELETE_REQUESTED, empty id, batch INACTIVE leaves canbedeleted
	 * true, skips both update branches and deletes at once. With BUILDING and a watched job, the
	 * job is killed, DELETING is persisted and true is returned. The batch state stays BUILDING
	 * until the watcher marks it INACTIVE.
	 */
	private boolean prepareDeleteDefinition(TaskDefinition definition) {
		boolean canbedeleted = false;
		boolean deletefailed = false;

		String definitionId = definition.getDefinitionId();
		logger.info("prepareDeleteIndex start to preparedelete Definition:"
				+ definitionId);
		DefinitionState state = definition.getDefinitionState();
		if (state.getDefinitionGeneralState() == DefinitionGeneralState.DELETE_REQUESTED) {
			canbedeleted = true;
			if (!definition.getSubscriptionId().equals("")) {
				return false;
			}
			if (state.getDefinitionBatchBuildState() == DefinitionBatchBuildState.BUILDING) {
				// getJob throws a RuntimeException once the watcher is shut down, which ends this
				// event's processing in the worker's Throwable handler.
				Job job = jobwatcher.getJob(definitionId);
				if (job != null) {
					try {
						job.killJob();
						logger.info("kill the definition:" + definitionId
								+ "'s job");
					} catch (IOException e) {
						logger.warn("Kill the definition:" + definitionId
								+ "'s job failed.", e);
						deletefailed = true;
					}
				} else {
					// No job is being watched, so nothing would clear BUILDING; it is set INACTIVE
					// here and persisted together with DELETING below.
					state.setDefinitionBatchBuildState(DefinitionBatchBuildState.INACTIVE);
				}
				// A build was running, so deletion waits until the state is INACTIVE and a
				// later DELETING event reaches the branch below.
				canbedeleted = false;
			}
			if (!canbedeleted && !deletefailed) {
				state.setDefinitionGeneralState(DefinitionGeneralState.DELETING);
				try {
					model.updateDefinition(definition);
					return true;// just need the update process.
				} catch (Throwable t) {
					logger.warn("prepareDeleteIndex can't update the Definition:"
							+ definitionId
							+ " state to DELETING. "
							+ t.getMessage());
				}
			}
			// A failed kill marks the definition DELETE_FAILED rather than DELETING, so it never
			// reaches the DELETING and INACTIVE branch.
			if (deletefailed) {
				state.setDefinitionGeneralState(DefinitionGeneralState.DELETE_FAILED);
				try {
					model.updateDefinition(definition);
					return true;// just need the update process.
				} catch (Throwable t) {
					logger.warn("prepareDeleteIndex update the Definition:"
							+ definitionId
							+ " state to DELETE_FAILED failed. "
							+ t.getMessage());
				}
			}
		} else if (state.getDefinitionGeneralState() == DefinitionGeneralState.DELETING
				&& state.getDefinitionBatchBuildState() == DefinitionBatchBuildState.INACTIVE) {
			// then we can safe delete this definition.
			canbedeleted = true;
		}
		// now we can delete if canbedeleted is true.
		if (canbedeleted) {
			deleteDefinition(definitionId);
		}
		// Also reached when a state update above failed; in that case nothing was changed and the
		// caller is still told the step was handled.
		return true;
	}

	/**
	 * Runs on the model's thread and only hands the event to the worker queue. An interrupt drops
	 * the event, and after the worker stops putEvent throws to the model's caller.
	 */
	private class MyTaskModelListener implements TaskModelListener {

		@Override
		public void process(TaskModelEvent event) {
			try {
				TaskModelEvent taskevent = event;
				eventWorker.putEvent(taskevent);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
	}

	/**
	 * Tracks submitted batch jobs by definition id and clears their BUILDING state when they end.
	 */
	private class JobStatusWatcher implements Runnable {

		private volatile boolean stop;
		private Thread thread;
		private Object lock;
		/**
		 * Concurrent map because the event worker adds entries while this thread iterates and
		 * removes them; the concurrency level of 2 matches those two threads.
		 */
		private Map<String, Job> runningJobs = new ConcurrentHashMap<String, Job>(
				10, 0.75f, 2);

		public JobStatusWatcher() {

		}

		/**
		 * A restart interrupts and joins any live thread and forgets old jobs before starting a
		 * new thread.
		 */
		public synchronized void start() throws InterruptedException {
			if (thread != null) {
				if (thread.isAlive()) {
					thread.interrupt();
					thread.join();
				}
			}
			runningJobs.clear();
			stop = false;
			thread = new Thread(this, "JobStatusWatcher");
			thread.start();
			logger.info("JobStatusWatcher thread has aready start.");
		}

		/**
		 * Clearing the map means jobs still running are no longer watched, so their definitions
		 * keep BUILDING. If the thread has already ended, thread is left set.
		 */
		public synchronized void shutdown(boolean interrupted)
				throws InterruptedException {
			stop = true;
			runningJobs.clear();
			if (!thread.isAlive()) {
				return;
			}
			if (interrupted) {
				thread.interrupt();
			}
			thread.join();
			logger.info("JobStatusWatcher thread has aready stop.");
			thread = null;
		}

		/**
		 * Every three seconds it checks each job. A completed job, a null entry and a failed
		 * status query are all treated as finished. An interrupt during the sleep ends the thread.
		 */
		public void run() {
			while (!stop && !Thread.interrupted()) {
				try {
					Thread.sleep(3000);
					for (Map.Entry<String, Job> entry : runningJobs.entrySet()) {
						if (stop || Thread.interrupted()) {
							return;
						}
						Job job = entry.getValue();
						String definitionid = entry.getKey();
						try {
							if (job != null) {
								if (job.isComplete()) {
									markJobComplete(definitionid);
								}
							} else {
								markJobComplete(definitionid);
							}
						} catch (IOException e) {
							logger.warn("get the job state of Defintion:"
									+ definitionid + " failed. "
									+ e.getMessage());
							markJobComplete(definitionid);
						}
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * The entry is removed only after the state update succeeds; if the update throws, the job
		 * stays in the map and is retried on the next poll, three seconds later.
		 */
		private void markJobComplete(String definitionid) {
			try {
				TaskDefinition taskdefinition = model
						.getTaskDefinition(definitionid);
				DefinitionState state = taskdefinition.getDefinitionState();
				state.setDefinitionBatchBuildState(DefinitionBatchBuildState.INACTIVE);
				state.setDefinitionUpdateState(DefinitionUpdateState.SUBSCRIBE_AND_LISTEN);
				model.updateDefinition(taskdefinition);
				runningJobs.remove(definitionid);
			} catch (Exception e) {
				logger.warn("Exception thrown", e);
			}
		}

		/**
		 * Refuses jobs after shutdown; the RuntimeException reaches startFullBatchTaskBuild's
		 * Throwable handler, which rolls the state back even though the job was already submitted.
		 */
		public synchronized void addJob(String definitionid, Job job) {
			if (stop) {
				throw new RuntimeException(
						"The JobWather has already shutdown,can not to get monitor job");
			}
			runningJobs.put(definitionid, job);
		}

		public synchronized Job getJob(String definitionid) {
			if (stop) {
				throw new RuntimeException(
						"The JobWather has already shutdown,can not to get monitor job");
			}
			return runningJobs.get(definitionid);
		}
	}

	/**
	 * Clears the id by writing "" when one is set and either deletion was requested or an UPDATE
	 * event asks for DO_NOT_SUBSCRIBE. The id is not removed from the task pool here.
	 */
	private boolean checkUnsignedSubId(TaskModelEvent event,
			DefinitionState defState, TaskDefinition definition)
			throws DefinitionNotFoundException, InterruptedException,KeeperException, TaskPoolException {
		String subscriptionId = definition.getSubscriptionId();
		final boolean flag = !subscriptionId.equals("")
				&& ((defState.getDefinitionGeneralState() == DefinitionGeneralState.DELETE_REQUESTED)
						|| (event.getType() == TaskModelEventType.UPDATE && defState
								.getDefinitionUpdateState() == DefinitionUpdateState.DO_NOT_SUBSCRIBE));
		if (flag) {
			model.updateDefinition(definition.getDefinitionId(), "");
			logger.info("Unassign " + subscriptionId + " successfully");
		}
		return flag;
	}

	/**
	 * Needs an empty id, while checkUnsignedSubId needs a non-empty one, so at most one of the two
	 * changes the id per event. The new id is added to the task pool before it is written to the
	 * model.
	 */
	private boolean checkSignedSubId(DefinitionState defState,
			TaskDefinition definition) throws TaskPoolException,
			DefinitionNotFoundException, InterruptedException, KeeperException {
		String subscriptionId = definition.getSubscriptionId();
		final boolean flag = (defState.getDefinitionGeneralState() != DefinitionGeneralState.DELETE_REQUESTED)
				&& (defState.getDefinitionUpdateState() != DefinitionUpdateState.DO_NOT_SUBSCRIBE)
				&& (subscriptionId.equals(""));
		if (flag) {
			subscriptionId = TaskDefinition.getSubscriptionId(definition);
			taskPool.addSubscriptionID(subscriptionId);
			model.updateDefinition(definition.getDefinitionId(), subscriptionId);
			logger.info("Assign " + subscriptionId + " successfully");
		}
		return flag;
	}

	/**
	 * A single thread handles every event, so definition state changes from different events never
	 * overlap.
	 */
	public class EventWorker implements Runnable {
		private BlockingQueue<TaskModelEvent> eventQueue = new LinkedBlockingQueue<TaskModelEvent>();
		private volatile boolean stop;
		private Thread thread;

		/**
		 * Pending events are discarded. Without interrupt, join waits until the loop sees stop at
		 * its next one-second poll.
		 */
		public synchronized void shutdown(boolean interrupt)
				throws InterruptedException {
			logger.info("start to stop EventWorker");
			stop = true;
			eventQueue.clear();
			if (interrupt) {
				thread.interrupt();
			}
			thread.join();
			thread = null;
			logger.info("already stop EventWorker");
		}

		/**
		 * Any previous thread is interrupted and joined first, and events queued before the
		 * restart are dropped.
		 */
		public synchronized void start() throws InterruptedException {
			logger.info("begin to start EventWorker");
			if (thread != null) {
				thread.interrupt();
				thread.join();
			}
			eventQueue.clear();
			stop = false;
			thread = new Thread(this, "Master's EventWork");
			thread.start();
			logger.info("already start EventWorker");
		}

		/**
		 * The queue is unbounded, so put does not wait for space; after stop it throws instead of
		 * queuing.
		 */
		public void putEvent(TaskModelEvent event) throws InterruptedException {
			if (stop) {
				throw new RuntimeException(
						"The EventWork of Master has is stopped.");
			}
			logger.info("EventWork put event,get events from model,type is : "
					+ event.getType());
			eventQueue.put(event);
		}

		@Override
		public void run() {
			while (!stop && !thread.isInterrupted()) {
				TaskModelEvent event = null;
				try {
					// The one-second poll timeout lets the loop see stop at least once a second
					// while the queue is empty.
					while ((!stop)
							&& ((event = eventQueue.poll(1000,
									TimeUnit.MILLISECONDS)) == null)) {
						continue;
					}
					// stopped while waiting for an event
					if (event == null) {
						continue;
					}
					logger.info("EventWork event type : " + event.getType()
							+ ", eventName is ; " + event.getName());

					// The event name is the definition id; the definition is looked up before the
					// type check, so an event whose definition is gone is skipped.
					String definitionId = event.getName();
					TaskDefinition definition = null;
					try {
						definition = model
								.getTaskDefinition(event.getName());
					} catch (DefinitionNotFoundException e) {
						logger.warn("The TaskDefinition may be deleted in the meantime.");
						continue; // just ignore this process
					}
					// Only ADD and UPDATE are handled; other event types are dropped after the
					// lookup.
					if (event.getType() == TaskModelEventType.ADD
							|| event.getType() == TaskModelEventType.UPDATE) {
						final DefinitionState defstate = definition
								.getDefinitionState();
						if (definition != null) {
							logger.info(defstate
									.getDefinitionBatchBuildState()
									+ ", "
									+ defstate.getDefinitionGeneralState()
									+ ",  "
									+ defstate.getDefinitionUpdateState()
									+ ", "
									+ definition.getSubscriptionId()
									+ ", "
									+ definition.getZkDataVersion());
							// Non-delete path in order: a dispatcher subscription is added for a
							// CTS name not seen before, then the id is assigned or else possibly
							// cleared, and the subscription is registered. Last, a batch build
							// starts if one is requested. Example: SUBSCRIBE_AND_LISTEN with an
							// empty id gets a new id from checkSignedSubId, so checkUnsignedSubId
							// is skipped.
							if (defstate.getDefinitionGeneralState() != DefinitionGeneralState.DELETE_REQUESTED
									&& defstate.getDefinitionGeneralState() != DefinitionGeneralState.DELETING) {
								String ctsName = definition.getCtsName();
								if (defstate.getDefinitionUpdateState() == DefinitionUpdateState.SUBSCRIBE_AND_LISTEN
										&& !ctsNameSet.contains(ctsName)) {
									Subscription dispatcherSub = new Subscription(
											NodeRoleCgy.DISPATCHER, 1, 1, false);
									String subscriptionId = TaskDefinition
											.getSubIdForDispatcher(ctsName);
									dispatcherSub
											.setSubscriptionId(subscriptionId);
									ctsNameSet.add(ctsName);
									distributor.setSubscription(dispatcherSub);
								}
								if (!checkSignedSubId(defstate, definition)) {
									 checkUnsignedSubId(event, defstate,
									 definition);
								}
								if (needsUpdateSubscription(definition)) {
									distributor.setSubscription(definition
											.getSubscription());
								}
								if (needsBatchBuildStart(definition)) {
									startFullBatchTaskBuild(definitionId);
								}
							} else {
								// When deletion was requested but an id is still set, the id is
								// cleared first; a later event for the definition, now with an
								// empty id, reaches the deletion steps.
								if (!prepareDeleteDefinition(definition)) {
									 checkUnsignedSubId(event, defstate,
									 definition);
								}
							}// else -end
						}// if (definition != null) -end
					}// if (event.getType() == TaskModelEventType.ADD || event
						// .getType() == TaskModelEventType.UPDATE) -end
				} catch (InterruptedException e) {
					return;
				} catch (Throwable t) {
					logger.error("error happen in Master EventWorker. "
							+ t.getMessage(), t);
				}
			}// while
		}
	}
}
