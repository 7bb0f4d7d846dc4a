/*
 * Keeps an in-memory cache of task definitions that mirrors ZooKeeper nodes under
 * taskDefinitionDirectory/<Type>/<definitionId>, and stores each definition body in a separate
 * metadata repository through MetaManager. Writes (add, update, delete) go straight to ZooKeeper
 * and the metadata repository; the cache itself changes only on the background refresher thread,
 * or when stop clears it. ZooKeeper watchers and the connection-state watcher only queue work for
 * that thread. The refresher reloads the changed nodes under definitions_lock, turns the
 * differences into ADD, UPDATE and DELETE events, and passes them to the listeners registered for
 * the type named by the definition ID's prefix. start must run before the cache is populated, and
 * it returns only after the first full load.
 */
package udms.core.process.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

import udms.core.DIndex.model.DIndexDefinition;
import udms.core.meta.MetaData;
import udms.core.meta.MetaManager;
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
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.api.TaskModelListener;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionExistsException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.scheduler.api.NodeRoleCgy;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;
import udms.core.utils.zookeeper.ZooKeeperOperation;

public class BaseTaskModel implements TaskModel{
	/**
	 * Number of attempts the add and delete loops make before giving up: count runs 1..5, so a
	 * sixth increment (count == 6) marks failure.
	 */
	private static final int TRY_TIMES = 5;

	private ZooKeeperItf zk = null;
	/**
	 * Cache keyed by definition ID. It is written only by the refresher thread and cleared by
	 * stop, so a definition just written to ZooKeeper appears here only after the next refresh
	 * pass.
	 */
	private Map<String, TaskDefinition> taskDefinitions = new ConcurrentHashMap<String, TaskDefinition>();
	/**
	 * Listeners per definition type; each list is a CopyOnWriteArrayList created in
	 * registerListener.
	 */
	private Map<TaskDefinitionType, List<TaskModelListener>> listeners = new ConcurrentHashMap<TaskDefinitionType, List<TaskModelListener>>();

	private TaskDefinitionCacheRefresher taskDefinitionCacheRefresher;
	private TaskModelChangeWatcher taskModelChangeWatcher;
	private TaskConnectStateWatcher taskConnectStateWatcher;

	private Logger logger = Logger.getLogger(BaseTaskModel.class);
	/**
	 * Checked by the watchers and before notifying listeners, so events that arrive after stop are
	 * dropped.
	 */
	private boolean stopped = false;
	/**
	 * Held around every refresh pass so two passes never modify the cache at the same time.
	 */
	private Object definitions_lock = new Object();
	private MetaManager metaManager;

	/**
	 * Root node; each TaskDefinitionType gets a child directory holding one node per definition.
	 */
	protected String taskDefinitionDirectory = "/udms/model";


	public BaseTaskModel(ZooKeeperItf zk, MetaManager metaManager){
		this.zk = zk;
		this.metaManager = metaManager;
	}

	//first create the directory for the Task Definitions.
	public void init(){
		String path = null;
		try{
			// Creates one directory per enum value; the first failure is logged with its path and
			// ends the loop, so later types are not created.
			for(TaskDefinitionType tft: TaskDefinitionType.values()){
				path = taskDefinitionDirectory + "/" + tft.toString();
				if(zk.exists(path, false) == null){
					ZkUtil.createPath(zk, path);
				}
			}
		}catch(KeeperException e){
			logger.error("create zookeeper path " + path + " fail!");
		}catch(InterruptedException e){
			logger.error("create zookeeper path " + path + " fail!");
		}
	}

	/**
	 * Reacts only to connection-state events (type None); on SyncConnected, watches may have been
	 * lost, so the whole cache is reloaded.
	 */
	public class TaskConnectStateWatcher implements Watcher{
		@Override
		public void process(WatchedEvent event){
			if(stopped) return;
			if(event.getType() == Event.EventType.None
					&& event.getState() == Event.KeeperState.SyncConnected){
				taskDefinitionCacheRefresher.triggerRefreshAllDefinitions();
			}
		}
	}

	/**
	 * Translates node events under the model root into refresher requests; the watcher itself does
	 * no ZooKeeper reads, and any error is logged instead of being thrown back to the ZooKeeper
	 * client.
	 */
	private class TaskModelChangeWatcher implements Watcher {
		@Override
		public void process(WatchedEvent event) {
			if(stopped) return;
			try{
				if (Event.EventType.NodeDataChanged.equals(event.getType())	&&
						event.getPath().startsWith(taskDefinitionDirectory)) {

					// The definition ID is the last path segment, e.g. "/udms/model/Index/Index_3"
					// gives "Index_3".
					String name = event.getPath();
					int pos = name.lastIndexOf("/");
					String definitionId = name.substring(pos + 1);
					taskDefinitionCacheRefresher.triggerDefinitionToRefresh(definitionId);
				} else if (Event.EventType.NodeChildrenChanged.equals(event.getType())
						&& event.getPath().startsWith(taskDefinitionDirectory)){
					// A child list changed, meaning a definition was added or removed under a type
					// directory, so every definition is reloaded and compared.
					taskDefinitionCacheRefresher.triggerRefreshAllDefinitions();
				}
			} catch (Throwable t) {
				logger.error("Task Model: error handling event from ZooKeeper. Event: " + event,	t);
			}
		}
	}

	/**
	 * Single background thread that drains refresh requests. Requests are coalesced under
	 * refreshLock: individual IDs collect in a set, and a full-refresh flag overrides them.
	 */
	private class TaskDefinitionCacheRefresher implements Runnable {
		/**
		 * Guarded by refreshLock; the run loop copies it and then clears it in one synchronized
		 * step.
		 */
		private volatile Set<String> taskDefinitionsToRefresh = new HashSet<String>();
		private volatile boolean refreshAllTaskDefinitions;
		private final Object refreshLock = new Object();
		private Thread thread;
		private final Object startedLock = new Object();
		/**
		 * Set after the first refresh pass that completes without throwing; start() blocks on
		 * startedLock until then.
		 */
		private volatile boolean started = false;


