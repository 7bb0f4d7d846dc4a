/*
 * Callback that receives the whole current list of subscription ids after that list changes.
 */
package udms.core.process.taskpool.api;

import java.util.List;

public interface SubscriptionObserver {
	public void subscriptionsChanged(List<String> subscriptionIds);
}
