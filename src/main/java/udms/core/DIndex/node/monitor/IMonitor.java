/*
 * Contract for a monitor that starts watching a source path with a protocol handle and can later
 * be stopped.
 */
package udms.core.DIndex.node.monitor;

import udms.core.DIndex.protocol.InteractionProtocol;

public interface IMonitor {

	public void startMonitoring(String sourcePath,
			InteractionProtocol _protocol);

	public void stopMonitoring();
}
