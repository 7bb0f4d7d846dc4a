/*
 * Stores subscription and listener ids as ZooKeeper nodes under a root path and tells registered
 * observers when they change. Each subscription is a persistent node and each listener is an
 * ephemeral child of it. The listener ids this instance adds are also kept in a local map, and
 * getListeners reads only that map, never ZooKeeper. Observers are run by the inner
 * ObserverManager. The watchers and the add methods record pending work under one lock. A
 * background thread started by start() then reads the children again, sets the one-shot watches
 * again and calls the observers, so change notifications need start() first.
 */
package udms.core.process.taskpool.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.ConnectionLossException;
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.KeeperException.NodeExistsException;
import org.apache.zookeeper.KeeperException.NotEmptyException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.data.Stat;

import udms.core.process.taskpool.api.ListenerObserver;
import udms.core.process.taskpool.api.SubscriptionObserver;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskpool.exception.TaskPoolException;
import udms.core.utils.zookeeper.ZkUtil;
import udms.core.utils.zookeeper.ZooKeeperItf;
import udms.core.utils.zookeeper.ZooKeeperOperation;

public class BaseTaskPool implements TaskPool {
	/**
	 * Listener ids per subscription id, filled only by this instance's add and delete calls. The
	 * HashMap and its lists are used without any locking.
	 */
	private Map<String,List<String>> subscriptionmaps = new HashMap<String,List<String>>();
	private ObserverManager obmanager = new ObserverManager();	
	private ZooKeeperItf zk;
	//the parent node of the subscription ids
	private String watchpath = "/udms/subscription";
	/**
	 * Prefix for child paths: the root /udms/subscription and subscription s1 give
	 * /udms/subscription/s1.
	 */
	private String watchpathslash = watchpath + "/";
	private static final Logger logger = Logger.getLogger(BaseTaskPool.class);
	
	/**
	 * Calls ZkUtil.createPath on the root so that later creates have a parent node.
	 */
	public BaseTaskPool(ZooKeeperItf zk) throws InterruptedException, KeeperException {
		this.zk = zk;
		ZkUtil.createPath(this.zk, watchpath);
	}

	/**
	 * Uses rootpath instead of the default root. A trailing slash on it would put a double slash
	 * into every child path, because watchpathslash adds one.
	 */
	public BaseTaskPool(ZooKeeperItf zk,String rootpath) throws InterruptedException, KeeperException {
		this.zk = zk;
		// watchpath belongs to this instance, so other instances keep their own root.
		watchpath = rootpath;
		watchpathslash = watchpath + "/";
		ZkUtil.createPath(this.zk, watchpath);
	}
	
	/**
	 * Must run before observers get any change, because it starts the notification thread and
	 * registers the reconnect watcher.
	 */
	public void start() throws InterruptedException {
		logger.info("Begin to start TaskPool.");
		obmanager.start();
		logger.info("TaskPool has started.");
	}
	
	public void stop() throws InterruptedException {
		logger.info("Begin to stop TaskPool.");
		obmanager.shutdown();
		logger.info("TaskPool has already stop.");
	}
	
	/**
	 * For example, s1 and l7 under the default root give /udms/subscription/s1/l7.
	 */
	public String getListenerIdPath(String subscriptionid, String listenerid) {
		return watchpathslash + subscriptionid + "/" + listenerid;
	}
	
	/**
	 * Checks only whether the node is there; the false argument sets no watch.
	 */
	private boolean subscriptionExist(final String subscriptionId)
			throws InterruptedException, KeeperException {
		final String path = getSubscriptionPath(subscriptionId);
		return zk.retryOperation(new ZooKeeperOperation<Boolean>() {
			public Boolean execute() throws KeeperException, InterruptedException {
				if (zk.exists(path, false) != null) {
					return true;
				} else {
					return false;
				}
			}
		});
	}

