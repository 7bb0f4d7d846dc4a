/*
 * Describes a control command for one subscription, with its destination and serial number.
 */
package udms.core.process.scheduler.api;

public interface ControlMessage
{
	public String getDestination();
	public String getSubscriptionId();
	public int getSerialNum();
	public ControlCommand getCommand();
}
