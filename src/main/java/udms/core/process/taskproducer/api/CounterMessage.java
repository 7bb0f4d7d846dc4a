package udms.core.process.taskproducer.api;

/**
 * description : counter message used for statistics remaining amount of task according to subscriptionId
 */
public interface CounterMessage {
	
	/**
	 * get subscription id
	 * @return
	 */
	public String getSubscriptionId();
	
	/**
	 * get counter message id, usually equal to subscription id.
	 * @return
	 */
	public String getCounterId();

}
