package udms.core.utils.zookeeper;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

/**
 * The ZooKeeper calls used by UDMS. The methods with a boolean watch flag set the watch on the
 * default watchers registered with {@link #addDefaultWatcher(Watcher)}, which also receive the
 * connection state events of the session.
 */
public interface ZooKeeperItf {

	public String create(String path, byte[] data, List<ACL> acl,
			CreateMode createMode) throws KeeperException, InterruptedException;

	public void delete(String path, int version) throws KeeperException,
			InterruptedException;

	public Stat exists(String path, boolean watch) throws KeeperException,
			InterruptedException;

	public Stat exists(String path, Watcher watcher) throws KeeperException,
			InterruptedException;

	public List<String> getChildren(String path, boolean watch)
			throws KeeperException, InterruptedException;

	public List<String> getChildren(String path, Watcher watcher)
			throws KeeperException, InterruptedException;

	public List<String> getChildren(String path, Watcher watcher, Stat stat)
			throws KeeperException, InterruptedException;

	/** stat may be null. */
	public byte[] getData(String path, boolean watch, Stat stat)
			throws KeeperException, InterruptedException;

	/** stat may be null. */
	public byte[] getData(String path, Watcher watcher, Stat stat)
			throws KeeperException, InterruptedException;

	public Stat setData(String path, byte[] data, int version)
			throws KeeperException, InterruptedException;

	/**
	 * Runs the operation, running it again when the connection to ZooKeeper is lost.
	 */
	public <T> T retryOperation(ZooKeeperOperation<T> operation)
			throws KeeperException, InterruptedException;

	public void addDefaultWatcher(Watcher watcher);

	public void removeDefaultWatcher(Watcher watcher);

	/** Closes the session. */
	public void close();
}