		/**
		 * The interrupt wakes the thread out of refreshLock.wait() with InterruptedException; run
		 * then breaks, and join waits for the thread to exit.
		 */
		public synchronized void shutdown() throws InterruptedException {
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
				thread.join();
				thread = null;
			}
		}

		//Request a refresh of all the Task Definitions.
		public synchronized void start() {
			// Ensures the first pass is a full load of every definition.
			refreshAllTaskDefinitions = true;
			thread = new Thread(this, "Task Definition Refresher");
			thread.setDaemon(true);
			thread.start();
		}

		/**
		 * Loops on the flag so that a wakeup before the first pass has finished keeps waiting.
		 */
		public void waitUntilStarted() throws InterruptedException {
			synchronized (startedLock) {
				while (!started) {
					startedLock.wait();
				}
			}
		}

		@Override
		public void run() {
			// Each pass: take pending requests, reload under definitions_lock, signal startup,
			// deliver events, then sleep until the next request.
			while (!Thread.interrupted()) {
				try {
					List<TaskModelEvent> events = new ArrayList<TaskModelEvent>();
					try {
						Set<String> taskDefinitionToRefresh = null;
						boolean tempRefreshAllTaskDefinitions = false;
						// Cases: refresh-all set → full reload; refresh-all unset with IDs
						// {"Index_3"} → reload only Index_3; neither set → also a full reload.
						synchronized (refreshLock) {
							if (!refreshAllTaskDefinitions && !taskDefinitionsToRefresh.isEmpty()) {
								taskDefinitionToRefresh = new HashSet<String>(taskDefinitionsToRefresh);
							} else {
								tempRefreshAllTaskDefinitions = true;
							}
							refreshAllTaskDefinitions = false;
							taskDefinitionsToRefresh.clear();
						}

						if (!tempRefreshAllTaskDefinitions) {
							// Each reload call also re-arms the data watch for that node, because
							// ZooKeeper watches fire only once.
							synchronized (definitions_lock) {
								for (String definitionId : taskDefinitionToRefresh) {
									refreshTaskDefinition(definitionId, events);
								}
							}
						} else {
							synchronized (definitions_lock) {
								refreshTaskDefinitions(events);
							}
						}
						// Reached only when the pass did not throw, so startup waits for a
						// successful first load.
						if (!started) {
							started = true;
							synchronized (startedLock) {
								startedLock.notifyAll();
							}
						}

					} finally {
						// In finally, so the events gathered before an exception still reach
						// listeners. They are delivered outside definitions_lock, on this thread,
						// so a slow listener delays the next pass.
						if (!events.isEmpty()
								&& !stopped
								&& !Thread.currentThread().isInterrupted()) {
							notifyListeners(events);
						}
					}

					// Waits only if no request arrived during the pass; a request that came in
					// meanwhile is handled on the next iteration without sleeping.
					synchronized (refreshLock) {
						if (!refreshAllTaskDefinitions
								&& taskDefinitionsToRefresh.isEmpty()) {
							refreshLock.wait();
						}
					}

				} catch (KeeperException.ConnectionLossException e) {
					// The reconnect triggers a full refresh, so this waits for it instead of spinning.
					try {
						synchronized (refreshLock) {
							while (!refreshAllTaskDefinitions && taskDefinitionsToRefresh.isEmpty()) {
								refreshLock.wait();
							}
						}
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						break;
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				} catch (Throwable t) {
					// Any other failure is logged and the loop starts another pass at once.
					logger.error("Task Model Run: Task Definition Refresher: some exception happened.", t);
				}
			}
		}

		/**
		 * Called from the ZooKeeper watcher; notifyAll wakes the run loop if it is waiting.
		 */
		public void triggerDefinitionToRefresh(String definitionId) {
			synchronized (refreshLock) {
				taskDefinitionsToRefresh.add(definitionId);
				refreshLock.notifyAll();
			}
		}

		/**
		 * Used on reconnect and on child-list changes; it takes precedence over any IDs already
		 * queued.
		 */
		public void triggerRefreshAllDefinitions() {
			synchronized (refreshLock) {
				refreshAllTaskDefinitions = true;
				refreshLock.notifyAll();
			}
		}

		/**
		 * Refresh the list of all the Task Definitions in the cache.
		 * @param events A list of events to which changes in task definitions should be added.
		 */
		private void refreshTaskDefinitions(List<TaskModelEvent> events)
				throws InterruptedException, KeeperException {

			List<String> definitionIDs = new ArrayList<String>();
			String tempsString = null;

			tempsString = taskDefinitionDirectory + "/" + TaskDefinitionType.Analysis;
			// Passing the watcher re-arms a child watch on each type directory, so the next add or
			// remove fires NodeChildrenChanged.
			definitionIDs.addAll(zk.getChildren(tempsString, taskModelChangeWatcher));

			tempsString = taskDefinitionDirectory + "/" + TaskDefinitionType.Index;
			definitionIDs.addAll(zk.getChildren(tempsString, taskModelChangeWatcher));

			tempsString = taskDefinitionDirectory + "/" + TaskDefinitionType.Search;
			definitionIDs.addAll(zk.getChildren(tempsString, taskModelChangeWatcher));

			Set<String> definitionNameSet = new HashSet<String>();
			definitionNameSet.addAll(definitionIDs);

			String definitionID = null;
			String ctsName = null;
			// Removing through the key-set iterator removes the entry from the cache; any cached
			// ID that no longer appears in any type directory becomes a DELETE event carrying its
			// old ctsName.
			Iterator<String> currentDeifintionIdIt = taskDefinitions.keySet().iterator();
			while(currentDeifintionIdIt.hasNext()){
				definitionID = currentDeifintionIdIt.next();
				ctsName = taskDefinitions.get(definitionID).getCtsName();

				if(!definitionNameSet.contains(definitionID)){
					currentDeifintionIdIt.remove();
					events.add(new TaskModelEvent(TaskModelEventType.DELETE, definitionID, ctsName));
				}
			}

			// Every listed ID is reloaded, which adds new ones and replaces changed ones; an
			// unchanged ZooKeeper version produces no event.
			for (String d : definitionIDs)
				refreshTaskDefinition(d, events);
		}

		/**
		 * Reloads one node and compares its ZooKeeper data version with the cached copy. A missing
		 * node drops the cached entry and emits DELETE; a malformed node throws and ends the
		 * current pass.
		 */
		private void refreshTaskDefinition(String definitionID, List<TaskModelEvent> events)
				throws InterruptedException, KeeperException {
			String ctsName = null;
			try {
				// forCache=true reads with the change watcher, so a later data change on this node
				// fires NodeDataChanged.
				TaskDefinition taskDefinition = loadTaskDefinition(definitionID, true);

				TaskDefinition oldTaskDefinition = taskDefinitions.get(definitionID);

				ctsName = taskDefinition.getCtsName();

				// old Definition == null or definition 有更新
				if (oldTaskDefinition == null || oldTaskDefinition.getZkDataVersion() != taskDefinition.getZkDataVersion()) {
					// The version differs or there is no cached entry: the loaded object replaces
					// the cached one, e.g. cached version 2 and loaded version 3 gives an UPDATE
					// event.
					if (oldTaskDefinition != null) {
						String s = oldTaskDefinition.getSubscriptionId();
						if(s.equals(taskDefinition.getDefinitionId())) {
							taskDefinition.setSubscriptionId(s);
						}
					}
					// No previous entry means ADD; otherwise UPDATE.
					boolean isNew = oldTaskDefinition == null;
					taskDefinitions.put(definitionID, taskDefinition);
					events.add(new TaskModelEvent(isNew ? TaskModelEventType.ADD : TaskModelEventType.UPDATE, definitionID, ctsName));
					}
			} catch (DefinitionNotFoundException e) {
				// The node vanished between the listing and the read, or after a data event: the
				// entry is dropped, and DELETE is emitted only if it had been cached.
				TaskDefinition oldTaskDefinition = taskDefinitions.remove(definitionID);
				if(oldTaskDefinition != null){
					events.add(new TaskModelEvent(TaskModelEventType.DELETE, definitionID, oldTaskDefinition.getCtsName()));
				}
			} 
		}
	}

