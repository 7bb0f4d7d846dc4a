/*
 * A checked exception carrying a message and its underlying cause.
 */
package udms.core.utils.zookeeper;

@SuppressWarnings("serial")
public class LeaderElectionSetupException extends Exception
{
	public LeaderElectionSetupException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
