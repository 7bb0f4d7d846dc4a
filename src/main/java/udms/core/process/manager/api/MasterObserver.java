/*
 * Callbacks for a master's info changing and for the master going down.
 */
package udms.core.process.manager.api;

public interface MasterObserver {
	public void masterChanged(String info);
	public void masterDown();
}