	/**
	 * Order matters: create the directories, build the watchers, register for connection events,
	 * arm a watch on the root, then start the refresher and block until its first full load is
	 * done.
	 */
	@Override
	public void start()  {
		this.init();
		// A fresh lock object for this run; the refresher created below uses it for every pass.
		definitions_lock = new Object();
		taskConnectStateWatcher = new TaskConnectStateWatcher();
		taskDefinitionCacheRefresher = new TaskDefinitionCacheRefresher();
		taskModelChangeWatcher = new TaskModelChangeWatcher();

		// Default watcher for connection-state events, so a reconnect triggers a full reload.
		this.zk.addDefaultWatcher(taskConnectStateWatcher);

		try {
			// Sets a one-shot watch on the root node itself; changes to definitions are watched
			// through the getChildren and getData calls in the refresher.
			this.zk.exists(taskDefinitionDirectory, taskModelChangeWatcher);
		} catch (KeeperException e1) {
			logger.error("Task Model Start: Zookeeper Exception");
		} catch (InterruptedException e1) {
			logger.error("Task Model Start: Interrupted Exception");
		}

		// The refresher starts with refresh-all set, so its first pass loads every definition.
		taskDefinitionCacheRefresher.start();

		try {
			// If interrupted, start returns after logging, and the cache may still be empty.
			taskDefinitionCacheRefresher.waitUntilStarted();
		} catch (InterruptedException e) {
			logger.error("Task Model Start: Task Definitino Cache Refresher Interrupted!!!");
		}
	}

	/**
	 * Clears state first, sets stopped so watcher callbacks and pending notifications are ignored,
	 * then detaches the connection watcher and joins the refresher thread.
	 */
	@Override
	@PreDestroy
	public void stop() throws InterruptedException {	
		taskDefinitions.clear();
		listeners.clear();
		// Set before the shutdown below, so a pass that is still running does not deliver its
		// events.
		stopped = true;

		this.zk.removeDefaultWatcher(taskConnectStateWatcher);

		// Blocks until the refresher thread exits.
		taskDefinitionCacheRefresher.shutdown();
		taskDefinitionCacheRefresher = null;
		taskConnectStateWatcher = null;
		taskModelChangeWatcher = null;
	}

	/**
	 * The type is the text before the first underscore, e.g. "Analysis_12" gives "Analysis"; an ID
	 * without an underscore returns the whole ID.
	 */
	private String obtainDefinitionType(String definitionId){
		String[] tempStrings = definitionId.split("_");
		return tempStrings[0];
	}

	/**
	 * E.g. "Index_7" maps to "/udms/model/Index/Index_7".
	 */
	private final String createFullPath(String definitionId){
		String type = obtainDefinitionType(definitionId);
		String fullpath = taskDefinitionDirectory + "/" + type + "/" + definitionId;
		return fullpath;
	}

