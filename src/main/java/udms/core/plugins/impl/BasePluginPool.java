/*
 * Keeps a local copy of the index, analysis and search plugin descriptors stored as children of
 * three ZooKeeper directories, and turns them into live plugin objects on request. A daemon
 * refresher thread reloads those copies under pluginInfosLock whenever a child watch or a
 * reconnect puts a plugin type on its queue. Plugin jars are stored through MetaManager and
 * written to a local cache directory before their class is loaded and kept in a static class
 * cache. start() must finish its first full refresh before the query, add, delete and instantiate
 * methods do any work.
 */
package udms.core.plugins.impl;

import static udms.core.plugins.api.PluginType.ANALYSIS;
import static udms.core.plugins.api.PluginType.INDEX;
import static udms.core.plugins.api.PluginType.SEARCH;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

import udms.core.meta.MetaData;
import udms.core.meta.MetaManager;
import udms.core.plugins.analyzer.Analyzer;
import udms.core.plugins.analyzer.AnalyzerInfo;
import udms.core.plugins.api.PluginInfo;
import udms.core.plugins.api.PluginPool;
import udms.core.plugins.api.PluginType;
import udms.core.plugins.exception.PluginExistsException;
import udms.core.plugins.exception.PluginNotFoundException;
import udms.core.plugins.exception.PluginPoolException;
import udms.core.plugins.indexer.Indexer;
import udms.core.plugins.indexer.IndexerInfo;
import udms.core.plugins.searcher.Searcher;
import udms.core.plugins.searcher.SearcherInfo;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.repository.api.Repository;
import udms.core.utils.Logs;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;
import udms.core.utils.zookeeper.ZooKeeperOperation;

public class BasePluginPool implements PluginPool {
	/**
	 * Root of the local jar cache; the static block turns it into the temp directory plus
	 * ".udms-plugin-cache".
	 */
	protected static String cachedPluginsDir = System.getProperty("java.io.tmpdir");
	/**
	 * Loaded plugin classes, static and so shared by every pool instance in the JVM, keyed
	 * "<type>_<name>" so that plugins of different types with the same name never collide.
	 */
	protected static Map<String, Class<?>> cachedPluginClasses = new ConcurrentHashMap<String, Class<?>>();
	protected Logger log = Logger.getLogger(this.getClass());

	protected static Logger staticLog;
	/**
	 * Held by the refresher during a whole refresh and by readers, so a reader sees a type's map
	 * either before or after a refresh, never partly rebuilt.
	 */
	protected Object pluginInfosLock = new Object();
	/**
	 * started gates all public operations; stopped makes both watchers ignore events after
	 * shutdown().
	 */
	protected volatile boolean started = false;
	protected volatile boolean stopped = false;

	protected ZooKeeperItf zk;
	protected MetaManager meta;
	/**
	 * Descriptors keyed by the ZooKeeper child name, which addPlugin sets to the plugin name; one
	 * map per PluginType.
	 */
	protected Map<String, PluginInfo> index_pluginInfos = new ConcurrentHashMap<String, PluginInfo>();
	protected Map<String, PluginInfo> analysis_pluginInfos = new ConcurrentHashMap<String, PluginInfo>();
	protected Map<String, PluginInfo> search_pluginInfos = new ConcurrentHashMap<String, PluginInfo>();

	protected PluginInfosChangeWatcher pluginInfoChangeWatcher;
	protected PluginInfoRefresher pluginInfoRefresher;
	protected ConnectStateWatcher connectStateWatcher;

	/**
	 * ZooKeeper directory for each plugin type; watcher events are matched against these exact
	 * paths.
	 */
	protected static Map<PluginType, String> pluginInfoDirectories = new TreeMap<PluginType, String>();
	static {
		// Adds a trailing separator only when missing, so a temp dir of "/tmp" or "/tmp/" both
		// give "/tmp/.udms-plugin-cache".
		if (!cachedPluginsDir.endsWith(System.getProperty("file.separator"))) {
			cachedPluginsDir += System.getProperty("file.separator");
		}
		cachedPluginsDir += ".udms-plugin-cache";
		pluginInfoDirectories.put(INDEX, "/udms/plugins/index");
		pluginInfoDirectories.put(ANALYSIS, "/udms/plugins/analysis");
		pluginInfoDirectories.put(SEARCH, "/udms/plugins/search");

		staticLog = Logger.getLogger("BasePluginPool(static)");
		new File(cachedPluginsDir).mkdir();
		staticLog.info("Cached plugin (.jar) directory = '" + cachedPluginsDir + "'");
	}