	/**
	 * Listener nodes are ephemeral, so ZooKeeper removes them when this client's session ends. The
	 * id cached in subscriptionmaps stays.
	 */
	public boolean addListenerID(final String subscriptionId, final String listenerid)
			throws TaskPoolException {
		// A missing subscription and a failed check both leave through the catch below, as a
		// TaskPoolException whose cause is the original throwable.
		try {
			if (!subscriptionExist(subscriptionId)) {
				throw new TaskPoolException("The SubscritpionId dose not exist.");
			}
		} catch (Throwable t) {
			logger.info("error in judge the existence of subscription: " + subscriptionId);
			throw new TaskPoolException(
					"can't judge the existence of subscriptionid: " + subscriptionId, t);
		}
		// The cache list is created on first use, even if the node creation below then fails.
		List<String> lis = subscriptionmaps.get(subscriptionId);
		if (lis == null) {
			lis = new ArrayList<String>();
			subscriptionmaps.put(subscriptionId, lis);
		}
		final String path = getListenerIdPath(subscriptionId, listenerid);
		try {
			zk.retryOperation(new ZooKeeperOperation<String>() {

				public String execute() throws KeeperException, InterruptedException {
					// The node has no data and an open ACL.
					return zk.create(path, null, Ids.OPEN_ACL_UNSAFE,
							CreateMode.EPHEMERAL);
				}
				
			});
			// The id is cached only after the node exists, so a failed create leaves the list
			// unchanged.
			lis.add(listenerid);
			return true;
		} catch (NoNodeException e) {
			throw new TaskPoolException("when create node:" + path
					+ ",the subscriptionId dose not exist.", e);
		} catch (NodeExistsException e) {
			// An existing node counts as success. The id is appended only if not already cached.
			if (!lis.contains(listenerid)) lis.add(listenerid);
			return true;
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so the caller can see it, and reports false.
			Thread.currentThread().interrupt();
			return false;
		} catch (KeeperException e) {
			throw new TaskPoolException("error in create the node of listenerId:"
					+ listenerid, e);
		}
	}

	public boolean deleteListenerID(String subscriptionId, final String listenerid)
			throws TaskPoolException {
		final String path = getListenerIdPath(subscriptionId, listenerid);
		// The cache is updated before ZooKeeper. If there is no list, a throwaway one makes the
		// remove do nothing. A failed delete below still leaves the id out of the cache.
		List<String> lis = subscriptionmaps.get(subscriptionId);
		if (lis == null) {
			lis = new ArrayList<String>();
		}
		lis.remove(listenerid);
		try {
			// deepDelete also removes any children, and it counts an already missing node as
			// success.
			return deepDelete(path);
		} catch (InterruptedException e) {
			logger.info("delete the listenerId of " + listenerid + " in subscription:" + subscriptionId);
			return false;
		} catch (KeeperException e) {
			throw new TaskPoolException("error in delete the listenerId:"
					+ listenerid + " in subscription:" + subscriptionId, e);
		}
	}

	public String getSubscriptionPath(String subscriptionId) {
		return watchpathslash+subscriptionId;
	}
	
