/*
 * Extends Hadoop's VersionedProtocol so node objects can be served over Hadoop RPC, adding message
 * handling plus start and stop lifecycle calls.
 */
package udms.core.DIndex.protocol;

import org.apache.hadoop.ipc.VersionedProtocol;

import udms.core.DIndex.DIndexMessage;

public interface DIndexNodeProtocol extends VersionedProtocol{
	
	/**
	 * @param message the message to process
	 */
	public boolean processMessage(DIndexMessage message);
	
	public String toString();
	
	public void start();
	
	public void stop();
}