	/**
	 * Uses the same "<type>_<name>" key as the class cache, so a plugin "foo" gets the file
	 * "<type>_foo.jar" inside the cache directory.
	 */
	public static String getCachedPluginPath(PluginInfo pluginInfo) {
		return getCachedPluginPath(pluginInfo.getPluginType() + "_" + pluginInfo.getPluginName());
	}

	public static String getCachedPluginPath(String pluginName) {
		return cachedPluginsDir + System.getProperty("file.separator") + pluginName + ".jar";
	}

	public static void sweepPluginCache(PluginInfo pluginInfo) {
		sweepPluginCache(pluginInfo.getPluginType() + "_" + pluginInfo.getPluginName());
	}

	/**
	 * Dropping the entry makes the next getNewPlugin call download the jar again and load a fresh
	 * class; an absent key is a no-op.
	 */
	public static void sweepPluginCache(String pluginName) {
		staticLog.debug("Try to sweep plugin class cache for: " + pluginName);
		if (cachedPluginClasses.containsKey(pluginName)) {
			cachedPluginClasses.remove(pluginName);
			staticLog.info("Sweeped plugin class cache for: " + pluginName);
		}
	}

	public BasePluginPool(ZooKeeperItf zk, MetaManager meta) {
		this.zk = zk;
		this.meta = meta;
	}

	/**
	 * Registers the reconnect watcher, makes sure the three directories exist, then blocks until
	 * the refresher has run its first full refresh or failed it.
	 */
	@Override
	public void start() {
		if (started) {
			log.warn("PluginPool.start() is called more than one time");
			return;
		}
		connectStateWatcher = new ConnectStateWatcher();
		pluginInfoRefresher = new PluginInfoRefresher();
		pluginInfoChangeWatcher = new PluginInfosChangeWatcher();
		zk.addDefaultWatcher(connectStateWatcher);

		// Failures creating the directories are only logged; the refresher's first getChildren
		// will then fail and start() still returns.
		try {
			ZkUtil.createPath(zk, "/udms/plugins/analysis");
			ZkUtil.createPath(zk, "/udms/plugins/index");
			ZkUtil.createPath(zk, "/udms/plugins/search");
		} catch (InterruptedException e) {
			log.warn(e.getMessage());
		} catch (KeeperException e) {
			log.warn(e.getMessage());
		}
		pluginInfoRefresher.start();
		// Callers are released only once the maps hold a first snapshot, so started is never true
		// while they are still empty from construction.
		pluginInfoRefresher.waitUntilStarted();
		started = true;
	}

	@Override
	public void shutdown() {
		// Set before the watcher is removed so that events already being delivered are dropped by
		// both watchers.
		stopped = true;
		zk.removeDefaultWatcher(connectStateWatcher);
		try {
			// The refresher normally sits blocked in take(), which the interrupt ends; shutdown()
			// then joins the thread.
			pluginInfoRefresher.shutdown();
		} catch (InterruptedException e) {
			log.warn("Interrupted when shutdown the refresher.", e);
		}
	}

	// ------------------------ PluginInfosChangeWatcher -----------------------------------
	private class PluginInfosChangeWatcher implements Watcher {

		/**
		 * ZooKeeper child watches fire once; the watch is armed again because refreshPluginInfos
		 * passes this watcher to getChildren on every reload.
		 */
		@Override
		public void process(WatchedEvent event) {
			if (stopped) {
				return;
			}

			try {
				// Only child-list changes are handled; data changes of a single descriptor are
				// picked up when a later refresh compares versions.
				if (Event.EventType.NodeChildrenChanged.equals(event.getType())) {
					// PluginInfos list changed
					if (event.getPath().equals(pluginInfoDirectories.get(INDEX))) {
						log.info("Index plugins changed!");
						pluginInfoRefresher.triggerRefreshPluginInfos(INDEX);
					} else if (event.getPath().equals(pluginInfoDirectories.get(ANALYSIS))) {
						log.info("Analysis plugins changed!");
						pluginInfoRefresher.triggerRefreshPluginInfos(ANALYSIS);
					} else if (event.getPath().equals(pluginInfoDirectories.get(SEARCH))) {
						log.info("Search plugins changed!");
						pluginInfoRefresher.triggerRefreshPluginInfos(SEARCH);
					}
				}
			} catch (Throwable t) {
				log.error("Indexer Model: error handling event from ZooKeeper. Event: " + event, t);
			}

		}

	}

