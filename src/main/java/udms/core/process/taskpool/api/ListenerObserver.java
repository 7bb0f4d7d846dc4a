/*
 * Callbacks that receive a subscription's list of listener ids, either on first load or after a
 * change.
 */
package udms.core.process.taskpool.api;

import java.util.List;

public interface ListenerObserver {
	public void listeneridsLoaded(List<String> listenerIds);
	
	public void listeneridsChanged(List<String> listenerIds);
}
