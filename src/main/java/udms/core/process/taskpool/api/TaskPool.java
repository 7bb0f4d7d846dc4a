package udms.core.process.taskpool.api;

import org.apache.zookeeper.KeeperException;

import udms.core.process.taskpool.exception.TaskPoolException;

/**
 * Registry of subscription ids and the listener ids under each one. Observers are told when either
 * set changes. Add and delete return false when interrupted and throw TaskPoolException on other
 * failures. getListeners may return null when a subscription has no known listeners.
 */
public interface TaskPool
{
    /**
     * Add the id of a listener
     * @param subscriptionid
     * @param listenerid
     * @throws TaskPoolException
     */
    public boolean addListenerID(String subscriptionid,String listenerid)
            throws TaskPoolException, InterruptedException, KeeperException;

    /**
     * Delete the id of a listener
     * @param subscriptionid
     * @param listenerid
     * @throws TaskPoolException
     */
    public boolean deleteListenerID(String subscriptionid,String listenerid)
            throws TaskPoolException;

    /**
     * Add the id of a subscription
     * @param subscriptionid
     * @throws TaskPoolException
     */
    public boolean addSubscriptionID(String subscriptionid)
            throws TaskPoolException;

    /**
     * Delete the id of a subscription
     * @param subscriptionid
     * @throws TaskPoolException
     */
    public boolean deleteSubscriptionID(String subscriptionid)
            throws TaskPoolException;

    /**
     * Get the registered listeners of the given subscription
     * @param subscriptionid
     */
    public String[] getListeners(String subscriptionid);

    /**
     * Used when a subscription changed
     * @param ob
     */
    public void addSuscriptionObserver(SubscriptionObserver ob);

    /**
     * Used when a listener changed
     * @param subscriptionid
     * @param ob
     */
    public void addListenerObserver(String subscriptionid,ListenerObserver ob);

    /**
     * delete the Observer
     * @param ob
     */
    public void deleteSubscriptionObserver(SubscriptionObserver ob);
    
    /**
     * delete the Observer
     * @param ob
     */
    public void deleteListenerObserver(String subid,ListenerObserver ob);

}
