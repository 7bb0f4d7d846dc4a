package udms.core.DIndex.log.api;

import java.io.IOException;
import java.util.List;

import udms.core.DIndex.log.impl.DIndexLogMessage;

/**
 * Returns the logged operations for a shard whose commit failed, so they can be replayed.
 */
public interface IRecoveryHandle {
	/**
	 * try to resume the shard when committed is fail
	 * @param shard
	 * @return
	 * @throws IOException
	 */
	List<DIndexLogMessage> getRecoveryOperations(String shard)  throws IOException; 
}
