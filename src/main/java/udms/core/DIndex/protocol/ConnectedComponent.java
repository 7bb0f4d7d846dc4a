/*
 * Declares a two-method contract, reconnect and disconnect, for components.
 */
package udms.core.DIndex.protocol;

public interface ConnectedComponent {

	public void reconnect();

	public void disconnect();
}