	/**
	 * Writes the metadata entry first, then creates the persistent ZooKeeper node. If the node
	 * cannot be created after TRY_TIMES attempts, the metadata entry is removed again. The
	 * duplicate check uses the cache, and the new entry reaches the cache only when the refresher
	 * sees the child-list change.
	 */
	@Override
	public void addDefinition(final Definition definition, DefinitionState definitionState)
			throws DefinitionExistsException, TaskModelException{
		// check if a TaskDefinition with the same definitionID already exists
		if (this.hasDefinition(definition.getDefinitionID())) {
			logger.error("TaskDefinition : " + taskDefinitions.get(definition.getDefinitionID()));
			throw new DefinitionExistsException(definition.getDefinitionID());
		}


		MetaData metadata = null;
		NodeRoleCgy roleCgy = null;
		// The metadata type string is chosen by runtime class; it also fixes which node role the
		// default subscription gets.
		if(definition instanceof AnalysisDefinition){
			metadata = new MetaData(definition.getDefinitionID(), "AnalysisDefinition", definition.toJson());
			roleCgy = NodeRoleCgy.ANALYZER;
		} else if(definition instanceof IndexDefinition){
			// Checked inside the IndexDefinition branch, so only a DIndexDefinition that is also
			// an IndexDefinition gets the "DIndexDefinition" type.
			if(definition instanceof DIndexDefinition){
				metadata = new MetaData(definition.getDefinitionID(), "DIndexDefinition", definition.toJson());
				roleCgy = NodeRoleCgy.INDEXER;
			} else {
				metadata = new MetaData(definition.getDefinitionID(), "IndexDefinition", definition.toJson());
				roleCgy = NodeRoleCgy.INDEXER;
			}
		} else{
			// Any definition that is neither Analysis nor Index is stored as a SearchDefinition
			// with the ANALYZER role.
			metadata = new MetaData(definition.getDefinitionID(), "SearchDefinition", definition.toJson());
			roleCgy = NodeRoleCgy.ANALYZER;
		}

		boolean addMetaFlag = false;
		try{
			if(metadata != null){
				addMetaFlag = this.metaManager.addMetaData(metadata);
			}
		}catch(Exception e){
			throw new TaskModelException("Add meta data in to meta repository fail!", e);
		}

		// A default subscription is created only when the caller supplied none; the caller's state
		// object is modified in place.
		if(definitionState.getSubscription() == null){
			definitionState.setSubscription(new Subscription(roleCgy));
		}
		final TaskDefinition taskDefinition = new TaskDefinition(definition, definitionState);
		taskDefinition.setCtsName(definition.getCTSName());        //设置定义的数据集
		taskDefinition.setPluginName(definition.getPluginName()); //设置插件名字
		taskDefinition.setDefinitionState(definitionState);

		// The serialized TaskDefinition becomes the node data, and loadTaskDefinition later parses
		// it back.
		final byte[] data = TaskDefinitionConverter.INSTANCE.toJsonBytes(taskDefinition);
		final String fullPath = createFullPath(definition.getDefinitionID());

		// Interrupted and ZooKeeper errors each use up one attempt; success leaves the loop
		// through break with count still ≤ 5.
		int count = 1;
		while(count <= TRY_TIMES){
			try{
				zk.retryOperation(new ZooKeeperOperation<String>() {
					@Override
					public String execute() throws KeeperException, InterruptedException {
						return zk.create(fullPath, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
					}
				});
				break;
			}catch(KeeperException.NodeExistsException e) {
				// An existing node is reported at once, without further attempts.
				throw new DefinitionExistsException(definition.getDefinitionID() + e);
			}catch (InterruptedException e){
				logger.debug("try to add task definition at " + count + " times...");
				count++;
			}catch(KeeperException e){
				logger.debug("try to add definition at " + count + " times...");
				count++;
			}
		}
		// count is 6 only after five failed attempts; the metadata rollback runs only if
		// addMetaData reported that it added the entry.
		if(count > TRY_TIMES){
			if(addMetaFlag){
				try{
					//删除已经添加的元数据完成回滚
					logger.debug("After add task definition fail, delete the definition in the metadata.");
					deleteMetaDefinition(definition.getDefinitionID());
				}catch(DefinitionNotFoundException e){
					logger.debug("delete definition in metadata fail.");
				}
			}
			throw new TaskModelException("add task definition to zookeeper fail, check zookeeper state");
		}
	}

	/**
	 * Search definitions are deleted at once. For other types, only a DELETE_REQUESTED request is
	 * acted on: it persists that state to the node and rolls back the in-memory state if the write
	 * fails. Other states do nothing here.
	 */
	@Override
	public void deleteDefinition(String definitionId, DefinitionGeneralState definitionGeneralState)
			throws DefinitionNotFoundException, DefinitionDeleteFailException {
		// The Search state change touches only the cached object, without a ZooKeeper write, so
		// that deleteInternalDefinition sees DELETE_REQUESTED and goes ahead.
		if (obtainDefinitionType(definitionId).equals("Search")) {
			if (hasDefinition(definitionId)) {
				getTaskDefinition(definitionId).getDefinitionState().setDefinitionGeneralState(DefinitionGeneralState.DELETE_REQUESTED);
			}
			deleteInternalDefinition(definitionId);
		} else if (definitionGeneralState == DefinitionGeneralState.DELETE_REQUESTED){
			TaskDefinition tempDefinition = null;
			try {
				tempDefinition = getTaskDefinition(definitionId);

				DefinitionGeneralState state = tempDefinition.getDefinitionState().getDefinitionGeneralState();
				tempDefinition.getDefinitionState().setDefinitionGeneralState(definitionGeneralState);
				try {
					// This writes the cached object, which was already modified in place, so the
					// old state is restored if the write fails.
					this.updateDefinition(tempDefinition);
				} catch(InterruptedException e) {
					tempDefinition.getDefinitionState().setDefinitionGeneralState(state);
					throw new DefinitionDeleteFailException(definitionId);
				} catch(KeeperException e) {
					tempDefinition.getDefinitionState().setDefinitionGeneralState(state);
					throw new DefinitionDeleteFailException(definitionId);
				}
			} catch (DefinitionNotFoundException e) {
				logger.info("Definition: " + definitionId + " is not found.");
				throw e;
			}
		}
	}

	/**
	 * Removes the metadata entry with up to TRY_TIMES attempts, then throws
	 * DefinitionNotFoundException if all of them fail.
	 */
	private void deleteMetaDefinition(String definitionId) throws DefinitionNotFoundException{
		// E.g. "Index_7" gives the metadata type "IndexDefinition".
		String metaType = obtainDefinitionType(definitionId) + "Definition";

		int count = 1;
		while(count <= TRY_TIMES){
			try{
				logger.debug("try to delete " + definitionId + " at " + count + " times...");
				if(this.metaManager.removeMetaData(metaType, definitionId)){
					logger.info("Delete Definition " + definitionId + " Success!!!");
					break;
				}else{
					logger.info("Metadata Repository does not contain definition: " + definitionId);
					throw new DefinitionNotFoundException(definitionId + "is not found in meta data repository");
				}
			}catch(Exception e){
				logger.info("Delete Definition: " + definitionId + " in the metat data repository fail!");
				count++;
			};
		}

		// Five attempts ended in the catch block without a break.
		if(count > TRY_TIMES){
			throw new DefinitionNotFoundException("Delete Definition: " + definitionId + " in the metat data repository fail!");
		}
	}

	/**
	 * Deletes the node idempotently: an existing node is deleted with version -1, which matches
	 * any version, and a missing node counts as success. After five failures it rethrows the last
	 * InterruptedException if one occurred, otherwise the last KeeperException.
	 */
	private void deleteTaskDefinition(final String fullPath) throws InterruptedException, KeeperException{
		int count = 1;
		InterruptedException ie = null;
		KeeperException ke = null;
		while(count <= TRY_TIMES){
			try {
				zk.retryOperation(new ZooKeeperOperation<String>() {
					@Override
					public String execute() throws KeeperException, InterruptedException {
						// The existence check and the delete are separate calls; the check lets a
						// repeated delete succeed instead of raising NoNodeException.
						if (zk.exists(fullPath, false) != null) {
							zk.delete(fullPath, -1);
						}
						return fullPath;
					}
				});
				break;
			} catch (InterruptedException e) {
				ie = e;
				count++;
			} catch (KeeperException e) {
				ke = e;
				count++;
			}
		}

		// If both kinds of failure occurred, the interruption is the one rethrown.
		if(count > TRY_TIMES){
			if(ie != null){
				throw ie;
			}
			if(ke != null){
				throw ke;
			}
		}
	}

	/**
	 * Removes the ZooKeeper node and the metadata entry for a definition in DELETE_REQUESTED or
	 * DELETING state; other states leave it untouched. An ID missing from the cache still has its
	 * metadata entry removed before DefinitionNotFoundException is thrown.
	 */
	@Override
	public void deleteInternalDefinition(String definitionId) throws DefinitionNotFoundException,
	DefinitionDeleteFailException{

		TaskDefinition taskDefinition = null;
		try{
			taskDefinition = getTaskDefinition(definitionId);
		}catch(DefinitionNotFoundException dnfe){
			logger.info("Delete Definition in the meta data repository...");
			// The cache has no entry, but a metadata entry may still exist, so it is cleaned up
			// anyway.
			deleteMetaDefinition(definitionId);
			throw new DefinitionNotFoundException(definitionId);
		}

		// Only a definition already marked DELETE_REQUESTED, or DELETING once the master stopped its
		// batch job, goes ahead. It is marked DELETING first, then the node is removed, then the
		// metadata entry.
		DefinitionGeneralState generalState = taskDefinition.getDefinitionState().getDefinitionGeneralState();
		if (generalState == DefinitionGeneralState.DELETE_REQUESTED || generalState == DefinitionGeneralState.DELETING) {

			final String fullPath = createFullPath(definitionId);

			try {
				taskDefinition.getDefinitionState().setDefinitionGeneralState(DefinitionGeneralState.DELETING);
				updateDefinition(taskDefinition); //设置定义状态为：删除中

				deleteTaskDefinition(fullPath);
				deleteMetaDefinition(definitionId);
			} catch(Exception e) {
				// The state captured here is DELETING, set above, so a failed DELETE_FAILED write
				// restores DELETING in memory.
				DefinitionGeneralState state = taskDefinition.getDefinitionState().getDefinitionGeneralState();
				taskDefinition.getDefinitionState().setDefinitionGeneralState(DefinitionGeneralState.DELETE_FAILED);
				try {
					this.updateDefinition(taskDefinition);
				} catch(InterruptedException ie) {
					taskDefinition.getDefinitionState().setDefinitionGeneralState(state);
				} catch(KeeperException ie) {
					taskDefinition.getDefinitionState().setDefinitionGeneralState(state);
				}

				logger.info("Exception thrown when deleting definition: " + definitionId, e);
				throw new DefinitionDeleteFailException(definitionId);
			}
		} 
	}

	/**
	 * Writes the whole serialized definition with the version loaded from ZooKeeper as the
	 * expected version, so the write fails with a KeeperException if the node changed after the
	 * refresher cached it. The cache is not updated here; the data watch makes the refresher
	 * reload it.
	 */
	@Override
	public void updateDefinition(final TaskDefinition taskDefinition)
			throws DefinitionNotFoundException, InterruptedException, KeeperException {

		String definitionId = taskDefinition.getDefinitionId();
		if (!hasDefinition(definitionId)) {
			throw new DefinitionNotFoundException(definitionId);
		}
		final String fullPath = createFullPath(definitionId);
		// Optimistic concurrency: e.g. cached version 4 succeeds only if the node is still at
		// version 4, and ZooKeeper then increments it to 5.
		final int zkDataVersion = taskDefinition.getZkDataVersion();

		final byte[] newData = TaskDefinitionConverter.INSTANCE.toJsonBytes(taskDefinition);
		logger.info("updating definiton with version number : " +
				taskDefinition.getZkDataVersion() + " of " + definitionId);
		try {
			// The anonymous operation captures only final locals, so it always writes the same
			// bytes and version.
			zk.retryOperation(new ZooKeeperOperation<Stat>() {
				@Override
				public Stat execute() throws KeeperException, InterruptedException {
					return zk.setData(fullPath, newData, zkDataVersion);
				}
			});
		} catch (KeeperException.NoNodeException e) {
			// The node was deleted after the cache check above.
			throw new DefinitionNotFoundException(definitionId);
		}
	}

	/**
	 * Applies whichever of the three states is non-null to the cached object and writes it; on
	 * interruption or a ZooKeeper error all three are restored and the method returns without
	 * throwing.
	 */
	@Override
	public void updateDefinition(String definitionId, DefinitionGeneralState definitionGeneralState,
			DefinitionBatchBuildState definitionBatchBuildState,
			DefinitionUpdateState definitionUpdateState) throws DefinitionNotFoundException {

		TaskDefinition taskDefinition =  getTaskDefinition(definitionId);
		DefinitionState state = taskDefinition.getDefinitionState();
		DefinitionGeneralState oldGeneralState = state.getDefinitionGeneralState();
		DefinitionBatchBuildState oldBatchBuildState = state.getDefinitionBatchBuildState();
		DefinitionUpdateState oldUpdateState = state.getDefinitionUpdateState();
		// Null leaves the corresponding state unchanged.
		if(definitionGeneralState != null){
			taskDefinition.getDefinitionState().setDefinitionGeneralState(definitionGeneralState);
		}

		if(definitionBatchBuildState != null){
			taskDefinition.getDefinitionState().setDefinitionBatchBuildState(definitionBatchBuildState);
		}

		if(definitionUpdateState != null){
			taskDefinition.getDefinitionState().setDefinitionUpdateState(definitionUpdateState);
		}

		try {
			this.updateDefinition(taskDefinition);
		} catch(InterruptedException e) {
			// Restores the snapshot taken before any change, so a partial in-memory update does
			// not remain.
			state.setDefinitionGeneralState(oldGeneralState);
			state.setDefinitionBatchBuildState(oldBatchBuildState);
			state.setDefinitionUpdateState(oldUpdateState);
		} catch(KeeperException e) {
			state.setDefinitionGeneralState(oldGeneralState);
			state.setDefinitionBatchBuildState(oldBatchBuildState);
			state.setDefinitionUpdateState(oldUpdateState);
		}
	}

	/**
	 * A null state is a no-op; a failed write restores the previous general state and raises a
	 * RuntimeException carrying the cause.
	 */
	@Override
	public void updateDefinition(String definitionId, DefinitionGeneralState ds) throws DefinitionNotFoundException {

		TaskDefinition taskDefinition = getTaskDefinition(definitionId);

		if (ds != null) {
			DefinitionGeneralState state = taskDefinition.getDefinitionState().getDefinitionGeneralState();
			taskDefinition.getDefinitionState().setDefinitionGeneralState(ds);
			try {
				this.updateDefinition(taskDefinition);
			} catch (InterruptedException e) {
				taskDefinition.getDefinitionState().setDefinitionGeneralState(state);
				throw new RuntimeException("Update definition " + definitionId + " fail!", e);
			} catch(KeeperException e) {
				taskDefinition.getDefinitionState().setDefinitionGeneralState(state);
				throw new RuntimeException("Update definition " + definitionId + " fail!", e);
			}
		}		
	}

	/**
	 * Changes the subscription ID on a clone, so the cached object keeps its old value until the
	 * refresher reloads the written node; write errors are logged, not thrown.
	 */
	@Override
	public void updateDefinition(String definitionId, String subscriptionId) throws DefinitionNotFoundException {

		TaskDefinition taskDefinition = getTaskDefinition(definitionId).getClone();
		if (taskDefinition == null) {
			logger.error("Update definition error: can't clone task definition");
		}
		taskDefinition.setSubscriptionId(subscriptionId);
		try {
			this.updateDefinition(taskDefinition);
		} catch(Exception e) {
			logger.error("Update definition error: " + e, e);
		}		
	}

	@Override
	public void updateDefinition(String definitionId, DefinitionBatchBuildState dbbs) throws DefinitionNotFoundException {
		TaskDefinition taskDefinition = getTaskDefinition(definitionId);


		// Same pattern as the general-state variant: set in place, write, and on failure restore
		// and rethrow as RuntimeException.
		if (dbbs != null) {
			DefinitionBatchBuildState state = taskDefinition.getDefinitionState().getDefinitionBatchBuildState();
			taskDefinition.getDefinitionState().setDefinitionBatchBuildState(dbbs);
			System.out.println(taskDefinition);
			try {
				this.updateDefinition(taskDefinition);
			} catch (InterruptedException e) {
				taskDefinition.getDefinitionState().setDefinitionBatchBuildState(state);
				throw new RuntimeException("Update definition " + definitionId + " fail!", e);
			} catch(KeeperException e) {
				taskDefinition.getDefinitionState().setDefinitionBatchBuildState(state);
				throw new RuntimeException("Update definition " + definitionId + " fail!", e);
			}
		}
	}

	/**
	 * Same pattern for the update state: set in place, write, and on failure restore and rethrow
	 * as RuntimeException.
	 */
	@Override
	public void updateDefinition(String definitionId, DefinitionUpdateState dus)
			throws DefinitionNotFoundException {
		TaskDefinition taskDefinition = getTaskDefinition(definitionId);

		if (dus != null) {
			DefinitionUpdateState state = taskDefinition.getDefinitionState().getDefinitionUpdateState();
			taskDefinition.getDefinitionState().setDefinitionUpdateState(dus);
			try {
				this.updateDefinition(taskDefinition);
			} catch (InterruptedException e) {
				taskDefinition.getDefinitionState().setDefinitionUpdateState(state);
				throw new RuntimeException("Update definition " + definitionId + " fail!", e);
			} catch(KeeperException e) {
				taskDefinition.getDefinitionState().setDefinitionUpdateState(state);
				throw new RuntimeException("Update definition " + definitionId + " fail!", e);
			}
		}	
	}

	/**
	 * Reads the definition body from the metadata repository under "<prefix>Definition" and parses
	 * it into the matching class. Any exception, including a missing entry, surfaces as
	 * DefinitionNotFoundException.
	 */
	private BaseDefinition getInternalDefinition(String definitionId) throws DefinitionException, DefinitionNotFoundException{
		Map<String, MetaData> definitionsMap = null;
		MetaData returnedMetaData = null;
		String definitionType = obtainDefinitionType(definitionId) + "Definition";
		try{
			definitionsMap = this.metaManager.list(definitionType);
			returnedMetaData = definitionsMap.get(definitionId);	
			BaseDefinition definition = null;
			// Any prefix other than Analysis or Index is parsed as a SearchDefinition.
			if(definitionType.equals("AnalysisDefinition")){
				definition = new AnalysisDefinition();
			}else if(definitionType.equals("IndexDefinition")){
				definition = new IndexDefinition();
			}else{
				definition = new SearchDefinition();
			}
			if(!definition.fromJson((byte[])returnedMetaData.getValue())){
				throw new DefinitionException("Convert the bytes to definition fail!");
			}
			return definition;
		}catch(Exception e){
			logger.error("Get Internal Definition: Definition is not Founded in the metadata Repository!!!");
			e.printStackTrace();
			throw new DefinitionNotFoundException(definitionId);
		}
	}

	/**
	 * The cache serves as the existence check; the returned content comes from the metadata
	 * repository, not from ZooKeeper.
	 */
	@Override
	public BaseDefinition getDefinition(String definitionId) throws DefinitionNotFoundException, DefinitionException {
		TaskDefinition taskDefinition =  taskDefinitions.get(definitionId);
		if (taskDefinition == null) {
			throw new DefinitionNotFoundException(definitionId);
		}

		// Throws DefinitionNotFoundException if the metadata entry is missing even though the
		// cache has the ID.
		return getInternalDefinition(definitionId);
	}

	/**
	 * definitionType is the metadata type string such as "IndexDefinition". A parse failure is
	 * rethrown as DefinitionException; any other failure is wrapped in TaskModelException without
	 * its cause.
	 */
	@Override
	public List<Definition> getDefinitions(String definitionType) 
			throws TaskModelException, DefinitionException {
		List<Definition> definitions = new ArrayList<Definition>();
		Map<String, MetaData> definitionsMap = null;
		Collection<MetaData> metaDataList = null;
		MetaData returnedMetaData = null;
		Definition definition = null;
		try{
			definitionsMap = this.metaManager.list(definitionType);
			metaDataList = definitionsMap.values();

			Iterator<MetaData> iterator = metaDataList.iterator();
			while(iterator.hasNext()){
				returnedMetaData = iterator.next();
				definition = null;
				// Types other than Analysis and Index are parsed as SearchDefinition.
				if(definitionType.equals("AnalysisDefinition")){
					definition = new AnalysisDefinition();
				}else if(definitionType.equals("IndexDefinition")){
					definition = new IndexDefinition();
				}else{
					definition = new SearchDefinition();
				}
				if(!definition.fromJson((byte[])returnedMetaData.getValue())){
					throw new DefinitionException("Definition: " + definition.getDefinitionID() + 
							" Convert the byte array to definition fail!");
				}
				definitions.add(definition);
			}
			return definitions;
		}catch(DefinitionException e){
			throw e;
		}catch(Exception e){
			throw new TaskModelException("Get Definitions: list the definitions in the meta repository fail!");
		}
	}

	/**
	 * Combines only the AnalysisDefinition and IndexDefinition entries from the metadata
	 * repository; Search definitions are not included.
	 */
	public List<Definition> getAllDefinitions() 
			throws TaskModelException, DefinitionException {
		List<Definition> definitions = new ArrayList<Definition>();
		Map<String, MetaData> definitionsMap = null;
		Collection<MetaData> metaDataList = null;
		MetaData returnedMetaData = null;
		Definition definition = null;
		// These are the only two types listed, so definition is always set before fromJson is
		// called.
		String[] allType = {"AnalysisDefinition", "IndexDefinition"};
		try{
			for(String type : allType){
				definitionsMap = this.metaManager.list(type);
				metaDataList = definitionsMap.values();

				Iterator<MetaData> iterator = metaDataList.iterator();
				while(iterator.hasNext()){
					returnedMetaData = iterator.next();
					definition = null;
					if(type.equals("AnalysisDefinition")){
						definition = new AnalysisDefinition();
					}else if(type.equals("IndexDefinition")){
						definition = new IndexDefinition();
					}
					if(!definition.fromJson((byte[])returnedMetaData.getValue())){
						throw new DefinitionException("Definition: " + definition.getDefinitionID() + 
								" Convert the byte array to definition fail!");
					}
					definitions.add(definition);
				}
			}

			return definitions;
		}catch(DefinitionException e){
			throw e;
		}catch(Exception e){
			throw new TaskModelException("Get Definitions: list the definitions in the meta repository fail!");
		}
	}

	/**
	 * Looks up the cache only; the returned object is the shared cached instance, and the
	 * state-update methods modify it in place.
	 */
	@Override
	public TaskDefinition getTaskDefinition(String definitionId)
			throws DefinitionNotFoundException {
		TaskDefinition taskDefinition = taskDefinitions.get(definitionId);
		if (taskDefinition == null) {
			throw new DefinitionNotFoundException(definitionId);
		}

		return taskDefinition;
	}

	@Override
	public List<String> getDefinitionIdByCTSName(String ctsName) {
		List<String> definitionIdList = new ArrayList<String>();
		List<TaskDefinition> taskDefinitionList = new ArrayList<TaskDefinition>();
		// Matches on the cached ctsName; the copy gives a fixed list to loop over.
		taskDefinitionList.addAll(taskDefinitions.values());
		for(TaskDefinition taskDefinition : taskDefinitionList){
			if(taskDefinition.getCtsName().equals(ctsName)){
				definitionIdList.add(taskDefinition.getDefinitionId());
			}
		}
		return definitionIdList;
	}

	/*
	 * 从Repository中获得所有的定义，筛选出使用了对应数据集的ctsName并且对应更新的featureName
	 * 遍历TaskDefinitions，如果ctsName相同且featuresName包含任意一个指定的特征，就认为相关
	 * 意味着更新任何一个特征都需要重新生成索引
	 */
	@Override
	public Set<String> getDefinitionIdByFeatureName(String ctsName, List<String> featureNames) {
		// Only Analysis and Index definitions are considered. Errors are logged, and the IDs
		// collected up to that point are returned.
		Set<String> definitionIdList = new HashSet<String>();
		List<TaskDefinition> taskDefinitionList = new ArrayList<TaskDefinition>();
		taskDefinitionList.addAll(taskDefinitions.values());
		boolean isNeeded = false;
		try {
			for (Definition def : this.getAllDefinitions()) {
				isNeeded = false;
				// E.g. ctsName "c" with features ["f1"]: an AnalysisDefinition on "c" whose output
				// features contain "f1" is included.
				if (def.getCTSName().equals(ctsName)) {
					// Analysis definitions match on input or output features; Index definitions
					// below match on input features only.
					if (def instanceof AnalysisDefinition) {
						AnalysisDefinition ad = (AnalysisDefinition) def;
						for (String featureName : featureNames)
							if (ad.getInputFeatures().contains(featureName)
									|| ad.getOutputFeatures().contains(featureName))
								isNeeded = true;
					} else if (def instanceof IndexDefinition) {
						IndexDefinition id = (IndexDefinition) def;
						for (String featureName : featureNames)
							if (id.getInputFeatures().contains(featureName))
								isNeeded = true;
					}

					if (isNeeded)
						definitionIdList.add(def.getDefinitionID());
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}

		return definitionIdList;
	}

	/**
	 * Same scan as getDefinitionIdByCTSName, matching on the cached plugin name.
	 */
	public List<String> getDefinitionIdByPluginName(String pluginName) {
		List<String> definitionIdList = new ArrayList<String>();

		List<TaskDefinition> taskDefinitionList = new ArrayList<TaskDefinition>();
		taskDefinitionList.addAll(taskDefinitions.values());
		for(TaskDefinition taskDefinition : taskDefinitionList){
			if(taskDefinition.getPluginName().equals(pluginName)){
				definitionIdList.add(taskDefinition.getDefinitionId());
			}
		}

		return definitionIdList;
	}


	@Deprecated
	public List<SearchDefinition> getSearchDefinitions(String ctsName, String featureName) 
			throws TaskModelException, DefinitionException{
		List<String> definitionIdList = new ArrayList<String>();

		//根据定义的数据集和特征，找到对应的IndexDefinition
		List<Definition> indexDefinitions = this.getDefinitions("IndexDefinition");
		// Step one: the IDs of index definitions on the given ctsName whose inputs contain
		// featureName.
		for(Definition definition : indexDefinitions){
			IndexDefinition indexDefinition = (IndexDefinition)definition;
			if(indexDefinition.getCTSName().equals(ctsName) &&
					indexDefinition.getInputFeatures().contains(featureName)){
				definitionIdList.add(indexDefinition.getDefinitionID());
			}
		}

		//找到对应的SearchDefinition
		List<SearchDefinition> searchDefinitionList = new ArrayList<SearchDefinition>();
		List<Definition> searchDefinitions = this.getDefinitions("SearchDefinition");
		// Step two: the search definitions whose index definition ID is one of those IDs.
		for(String definitionId : definitionIdList){
			Iterator<Definition> iterator = searchDefinitions.iterator();
			while(iterator.hasNext()){
				SearchDefinition searchDefinition = (SearchDefinition)(iterator.next());
				if(searchDefinition.getIndexDefinitionID().equals(definitionId)){
					searchDefinitionList.add(searchDefinition);
				}
			}
		}

		return searchDefinitionList;
	}

	@Override
	public List<TaskDefinition> getTaskDefinitions() {
		// Returns a new list, so callers can iterate it while the refresher changes the map.
		return new ArrayList<TaskDefinition>(taskDefinitions.values());
	}

	/**
	 * True only if the refresher has already cached the ID; it does not query ZooKeeper.
	 */
	@Override
	public boolean hasDefinition(String definitionID) {
		if (taskDefinitions.containsKey(definitionID)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Appends the listener to its type's list, creating the list on first use; the same listener
	 * can be added more than once.
	 */
	@Override
	public boolean registerListener(TaskModelListener listener, TaskDefinitionType type) {
		if (listeners != null) {
			List<TaskModelListener> tmpListeners = null;
			// 现有的listener列表中不含有type的列表
			if (!listeners.containsKey(type)) {
				// Copy-on-write: a listener may register another (a new job dispatcher) on another
				// thread while the refresher iterates this list.
				tmpListeners = new CopyOnWriteArrayList<TaskModelListener>();
				tmpListeners.add(listener);
				listeners.put(type, tmpListeners);
			} else {
				tmpListeners = listeners.get(type);
				tmpListeners.add(listener);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns false when nothing was ever registered for the type, otherwise the result of
	 * removing one occurrence.
	 */
	@Override
	public boolean unregisterListener(TaskModelListener listener,
			TaskDefinitionType type) {
		if (!listeners.containsKey(type)) {
			return false;
		}
		List<TaskModelListener> tmpListeners = listeners.get(type);

		return tmpListeners.remove(listener);
	}

	private void notifyListeners(List<TaskModelEvent> events) {
		for (TaskModelEvent taskEvent : events) {
			String definitionId = taskEvent.getName();
			String type = obtainDefinitionType(definitionId);

			// valueOf needs an exact constant name, so an ID whose prefix is not a
			// TaskDefinitionType throws IllegalArgumentException, which ends the notification loop
			// for the remaining events.
			TaskDefinitionType taskDefinitionType = TaskDefinitionType.valueOf(type);
			List<TaskModelListener> tempListeners = listeners.get(taskDefinitionType);
			// 若没有注册相应TaskDefinitionType类型的定义，则不进行通知。
			if (tempListeners != null) {
				// Listeners run synchronously on the refresher thread; the copy-on-write list lets
				// registration happen concurrently without disturbing this loop.
				for (TaskModelListener listener : tempListeners) {
					listener.process(taskEvent);
				}
			}
		}

	}


	/**
	 * Reads one definition node, parses the JSON into a new TaskDefinition, and records the node's
	 * data version for later conditional writes. A missing node becomes
	 * DefinitionNotFoundException.
	 */
	private TaskDefinition loadTaskDefinition(String definitionId, boolean forCache)
			throws InterruptedException, KeeperException, DefinitionNotFoundException, RuntimeException {
		final String childPath = createFullPath(definitionId);
		Stat stat = new Stat();
		byte[] data;
		try {
			// The cache path sets the change watcher so later edits trigger a refresh; the other
			// path reads without any watch.
			if (forCache) {
				data = zk.getData(childPath, this.taskModelChangeWatcher, stat);
			} else {
				// Stat is filled in by getData, so the version read below matches the data
				// returned.
				data = zk.retryOperation(new ZooKeeperOperation<byte[]>() {
					@Override
					public byte[] execute() throws KeeperException, InterruptedException {
						return zk.getData(childPath, false, stat);
					}
				});
			}
		} catch (KeeperException.NoNodeException e) {
			throw new DefinitionNotFoundException(definitionId);
		}

		TaskDefinition taskDefinition = new TaskDefinition();
		try {
			TaskDefinitionConverter.INSTANCE.fromJsonBytes(data, taskDefinition);
		} catch (RuntimeException e) {
			// the definition is malformed
			throw new RuntimeException("Convert the bytes array to task definition fail.", e);
		}
		// updateDefinition sends this version as the expected version of its conditional write.
		taskDefinition.setZkDataVersion(stat.getVersion());

		return taskDefinition;
	}
}
