package udms.core.utils.zookeeper;

import org.apache.zookeeper.KeeperException;

/**
 * A unit of ZooKeeper work that {@link ZooKeeperItf#retryOperation} may run more than once.
 */
public interface ZooKeeperOperation<T> {
	public T execute() throws KeeperException, InterruptedException;
}
