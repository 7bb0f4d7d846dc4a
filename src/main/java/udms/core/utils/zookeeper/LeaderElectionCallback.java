package udms.core.utils.zookeeper;

/**
 * Either transition may throw any exception to the caller.
 */
public interface LeaderElectionCallback {
	/** Called when the node becomes the leader */
	public void activateAsLeader() throws Exception;

	/** Called when the node stops being the leader  */
	public void deactivateAsLeader() throws Exception;
}