	/**
	 * Subscription nodes are persistent, so unlike listener nodes they outlive the session.
	 */
	public boolean addSubscriptionID(final String subscriptionId)
			throws TaskPoolException {
		logger.info("begin to add subscriptionId:" + subscriptionId);
		final String path=getSubscriptionPath(subscriptionId);
		try {
			zk.retryOperation(new ZooKeeperOperation<String>(){

				public String execute() throws KeeperException,
						InterruptedException {
					return zk.create(path, null, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				}
				
			});
			
		} catch (NodeExistsException e) {
			logger.warn("the subscription path:" + path+" has already exists.");
			// An existing node keeps any cached listener list.
			if (!subscriptionmaps.containsKey(subscriptionId)) subscriptionmaps.put(subscriptionId, new ArrayList<String>());
			return true;
		} catch (InterruptedException e) {
			logger.info("add the subscriptionId:" + subscriptionId + " failed.");
			return false;
		} catch (KeeperException e) {
			throw new TaskPoolException("error in add the subscriptionId:" + subscriptionId + " failed.", e);
		}
		// A fresh create resets the cache to an empty list, replacing any list left over for this
		// id.
		subscriptionmaps.put(subscriptionId, new ArrayList<String>());
		logger.info("add subscription:" + subscriptionId + " successfully.");
		return true;
	}
	
	public boolean deleteSubscriptionID(String subscriptionId)
			throws TaskPoolException {
		String path = getSubscriptionPath(subscriptionId);
		// The cache entry is removed first, so it is gone even when the ZooKeeper delete below
		// fails or is interrupted.
		subscriptionmaps.remove(subscriptionId);
		boolean res;
		try {
			res = deepDelete(path);
		} catch (InterruptedException e) {
			logger.info("delete the subscriptionId:" + subscriptionId + " failed.");
			return false;
		} catch (KeeperException e) {
			throw new TaskPoolException("error in delete the subscriptionId:"
					+ subscriptionId, e);
		}
		if (res)
			logger.info("delete the Subscriptionid:" + subscriptionId + " successfully.");
		else
			logger.info("delete the Subscriptionid:" + subscriptionId + " failed.");
		return res;
	}

	/**
	 * Deletes path at any version (-1) and makes up to four passes (trycount 0 to 3). When
	 * ZooKeeper reports the node as not empty, it deletes the children recursively and tries
	 * again. For example, a node with two children gets NotEmpty on pass one and its children are
	 * deleted; pass two deletes the node, and pass three returns true at the top. A missing node
	 * counts as success and other KeeperExceptions propagate. The method returns false only if
	 * children are still there on every pass.
	 */
	private boolean deepDelete(final String path)
			throws InterruptedException, KeeperException {
		int trycount = 0;
		boolean success = false;
		do {
			// A delete that succeeds on the last pass skips this check and leaves through the
			// final return of success instead.
			if (success) {
				return true;
			}
			boolean removechild = false;
			try {
				zk.retryOperation(new ZooKeeperOperation<Object>(){

					public Object execute() throws KeeperException,
							InterruptedException {
						zk.delete(path, -1);
						return null;
					}
					
				});
				success = true;
			} catch (NoNodeException e) {
				logger.warn("deepDelete The subscription path : " + path
						+ " dose not exist");
				return true;
			} catch (NotEmptyException e1) {
				logger.warn("The subscritpion path has child node");
				removechild = true;
			}
			if (removechild) {
				zk.retryOperation(new ZooKeeperOperation<Object>(){

					public Object execute() throws KeeperException,
							InterruptedException {
						List<String> childs;
						try {
							// No watch is set. If the node was removed meanwhile, this pass ends
							// quietly and the next delete sees NoNode and returns true.
							childs = zk.getChildren(path, false);
						} catch (NoNodeException e) {
							//if others have deleted this node(path), ignore it.
							return null;
						}
						for (String child : childs) {
							try {
							    logger.info("delete the sub node of " + path + ", " + child);
								// Recurses into each child; a child that was removed meanwhile is
								// skipped.
								deepDelete(path + "/" + child);
							} catch (NoNodeException e2) {
							}
						}
						return null;
					}
					
				});
			}
			++trycount;
		} while (trycount <= 3);
		return success;
	}

	/**
	 * Reads only the cache. Returns null, not an empty array, when the subscription is unknown or
	 * has no cached listeners.
	 */
	public String[] getListeners(String subscriptionID) {
		List<String> ids = subscriptionmaps.get(subscriptionID);
		if (ids == null || ids.isEmpty())
			return null;
		return ids.toArray(new String[0]);
	}	
	
	/**
	 * The observer's first call comes from the ObserverManager thread, not from this thread.
	 */
	public void addSuscriptionObserver(SubscriptionObserver ob) {
		obmanager.addSubscriptionObserver(ob);
	}

	/**
	 * Unlike subscription observers, the first call here happens on the caller's thread before
	 * this method returns.
	 */
	public void addListenerObserver(String subscriptionid,ListenerObserver ob) {
		obmanager.addListenerObserver(subscriptionid,ob);
	}
	
	public void deleteSubscriptionObserver(SubscriptionObserver ob) {
		obmanager.deleteSubscriptionObserver(ob);
	}
	
	public void deleteListenerObserver(String subid, ListenerObserver ob) {
		obmanager.deleteListenerObserver(subid, ob);
	}
	
	/**
	 * On reconnect (SyncConnected with no node event), marks the subscription list and every
	 * subscription that has listener observers for a refresh. The refresh reads the children again
	 * and sets fresh watches.
	 */
	private class ObMConnectStateWatcher implements Watcher {
	    
	    private final ObserverManager obm;

	    public ObMConnectStateWatcher(ObserverManager obm) {
	        this.obm = obm;
	    }
	    
        public void process(WatchedEvent event) {
            if (event.getType() == Watcher.Event.EventType.None &&
                    event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                obm.notifyAllObsers();
            } 
        }
	}
	
	/**
	 * Watchers and the add and notify methods record pending work in subscriptionChanged and
	 * listenerchangedsub under change_lock, then wake the thread. run() takes that work, reads
	 * from ZooKeeper and calls the observers. change_lock also guards both observer collections,
	 * so observers are called while the lock is held.
	 */
	private class ObserverManager implements Runnable {
		private SubscriptionObservers subscriptionobs = new SubscriptionObservers();
		private Map<String, ListenerIdObservers> listeneridobs = new HashMap<String, ListenerIdObservers>();
        private Object change_lock = new Object();
		private volatile boolean subscriptionChanged = false;
		private volatile boolean stop;
		private Thread thread = null;
		private ObMConnectStateWatcher watcher;
		
		/**
		 * Subscription ids whose listener list must be read again on the next pass.
		 */
		private HashSet<String> listenerchangedsub;
		
		private ObserverManager() {
		    watcher = new ObMConnectStateWatcher(this);
			listenerchangedsub = new HashSet<String>();
		}
		
		public void start() throws InterruptedException {
		    logger.info("Begin to start ObserverManager.");
			stop = false;
			// A thread from an earlier start is interrupted and joined first, so this manager runs
			// one loop at a time.
			if(thread != null) {
				thread.interrupt();
				thread.join();
			}
			thread = new Thread(this, "ObserverManager thread");
			thread.start();
			// Registers the reconnect watcher; each start passes the same watcher instance again.
			zk.addDefaultWatcher(watcher);
			logger.info("ObserverManager has already start");
		}
		
		public void shutdown() throws InterruptedException {
		    logger.info("begin to stop ObserverManager.");
		    // Set before the interrupt so the loop condition also ends the thread; the interrupt
		    // breaks the wait in run().
		    stop = true;
		    if(thread == null || !thread.isAlive()) {
		        return;
		    }
		    thread.interrupt();
		    thread.join();
			logger.info("ObserverManager has already stop");
		}
		
        public void notifyAllObsers() {
            synchronized (change_lock) {
                subscriptionChanged = true;
                for(String sub: listeneridobs.keySet()) {
                    listenerchangedsub.add(sub);
                }
                change_lock.notifyAll();
            }
        }
		
		/**
		 * Setting subscriptionChanged makes the thread refresh the list and, if the read succeeds,
		 * notify every subscription observer, the new one included.
		 */
		public void addSubscriptionObserver(SubscriptionObserver ob) {
			synchronized (change_lock) {
				subscriptionobs.addsubscription(ob);
				subscriptionChanged = true;
				change_lock.notifyAll();
			}
		}
		
		public void deleteSubscriptionObserver(SubscriptionObserver ob) {
			synchronized (change_lock) {
				if (subscriptionobs != null) {
					subscriptionobs.deletesubscription(ob);
				}
			}
		}
		
		public void notifySubscriptionObserver() {
			synchronized (change_lock) {
				subscriptionChanged = true;
				change_lock.notifyAll();
			}
		}
		
		public void addListenerObserver(String sub, ListenerObserver ob) {
			synchronized (change_lock) {
				ListenerIdObservers obs = listeneridobs.get(sub);
				if (obs == null) {
					obs = new ListenerIdObservers(sub);
					obs.addlisteneridob(ob);
					listeneridobs.put(sub, obs);
				} else {
					obs.addlisteneridob(ob);
				}
				// Runs on the caller's thread, under the lock, so the new observer gets the current
				// list at once.
				obs.notifyObserver(ob);
			}
		}
		
		/**
		 * When no observers remain, the entry is dropped. Later changes to that subscription are
		 * then skipped in run(), though its ZooKeeper watch may still fire.
		 */
		public void deleteListenerObserver(String sub, ListenerObserver ob) {
			synchronized (change_lock) {
				ListenerIdObservers obs = listeneridobs.get(sub);
				if (obs != null) {
					obs.deletelisteneridob(ob);
					if (obs.isEmpty()) listeneridobs.remove(sub);
				}
			}
		}
		
		public void notifyListenerObserver(String sub) {
			synchronized (change_lock) {
				listenerchangedsub.add(sub);
				change_lock.notifyAll();
			}
		}
		
		/**
		 * Each pass takes the changed set, then, holding change_lock, refreshes the subscription
		 * list if marked and each changed subscription. Observers are notified only when refresh
		 * returns true. The loop then waits until more work is marked.
		 */
		@Override
		public void run() {
		    try{
		    //main loop
    		    while (!stop && !Thread.interrupted()) {
    				//copy the changed listenerId subscription 
    		        Set<String> changedsub;
    		        synchronized(change_lock) {
    		        	// Work marked after this copy stays in listenerchangedsub for the next
    		        	// pass.
    		        	changedsub = new HashSet<String>(listenerchangedsub);
    		        	listenerchangedsub.clear();
    		        }
    		        try {
    		        synchronized(change_lock) {
    		        if (subscriptionChanged) {
    		            // Cleared before the refresh, so a failed read is not retried until new
    		            // work is marked.
    		            subscriptionChanged = false;
    		            boolean notify = subscriptionobs.refresh();
    		            if (notify) {
    		                logger.info("should notfity subscriptionObs");
    		                subscriptionobs.notifyObservers();
    		            }
    		        }
    		        for (String sub : changedsub) {
    		            ListenerIdObservers obs = listeneridobs.get(sub);
    		            if (obs != null) {
    		                boolean notify = obs.refresh();
    		                if (notify)
    		                    obs.notifyObservers();
    		            }
    		        }
    		        }
    		        } catch (ConnectionLossException e) {
    		            // The SyncConnected event marks every observer set again, so this pass waits
    		            // for it.
    		            logger.warn("lost the connect, observaermanager wati until the connection is ok");
    		        }
    		        synchronized(change_lock) {
                        // The while loop guards against spurious wakeups and passes straight
                        // through if work was marked during the pass.
                        while(!subscriptionChanged && listenerchangedsub.isEmpty()) {
                            change_lock.wait();
                        }
    		        }
    		    }
		    } catch (ConnectionLossException e) {
		        logger.warn("lost the connect, observaermanager wati until the connection is ok");
		    } catch(InterruptedException e) {
		        // An interrupt, from shutdown or a new start, ends the thread with the flag set
		        // again.
		        Thread.currentThread().interrupt();
			} catch(Throwable t) {
			    // Any other throwable ends the thread after it is logged, including a runtime
			    // exception from an observer callback.
			    logger.error("some thing happen in the observermanager thread", t);
			}
		}		
		
		/**
		 * Holds one subscription's listener observers and the last child list read for it.
		 * listenerids stays null until the first refresh, which lets notifyObserver tell a first
		 * load from a change.
		 */
		private class ListenerIdObservers {
			private HashSet<ListenerObserver> listeneridobs;
			private String subscriptionid;			
			private List<String> listenerids;
			private ListenerIdWatcher watcher;
			
			public ListenerIdObservers(String sub) {
				listeneridobs = new HashSet<ListenerObserver>();
				subscriptionid = sub;
				watcher = new ListenerIdWatcher(subscriptionid, ObserverManager.this);
			}
			
			/**
			 * ZooKeeper watches fire only once, so each refresh sets the watch again by passing it
			 * to getChildren. It returns true even when the children did not change.
			 */
			public boolean refresh() throws KeeperException, InterruptedException {
				Stat stat = new Stat();
				try {
					listenerids = zk.getChildren(watchpathslash
							+ subscriptionid, watcher, stat);
					return true;
				} catch (NoNodeException exception) {
					logger.warn("the subscription : " + subscriptionid
							+ " has not been created yet");
					// An exists watch on the missing node makes its later creation fire
					// NodeCreated, which ListenerIdWatcher turns into a refresh.
					zk.exists(watchpathslash + subscriptionid, watcher);
					listenerids = Collections.emptyList();
					// Returning false keeps observers from being sent the empty list.
					return false;
				}
			}
			
			public void notifyObservers() {
				for (ListenerObserver obs : listeneridobs) {
					obs.listeneridsChanged(listenerids);
				}
			}
			
			/**
			 * A list already loaded is sent as listeneridsChanged. Otherwise the list is read here
			 * on the caller's thread and sent as listeneridsLoaded, empty if the subscription node
			 * is missing. If the read fails, the observer gets nothing until a later change.
			 */
			public void notifyObserver(ListenerObserver observer) {
				if (listenerids != null) {
					observer.listeneridsChanged(listenerids);
				} else {
					try {
						refresh();
					} catch(Exception e) {
						logger.error("Exception thrown when notify observer: " + e.getMessage());
						return;
					}
					observer.listeneridsLoaded(listenerids);
				}
			}
			
			public void addlisteneridob(ListenerObserver ob) {
				listeneridobs.add(ob);
			}
			
			public void deletelisteneridob(ListenerObserver ob) {
				listeneridobs.remove(ob);
			}
			
			public boolean isEmpty() {
				return listeneridobs.isEmpty();
			}
		}
		
		/**
		 * Works like ListenerIdObservers, but for the children of the root path.
		 */
		private class SubscriptionObservers {
			private HashSet<SubscriptionObserver> subscriptionObs;
			private SubscriptionWatcher watcher;
			private List<String> subscriptions;
			
			public SubscriptionObservers() {
				subscriptionObs = new HashSet<SubscriptionObserver>();
				watcher = new SubscriptionWatcher(ObserverManager.this);
			}
			
			public void addsubscription(SubscriptionObserver ob) {
				subscriptionObs.add(ob);
			}
			
			public void deletesubscription(SubscriptionObserver ob) {
				subscriptionObs.remove(ob);
			}
			
			public boolean refresh() throws KeeperException, InterruptedException {
				logger.info("reach refresh of subobsevers");
				Stat stat = new Stat();
				try {
					subscriptions = zk.getChildren(watchpath, watcher, stat);
					logger.info("subscriptionids num is : " + subscriptions.size());
					for(String sub : subscriptions) {
					    logger.info("subscription : " + sub);
					}
					return true;
				} catch (NoNodeException exception) {
					logger.warn("the parant node of subscriptions has not been created yet");
					// An exists watch on the missing root; SubscriptionWatcher acts only on child
					// changes, so this event alone marks no refresh.
					zk.exists(watchpath, watcher);
					subscriptions = Collections.emptyList();
					return false;
				}
			}
			
			public void notifyObservers() {
				for (SubscriptionObserver ob : subscriptionObs) {
					ob.subscriptionsChanged(subscriptions);
				}				
			}
		}
	}
	
	private class SubscriptionWatcher implements Watcher {
		private ObserverManager obm;
		
		public SubscriptionWatcher(ObserverManager obm) {
			this.obm = obm;
		}
		
		/**
		 * Only NodeChildrenChanged on the root marks the subscription list for a refresh; other
		 * event types are ignored.
		 */
		public void process(WatchedEvent event) {
			if (event.getType() != Watcher.Event.EventType.None
					&& event.getType() == Watcher.Event.EventType.NodeChildrenChanged) {
				logger.info(watchpath + ",s childnodes changed.");
				obm.notifySubscriptionObserver();
			}
		}		
	}

	/**
	 * Each ListenerIdObservers has one of these, bound to its subscription id.
	 */
	private class ListenerIdWatcher implements Watcher {
		private ObserverManager _obm;
		private String _sub;
		public ListenerIdWatcher(String sub, ObserverManager obm) {
			_obm = obm;
			_sub = sub;
		}
		
		/**
		 * Child changes under this subscription, and its creation (refresh() watches a missing
		 * subscription with exists), trigger a refresh of its listener list.
		 */
		public void process(WatchedEvent event) {
			if (event.getType() == Watcher.Event.EventType.NodeChildrenChanged
					|| event.getType() == Watcher.Event.EventType.NodeCreated) {
				_obm.notifyListenerObserver(_sub);
			}			
		}
	}
	
}