	/**
	 * Owns a single daemon thread that serialises all refreshes, so map updates never run
	 * concurrently with each other.
	 */
	private class PluginInfoRefresher implements Runnable {
		private Thread thread;
		private final Object startedLock = new Object();
		private volatile boolean started = false;
		/**
		 * Each entry asks for one refresh of that type; repeated triggers of the same type are not
		 * merged and each causes its own reload.
		 */
		private BlockingQueue<PluginType> changedFolder = new LinkedBlockingQueue<PluginType>();

		/**
		 * Safe to call when the thread never started or already ended; it returns without waiting.
		 */
		public synchronized void shutdown() throws InterruptedException {
			if (thread == null || !thread.isAlive()) {
				return;
			}
			thread.interrupt();
			Logs.logThreadJoin(thread);
			thread.join();
			thread = null;
		}

		public synchronized void start() {
			thread = new Thread(this, "Plugin pool refresher");
			thread.setDaemon(true);
			thread.start();
		}

		/**
		 * Waits on this class's own started flag, which shadows the outer one; if interrupted it
		 * restores the interrupt flag and returns early.
		 */
		public void waitUntilStarted() {
			synchronized (startedLock) {
				while (!started) {
					try {
						startedLock.wait();
					} catch (InterruptedException e) {
						log.error("Interrupted when wait refresher to start.", e);
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}

		/**
		 * A null pluginType means a full refresh of all three types, which is what the first pass
		 * and every pass after a failure perform.
		 */
		@Override
		public void run() {
			PluginType pluginType = null;
			// Thread.interrupted() clears the flag, so an interrupt that arrives outside take()
			// ends the loop on the next check.
			while (!Thread.interrupted()) {
				try {
					synchronized (pluginInfosLock) {
						if (pluginType == null) {
							refreshPluginInfos(INDEX);
							refreshPluginInfos(ANALYSIS);
							refreshPluginInfos(SEARCH);
						} else if (pluginType == INDEX) {
							refreshPluginInfos(INDEX);
						} else if (pluginType == ANALYSIS) {
							refreshPluginInfos(ANALYSIS);
						} else if (pluginType == SEARCH) {
							refreshPluginInfos(SEARCH);
						}
					}
					// Also reached after a failed first refresh through the catch below, so
					// waitUntilStarted never hangs when ZooKeeper is unreachable.
					if (!started) {
						started = true;
						synchronized (startedLock) {
							startedLock.notifyAll();
						}
					}
					// Blocks until a watcher or reconnect queues a type; continue skips the
					// failure path below.
					pluginType = changedFolder.take();
					continue;
				} catch (KeeperException.ConnectionLossException e) {
					log.warn("Indexer Model Refresher: connection lost, waiting for the next refresh trigger.");
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				} catch (Throwable t) {
					log.error("Indexer Model Refresher: some exception happened.", t);
					if (!started) {
						started = true;
						synchronized (startedLock) {
							startedLock.notifyAll();
						}
					}
				}
				// After a failure the next trigger gets a full refresh.
				try {
					changedFolder.take();
					pluginType = null;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		/**
		 * Called from ZooKeeper event threads; with the unbounded queue put does not block in
		 * practice.
		 */
		public void triggerRefreshPluginInfos(PluginType pluginType) {
			log.info("Trigger to refresh plugin infos");
			try {
				changedFolder.put(pluginType);
			} catch (InterruptedException e) {
				log.error("Interrupted when refresher", e);
			}
		}

		/**
		 * Rebuilds one type's map in two passes: drop entries whose child node is gone, then load
		 * or update every current child.
		 */
		private void refreshPluginInfos(PluginType pluginType) throws InterruptedException, KeeperException {
			// Passing the watcher here re-arms the child watch on each refresh.
			List<String> pluginInfoIDs = zk.getChildren(pluginInfoDirectories.get(pluginType), pluginInfoChangeWatcher);
			Set<String> pluginNameSet = new HashSet<String>();
			pluginNameSet.addAll(pluginInfoIDs);

			// first, remove unnecessary pluginInfo
			Map<String, PluginInfo> pluginInfos = null;
			if (pluginType == INDEX) {
				pluginInfos = index_pluginInfos;
			} else if (pluginType == ANALYSIS) {
				pluginInfos = analysis_pluginInfos;
			} else if (pluginType == SEARCH) {
				pluginInfos = search_pluginInfos;
			}
			// Removal goes through the key-set iterator, which removes the entry from the map
			// itself.
			Iterator<String> currentPluginIdIt = pluginInfos.keySet().iterator();
			while (currentPluginIdIt.hasNext()) {
				String pluginInfoID = currentPluginIdIt.next();
				if (!pluginNameSet.contains(pluginInfoID)) {
					currentPluginIdIt.remove();
				}
			}

			// second, add/update all pluginInfo(s)

			for (String pluginInfoID : pluginInfoIDs) {
				// Each child is read separately, so one descriptor deleted between getChildren and
				// getData only removes that entry.
				refreshPluginInfo(pluginType, pluginInfoID);
			}
		}

		/**
		 * Replaces an entry only when its ZooKeeper data version differs, so unchanged plugins
		 * keep their cached class.
		 */
		private void refreshPluginInfo(PluginType pluginType, String pluginInfoID) throws InterruptedException,
				KeeperException {
			Map<String, PluginInfo> pluginInfos = null;
			if (pluginType == INDEX) {
				pluginInfos = index_pluginInfos;
			} else if (pluginType == ANALYSIS) {
				pluginInfos = analysis_pluginInfos;
			} else if (pluginType == SEARCH) {
				pluginInfos = search_pluginInfos;
			}
			try {
				PluginInfo pluginInfo = loadPluginInfo(pluginType, pluginInfoID);
				PluginInfo oldPluginInfo = pluginInfos.get(pluginInfoID);
				if (oldPluginInfo == null || oldPluginInfo.getZkDataVersion() != pluginInfo.getZkDataVersion()) {
					pluginInfos.put(pluginInfoID, pluginInfo);
					// A new or changed descriptor evicts the cached class, so the next instance is
					// built from the updated jar.
					sweepPluginCache(pluginInfo);
				}
			} catch (PluginPoolException.PluginInfoNotFoundException e) {
				// The node vanished after it was listed, so the stale local entry is dropped.
				pluginInfos.remove(pluginInfoID);
			}
		}
	}

	/**
	 * On every (re)connection queues one refresh per type, which reloads anything missed while
	 * disconnected and re-arms the child watches.
	 */
	public class ConnectStateWatcher implements Watcher {
		@Override
		public void process(WatchedEvent event) {
			if (stopped) {
				return;
			}

			if (event.getType() == Event.EventType.None && event.getState() == Event.KeeperState.SyncConnected) {
				log.info("SyncConnect to zookeeper");
				pluginInfoRefresher.triggerRefreshPluginInfos(ANALYSIS);
				pluginInfoRefresher.triggerRefreshPluginInfos(INDEX);
				pluginInfoRefresher.triggerRefreshPluginInfos(SEARCH);
			}
			return;
		}
	}

	/**
	 * Returns null rather than throwing while the pool has not started; an unknown type or missing
	 * name raises PluginNotFoundException.
	 */
	@Override
	public PluginInfo getPluginInfo(PluginType pluginType, String pluginName) throws PluginPoolException {
		if (!started) {
			log.warn("PluginPool is now starting or has not started, please wait until it has started.");
			return null;
		}
		if (pluginType == INDEX) {
			synchronized (pluginInfosLock) {
				// The check and the return read the map under the same lock, so the refresher
				// cannot remove the entry between them.
				if (index_pluginInfos.get(pluginName) == null) {
					throw new PluginNotFoundException(pluginName);
				}
				return index_pluginInfos.get(pluginName);
			}
		} else if (pluginType == ANALYSIS) {
			synchronized (pluginInfosLock) {
				if (analysis_pluginInfos.get(pluginName) == null) {
					throw new PluginNotFoundException(pluginName);
				}
				return analysis_pluginInfos.get(pluginName);
			}
		} else if (pluginType == SEARCH) {
			synchronized (pluginInfosLock) {
				if (search_pluginInfos.get(pluginName) == null) {
					throw new PluginNotFoundException(pluginName);
				}
				return search_pluginInfos.get(pluginName);
			}
		}
		throw new PluginNotFoundException(pluginName);
	}

	@Override
	@Deprecated
	public PluginInfo getPlugin(PluginType pluginType, String pluginName) throws PluginPoolException {
		return getPluginInfo(pluginType, pluginName);
	}

	/**
	 * Returns a new list copied under the lock, so later refreshes do not change it; null if not
	 * started or for an unknown type.
	 */
	@Override
	public List<PluginInfo> getPluginInfoList(PluginType pluginType) {
		if (!started) {
			log.warn("PluginPool is now starting or has not started, please wait until it has started.");
			return null;
		}
		if (pluginType == INDEX) {
			synchronized (pluginInfosLock) {
				List<PluginInfo> res = new ArrayList<PluginInfo>(index_pluginInfos.size());
				for (PluginInfo plugin : index_pluginInfos.values()) {
					res.add(plugin);
				}
				return res;
			}
		} else if (pluginType == ANALYSIS) {
			synchronized (pluginInfosLock) {
				List<PluginInfo> res = new ArrayList<PluginInfo>(analysis_pluginInfos.size());
				for (PluginInfo plugin : analysis_pluginInfos.values()) {
					res.add(plugin);
				}
				return res;
			}
		} else if (pluginType == SEARCH) {
			synchronized (pluginInfosLock) {
				List<PluginInfo> res = new ArrayList<PluginInfo>(search_pluginInfos.size());
				for (PluginInfo plugin : search_pluginInfos.values()) {
					res.add(plugin);
				}
				return res;
			}
		}
		return null;
	}

	/**
	 * Stores the jar bytes in MetaManager first and then creates the persistent descriptor node;
	 * the local map is filled later by the refresher when the child watch fires.
	 */
	@Override
	public boolean addPlugin(final PluginType pluginType, final PluginInfo info, byte[] buffer) throws PluginPoolException {
		if (!started) {
			log.warn("PluginPool is now starting or has not started, please wait until it has started.");
			throw new PluginPoolException("PluginPool is now starting or has not started, please wait until it has started.");
		}
		final byte[] jsonBytes = info.toJson();
		try {
			String metaType = null;
			if (pluginType == INDEX) {
				// Any type other than INDEX or ANALYSIS is handled as a searcher here.
				synchronized (pluginInfosLock) {
					if (index_pluginInfos.containsKey(info.getPluginName())) {
						throw new PluginExistsException(info.getPluginName());
					}
					metaType = "Indexer";
				}
			} else if (pluginType == ANALYSIS) {
				synchronized (pluginInfosLock) {
					if (analysis_pluginInfos.containsKey(info.getPluginName())) {
						throw new PluginExistsException(info.getPluginName());
					}
					metaType = "Analyzer";
				}
			} else {
				synchronized (pluginInfosLock) {
					if (search_pluginInfos.containsKey(info.getPluginName())) {
						throw new PluginExistsException(info.getPluginName());
					}
					metaType = "Searcher";
				}
			}

			// The jar is keyed by plugin path and the meta type string; downloadPlugin and
			// deletePlugin use the same pair.
			meta.addMetaData(new MetaData(info.getPluginPath(), metaType, buffer));

			try {
				zk.retryOperation(new ZooKeeperOperation<String>() {
					@Override
					public String execute() throws KeeperException, InterruptedException {
						return zk.create(pluginInfoDirectories.get(pluginType) + "/" + info.getPluginName(), jsonBytes,
								ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
					}
				});
			} catch (Exception e) {
				// Undoes the meta entry so a failed node creation leaves no stored jar behind,
				// then rethrows to the outer handlers.
				meta.removeMetaData(metaType, info.getPluginPath());
				throw e;
			}

			log.info("Add a " + pluginType.name() + " plugin: " + info.getPluginName());
			return true;
		} catch (InterruptedException e) {
			log.warn("Add plugin info to zookeeper failed.", e);
			return false;
		} catch (KeeperException e) {
			// Two callers passing the local check at once both reach create, and the second gets a
			// KeeperException for the existing node, reported here as an existing plugin.
			log.warn("plugin already exist.", e);
			throw new PluginPoolException("Plugin " + info.getPluginName() + " already exists", e);
		} catch (Exception e) {
			log.warn("Add plugin info to meta manager failed.", e);
			throw new PluginPoolException("Plugin " + info.getPluginName() + " already exists", e);
		}
	}

	/**
	 * Deletes the descriptor node and then the stored jar; the local map entry goes away when the
	 * refresher handles the child watch.
	 */
	@Override
	public boolean deletePlugin(PluginType pluginType, String pluginName) throws PluginPoolException {
		if (!started) {
			log.warn("PluginPool is now starting or has not started, please wait until it has started.");
			throw new PluginPoolException("PluginPool is now starting or has not started, please wait until it has started.");
		}
		sweepPluginCache(pluginName);

		try {
			String metaType = null;
			PluginInfo pluginInfo = null;
			if (pluginType == INDEX) {
				synchronized (pluginInfosLock) {
					pluginInfo = index_pluginInfos.get(pluginName);
				}
				if (pluginInfo == null) {
					throw new PluginNotFoundException(pluginName);
				}
				metaType = "Indexer";
			} else if (pluginType == ANALYSIS) {
				synchronized (pluginInfosLock) {
					pluginInfo = analysis_pluginInfos.get(pluginName);
				}
				if (pluginInfo == null) {
					throw new PluginNotFoundException(pluginName);
				}
				metaType = "Analyzer";
			} else {
				synchronized (pluginInfosLock) {
					pluginInfo = search_pluginInfos.get(pluginName);
				}
				if (pluginInfo == null) {
					throw new PluginNotFoundException(pluginName);
				}
				metaType = "Searcher";
			}

			// The delete is conditional on the version read at the last refresh; if the node
			// changed since, ZooKeeper rejects it and the KeeperException becomes
			// PluginNotFoundException.
			zk.delete(pluginInfoDirectories.get(pluginType) + "/" + pluginInfo.getPluginName(), pluginInfo.getZkDataVersion());
			meta.removeMetaData(metaType, pluginInfo.getPluginPath());

			log.warn("Delete the " + pluginType.name() + " plugin: " + pluginInfo.getPluginName()
					+ ". Current running instances (if any) are not affected.");
			// Evicts the "<type>_<name>" class cache entry, the key getNewPlugin uses.
			sweepPluginCache(pluginInfo);
			return true;
		} catch (InterruptedException e) {
			log.warn("Delete plugin info from zookeeper failed.", e);
			return false;
		} catch (KeeperException e) {
			log.warn("Delete plugin info from zookeeper failed.", e);
			throw new PluginNotFoundException(pluginName);
		} catch (Exception e) {
			log.warn("Delete plugin info from metaTable failed.", e);
			throw new PluginNotFoundException(pluginName);
		}
	}

	// ------------------------ Download plugin from MetaManager to ${TMP_DIR}/.udms-plugin-cache
	@Override
	public synchronized String downloadPlugin(PluginInfo info) throws PluginPoolException {
		// Synchronized so that concurrent downloads never interleave deleting and writing the same
		// jar file.
		PluginType pluginType = info.getPluginType();
		String path = getCachedPluginPath(info);

		log.info("Downloading Plugin '" + info.getPluginName() + "' to " + path);

		File jarFile = new File(path);
		try {
			// The canonical jar path must lie inside the cache directory; a plugin name such as
			// "../x" resolves outside it and is rejected before any file is touched.
			String baseDir = new File(cachedPluginsDir).getCanonicalPath() + File.separator;
			if (!jarFile.getCanonicalPath().startsWith(baseDir)) {
				throw new PluginPoolException("Invalid plugin name: " + info.getPluginName());
			}
		} catch (IOException e) {
			throw new PluginPoolException("Failed to resolve jar path: " + path, e);
		}
		if (jarFile.exists()) {
			if (!jarFile.isFile()) {
				throw new PluginPoolException("A directory exists, whose name equals the jar path");
			}
			// At most three delete attempts: three failures leave cnt at 3 and abort, a success on
			// any attempt leaves cnt below 3.
			int cnt = 0;
			while (cnt < 3 && !jarFile.delete()) {
				++cnt;
			}
			if (cnt >= 3) {
				throw new PluginPoolException("An old jarFile cannot be deleted.");
			}
		}
		String metaType = null;
		if (pluginType == INDEX) {
			metaType = "Indexer";
		} else if (pluginType == ANALYSIS) {
			metaType = "Analyzer";
		} else {
			metaType = "Searcher";
		}

		MetaData metaData;
		try {
			metaData = meta.getMetaData(metaType, info.getPluginPath());
		} catch (Exception e) {
			throw new PluginPoolException("PluginPool receives an Exception from MetaManager.getMetadata", e);
		}
		// A missing stored jar is reported with the lookup key so the meta entry can be found.
		if (metaData == null) {
			throw new PluginPoolException("Can not get metadata of plugin: " + info.getPluginName()
					+ " (metaType='" + metaType + "', pluginPath='" + info.getPluginPath() + "')");
		}
		try {
			// The stored value is expected to be the raw jar bytes as written by addPlugin.
			byte[] jarData = (byte[]) metaData.getValue();
			FileOutputStream output = new FileOutputStream(jarFile);
			try {
				output.write(jarData);
				output.flush();
			} finally {
				output.close();
			}
			return path;
		} catch (FileNotFoundException e) {
			throw new PluginPoolException("Failed to write jar file to file system.", e);
		} catch (IOException e) {
			throw new PluginPoolException("Failed to write jar file to file system.", e);
		}
	}

	// ------------------------ Plugin Pool GetNew ------------------------------------
	public Object getNewPlugin(PluginInfo info, Object... args) throws PluginPoolException {
		// Builds a plugin by finding a public constructor whose parameter types equal the runtime
		// classes of args, using the cached class or downloading and loading the jar first.
		if (!started) {
			log.warn("PluginPool is now starting or has not started, please wait until it has started.");
			throw new PluginPoolException("PluginPool is now starting or has not started, please wait until it has started.");
		}

		String pluginName = info.getPluginName();
		// Plugins of different types may share a name, so their classes are cached by type too.
		String cacheKey = info.getPluginType() + "_" + pluginName;
		// Between a version change and the next call, a cache hit avoids both the download and
		// class loading.
		Class<?> klass = cachedPluginClasses.get(cacheKey);
		if (klass != null) { // use cache to speedup reflection
			log.debug("Use cached plugin class: " + pluginName);
		} else {
			String jarPath = null;
			try {
				jarPath = downloadPlugin(info);
			} catch (PluginPoolException e) {
				throw new PluginPoolException("Failed to load plugin to local file system.", e);
			}
			try {
				// The class is loaded from the downloaded jar by its configured class name.
				klass = ClassReloader.fromURL("file:" + jarPath, info.getClassName());
			} catch (ClassNotFoundException e) {
				throw new PluginPoolException("Can not found class " + info.getClassName() + " in "
						+ jarPath, e);
			}
			cachedPluginClasses.put(cacheKey, klass);
		}

		// Each argument must be non-null because its type comes from getClass.
		Class<?>[] argTypes = new Class<?>[args.length];
		for (int i = 0; i < args.length; ++i) {
			argTypes[i] = args[i].getClass();
			// Any Repository implementation is matched as Repository, so an analyzer constructor
			// declared (AnalysisDefinition, Repository) is found for args of an AnalysisDefinition
			// and any repository class.
			if (Repository.class.isAssignableFrom(argTypes[i])) {
				argTypes[i] = Repository.class;
			}
		}
		try {
			// getConstructor matches parameter types exactly, so apart from the Repository case an
			// argument subclass would not match a constructor declared with its superclass.
			Constructor<?> cons = klass.getConstructor(argTypes);
			return cons.newInstance(args);
		} catch (SecurityException e) {
			throw new PluginPoolException("Failed to get constructor of plugin: " + pluginName, e);
		} catch (NoSuchMethodException e) {
			throw new PluginPoolException("Failed to get constructor of plugin: " + pluginName, e);
		} catch (IllegalArgumentException e) {
			throw new PluginPoolException("Failed to new plugin: " + pluginName, e);
		} catch (InstantiationException e) {
			throw new PluginPoolException("Failed to new plugin: " + pluginName, e);
		} catch (IllegalAccessException e) {
			throw new PluginPoolException("Failed to new plugin: " + pluginName, e);
		} catch (InvocationTargetException e) {
			throw new PluginPoolException("Failed to new plugin: " + pluginName, e);
		}
	}

	/**
	 * The map is read without pluginInfosLock; the started check happens in the overload it calls.
	 */
	protected Object getNewPlugin(String pluginName, Map<String, PluginInfo> lookupInfos, Object... args) throws PluginPoolException {
		PluginInfo info = lookupInfos.get(pluginName);
		if (info == null) {
			throw new PluginPoolException("No such plugin: " + pluginName);
		}
		return getNewPlugin(info, args);
	}

	@Override
	public Indexer getNewIndexer(String pluginName, IndexDefinition indexDef) throws PluginPoolException {
		// The cast succeeds only if the loaded class implements Indexer; otherwise a
		// ClassCastException reaches the caller.
		return (Indexer) getNewPlugin(pluginName, index_pluginInfos, indexDef);
	}

	@Override
	@Deprecated
	public Analyzer getNewAnalyzer(String pluginName, AnalysisDefinition analysisDef) throws PluginPoolException {
		return (Analyzer) getNewPlugin(pluginName, analysis_pluginInfos, analysisDef);
	}

	@Override
	public Analyzer getNewAnalyzer(String pluginName, AnalysisDefinition analysisDef, Repository repository)
			throws PluginPoolException {
		// This overload builds an analyzer through a two-argument constructor with Repository as
		// the second parameter.
		return (Analyzer) getNewPlugin(pluginName, analysis_pluginInfos, analysisDef, repository);
	}

	@Override
	public Searcher getNewSearcher(String pluginName, IndexDefinition indexDef) throws PluginPoolException {
		return (Searcher) getNewPlugin(pluginName, search_pluginInfos, indexDef);
	}

	/**
	 * Reads one descriptor node, records its data version and parses the JSON into the info class
	 * for the type, treating any type other than INDEX or ANALYSIS as a searcher.
	 */
	protected PluginInfo loadPluginInfo(PluginType pluginType, String pluginInfoID) throws InterruptedException,
			KeeperException, PluginPoolException.PluginInfoNotFoundException {
		final String childPath = pluginInfoDirectories.get(pluginType) + "/" + pluginInfoID;
		// Filled by getData so the version can be stored with the descriptor for later comparison
		// and conditional delete.
		final Stat stat = new Stat();
		byte[] data;
		try {
			data = zk.retryOperation(new ZooKeeperOperation<byte[]>() {
				@Override
				public byte[] execute() throws KeeperException, InterruptedException {
					return zk.getData(childPath, false, stat);
				}
			});
		} catch (KeeperException.NoNodeException e) {
			// A missing node becomes the specific exception that refreshPluginInfo handles by
			// dropping the entry.
			throw new PluginPoolException.PluginInfoNotFoundException(pluginInfoID);
		}
		PluginInfo pluginInfo = null;
		if (pluginType == INDEX) {
			pluginInfo = new IndexerInfo();
		} else if (pluginType == ANALYSIS) {
			pluginInfo = new AnalyzerInfo();
		} else {
			pluginInfo = new SearcherInfo();
		}
		// The version is set before parsing; refreshPluginInfo compares it to decide whether the
		// class cache must be swept.
		pluginInfo.setZkDataVersion(stat.getVersion());
		pluginInfo.fromJson(data);
		return pluginInfo;
	}

	@Override
	@Deprecated
	public List<PluginInfo> getPlugins(PluginType pluginType) {
		return getPluginInfoList(pluginType);
	}

}
