package udms.core.utils.zookeeper;

/**
 * Checked exception thrown when no ZooKeeper session could be established.
 */
@SuppressWarnings("serial")
public class ZkConnectException extends Exception
{
	public ZkConnectException(String message)
	{
		super(message);
	}

	public ZkConnectException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
