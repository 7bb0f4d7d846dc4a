/*
 * Tracks a collection task scheduler as a set of CollectionCounter trackers keyed by collection
 * id, plus a running total of scheduled tasks. A built-in tracker, named after the scheduler with
 * "_dynamic" appended, receives every registered subscription, and every count read and update
 * inherited from CollectionCounter is redirected to it. The inherited counters map gets its own
 * zeroed Counter per registration and records which ids are registered; the overrides here never
 * update it. Other trackers, added by registerTracker, are reached through iteration.
 */
package udms.core.process.monitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import udms.core.process.model.impl.TaskDefinition;
import udms.core.process.taskproducer.api.TaskMessage;

/**
 * Counter used by a collection task scheduler to trace all the tasks and details.
 */
public class CtsCounter extends CollectionCounter implements Iterable<CollectionCounter> {

    // key of the tracker that receives all per-subscription counts
    private final String AUTO_COLLECTION;
    
    /**
     * One tracker per collection id; both constructors insert the auto tracker first, so the
     * delegating methods can rely on finding it.
     */
    private Map<String, CollectionCounter> trackers;
    
    /**
     * Kept apart from the per-subscription counts; only the schedule methods change it.
     */
    private AtomicLong scheduleCount;
    
    private static Logger logger = Logger.getLogger(CtsCounter.class.getSimpleName());
    
    public CtsCounter(String ctsName, TaskDefinition definition) {
        super(ctsName);
        // String.valueOf turns a null name into "null_dynamic" instead of failing; a name such as
        // "cts1" gives "cts1_dynamic".
        AUTO_COLLECTION = new StringBuilder(String.valueOf(ctsName)).append("_dynamic").toString();
        trackers = new HashMap<String, CollectionCounter>();
        trackers.put(AUTO_COLLECTION, new CollectionCounter(AUTO_COLLECTION));
        // This must run after trackers holds the auto tracker, because registration adds the id to
        // it.
        registerDefinition(definition);
        scheduleCount = new AtomicLong();
    }
    
    
    public CtsCounter(String ctsName) {
        super(ctsName);
        AUTO_COLLECTION = new StringBuilder(String.valueOf(ctsName)).append("_dynamic").toString();
        trackers = new HashMap<String, CollectionCounter>();
        trackers.put(AUTO_COLLECTION, new CollectionCounter(AUTO_COLLECTION));
        scheduleCount = new AtomicLong();
    }
    
    
    public long incScheduleNum(int added) {
        // Returns the new total, so adding 3 and then 2 to a fresh counter returns 3 and then 5.
        return scheduleCount.addAndGet(added);
    }
    
    public void decScheduleNum(int num) {
        scheduleCount.addAndGet(-num);
    }
    
    public long getScheduleNum() {
        return scheduleCount.get();
    }
    
    
    public synchronized void registerDefinition(TaskDefinition definition) {
        String subscriptionId = definition.getSubscriptionId();
        // An empty id is replaced by one that the static TaskDefinition helper derives from the
        // definition; a null id throws NullPointerException at the equals call.
        if (subscriptionId.equals("")) {
            subscriptionId = TaskDefinition.getSubscriptionId(definition);
        }
        // Registering the same id twice resets its counts in both maps, because each call installs
        // new zeroed Counters.
        trackers.get(AUTO_COLLECTION).addDefinition(subscriptionId);
        counters.put(subscriptionId, new Counter());
    }
    
    public synchronized boolean unregisterDefinition(String subscriptionId) {
        // The auto tracker's entry is removed even when the result is false; the result reflects
        // only the inherited map.
        trackers.get(AUTO_COLLECTION).removeDefinition(subscriptionId);
        if (counters.remove(subscriptionId) != null) {
            return true;
        }
        return false;
    }
    
    public void registerTracker(String collectionId, Set<String> ids) {
        // If the collection id is already known, its existing tracker is kept and the new ids are
        // ignored.
        if (trackers.containsKey(collectionId)) {
            return;
        }
        // The tracker's identifier joins this scheduler's identifier and the collection id with a
        // comma, for example "cts1,colA".
        trackers.put(collectionId, new CollectionCounter(new StringBuilder(String.valueOf(identifer)).append(",").append(collectionId).toString(), ids));
    }


    @Override
    public long getCompletedNum(String subscriptionId) {
        // Reads come from the auto tracker, so an id never registered through registerDefinition
        // throws NullPointerException there.
        return trackers.get(AUTO_COLLECTION).getCompletedNum(subscriptionId);
    }


    @Override
    public long getCrashedNum(String subscriptionId) {
        return trackers.get(AUTO_COLLECTION).getCrashedNum(subscriptionId);
    }


    @Override
    public long getRunningNum(String subscriptionId) {
        return trackers.get(AUTO_COLLECTION).getRunningNum(subscriptionId);
    }


    @Override
    public void incCompletedNum(TaskMessage message, int completed) {
        trackers.get(AUTO_COLLECTION).incCompletedNum(message, completed);
    }
    
    @Override
    public void incAbandoned(TaskMessage message, int abandoned) {
        trackers.get(AUTO_COLLECTION).incAbandoned(message, abandoned);
    }

    @Override
    public void incCrashedNum(TaskMessage message, int crashed) {
        trackers.get(AUTO_COLLECTION).incCrashedNum(message, crashed);
    }
    
    @Override
    public void incCrashedNum(TaskMessage message, String errDescription, long endTime) {
        trackers.get(AUTO_COLLECTION).incCrashedNum(message, errDescription, endTime);
    }


    @Override
    public void incRunningNum(TaskMessage message) {
        trackers.get(AUTO_COLLECTION).incRunningNum(message);
    }


    @Override
    public void decRunningNum(TaskMessage message) {
        trackers.get(AUTO_COLLECTION).decRunningNum(message);
    }


    @Override
    public void decCompletedNum(TaskMessage message) {
        trackers.get(AUTO_COLLECTION).decCompletedNum(message);
    }


    @Override
    public void decCrashedNum(TaskMessage message) {
        trackers.get(AUTO_COLLECTION).decCrashedNum(message);
    }


    @Override
    public Iterator<CollectionCounter> iterator() {
        // The iteration includes the auto tracker alongside those added by registerTracker, in
        // HashMap order.
        return trackers.values().iterator();
    }


    @Override
    public Counter getWorkerCounter(String subscriptionId) {
        Counter counter = trackers.get(AUTO_COLLECTION).getWorkerCounter(subscriptionId);
        return counter;
    }
    
    @Override
    public void incWorkerNum(String subscriptionId) {
        trackers.get(AUTO_COLLECTION).incWorkerNum(subscriptionId);
    }

    @Override
    public void decWorkerNum(String subscriptionId) {
        trackers.get(AUTO_COLLECTION).decWorkerNum(subscriptionId);
    }
}
