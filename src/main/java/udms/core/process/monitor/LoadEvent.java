/*
 * Carries one load count for a subscription and cts name.
 */
package udms.core.process.monitor;

import udms.core.process.model.api.Subscription;

public class LoadEvent
{
	private Subscription subscription;
	private String ctsName;
	private long num;

	public LoadEvent(Subscription subscription, String ctsName, long num)
	{
		this.subscription = subscription;
		this.ctsName = ctsName;
		this.num = num;
	}

	public Subscription getSubscription()
	{
		return subscription;
	}

	public String getCtsName()
	{
		return ctsName;
	}

	public int getNum()
	{
		// The stored long is cast, so counts outside int range are truncated.
		return (int) num;
	}
}
