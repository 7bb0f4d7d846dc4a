package udms.core.utils.zookeeper;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;

/**
 * Leader election among the processes that create an election for the same electionPath. Each
 * one adds an EPHEMERAL_SEQUENTIAL child under electionPath; the lowest child is the leader and
 * every other one watches the child just before its own. The callback is told when this process
 * becomes the leader and when it stops being the leader (stop() or session expiry).
 */
public class LeaderElection {
	private static Logger logger = Logger.getLogger(LeaderElection.class);

	private static final String NODE_PREFIX = "n_";

	private final ZooKeeperItf zk;
	private final String position;
	private final String electionPath;
	private final LeaderElectionCallback callback;

	private final Watcher predecessorWatcher = new PredecessorWatcher();
	private final Watcher sessionWatcher = new SessionWatcher();

	/** Name of this process's child under electionPath. */
	private String nodeName;
	private boolean leader = false;
	private boolean stopped = false;

	/**
	 * @param position
	 *            description of the position to elect, used for logging and as node data
	 */
	public LeaderElection(ZooKeeperItf zk, String position, String electionPath,
			LeaderElectionCallback callback) throws LeaderElectionSetupException,
			InterruptedException, KeeperException {
		this.zk = zk;
		this.position = position;
		this.electionPath = electionPath;
		this.callback = callback;

		try {
			ZkUtil.createPath(zk, electionPath);
		} catch (KeeperException e) {
			throw new LeaderElectionSetupException("Error creating election path "
					+ electionPath, e);
		} catch (IllegalArgumentException e) {
			throw new LeaderElectionSetupException("Invalid election path "
					+ electionPath, e);
		}

		zk.addDefaultWatcher(sessionWatcher);
		try {
			String path = zk.create(electionPath + "/" + NODE_PREFIX,
					toBytes(position), ZooDefs.Ids.OPEN_ACL_UNSAFE,
					CreateMode.EPHEMERAL_SEQUENTIAL);
			nodeName = path.substring(path.lastIndexOf('/') + 1);
			logger.info("Joined election for " + position + " as " + path);

			checkLeadership();
		} catch (KeeperException e) {
			stop();
			throw e;
		} catch (InterruptedException e) {
			stop();
			throw e;
		}
	}

	/**
	 * Leaves the election. If this process is the leader, it is deactivated before its node is
	 * removed so that the next leader never runs at the same time.
	 */
	public void stop() throws InterruptedException {
		synchronized (this) {
			if (stopped) {
				return;
			}
			stopped = true;
			zk.removeDefaultWatcher(sessionWatcher);
			if (leader) {
				deactivate();
			}
			try {
				if (nodeName != null) {
					zk.delete(electionPath + "/" + nodeName, -1);
				}
			} catch (KeeperException.NoNodeException e) {
				// already gone with the session
			} catch (KeeperException e) {
				logger.error("Error removing election node " + nodeName
						+ " for " + position, e);
			}
		}
	}

	/**
	 * Becomes the leader when this node is the lowest one, or else watches the predecessor.
	 */
	private synchronized void checkLeadership() throws KeeperException,
			InterruptedException {
		while (!stopped && !leader) {
			List<String> children = zk.getChildren(electionPath, false);
			Collections.sort(children);
			int index = children.indexOf(nodeName);
			if (index == -1) {
				// The node vanished with an expired session: this election is over.
				logger.error("Election node " + nodeName + " for " + position
						+ " no longer exists");
				return;
			}
			if (index == 0) {
				leader = true;
				logger.info("Elected as leader for " + position);
				try {
					callback.activateAsLeader();
				} catch (Exception e) {
					logger.error("Error activating as leader for " + position, e);
				}
				return;
			}
			String predecessor = electionPath + "/" + children.get(index - 1);
			if (zk.exists(predecessor, predecessorWatcher) != null) {
				return;
			}
			// The predecessor left in between: check again.
		}
	}

	private void deactivate() {
		leader = false;
		logger.info("No longer leader for " + position);
		try {
			callback.deactivateAsLeader();
		} catch (Exception e) {
			logger.error("Error deactivating as leader for " + position, e);
		}
	}

	private static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private class PredecessorWatcher implements Watcher {
		@Override
		public void process(WatchedEvent event) {
			if (event.getType() != Event.EventType.NodeDeleted) {
				return;
			}
			try {
				checkLeadership();
			} catch (KeeperException e) {
				logger.error("Error checking leadership for " + position, e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The ephemeral node is gone once the session expires, and so is the leadership. */
	private class SessionWatcher implements Watcher {
		@Override
		public void process(WatchedEvent event) {
			if (event.getType() == Event.EventType.None
					&& event.getState() == Event.KeeperState.Expired) {
				synchronized (LeaderElection.this) {
					if (leader && !stopped) {
						deactivate();
					}
				}
			}
		}
	}
}
