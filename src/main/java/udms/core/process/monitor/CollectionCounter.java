/*
 * Keeps one Counter per subscription id for a single collection, stored in a map, and writes them
 * out as an HBase row. Message-driven calls look up the counter by the message's subscription id
 * and adjust it, and getter calls read by id. Every lookup expects the id to have been added
 * first, through a constructor or addDefinition. getCountersPut and updatePuts write a row keyed
 * by the identifier with one COUNTER column per id, and toString prints the same counts as a
 * fixed-width table.
 */
package udms.core.process.monitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.utils.HBaseTableFactory;

/**
 * A counter for track a collection, contains multiple subcription, each of the subscription is 
 * considered as a counter.
 * 
 * @see udms.core.process.monitor.Counter
 *
 */
public class CollectionCounter implements TaskCounter, Serializable {
    
    /**
     * Map from subscription id to its counts; CtsCounter also puts and removes entries here
     * directly from its synchronized register methods.
     */
    protected Map<String, Counter> counters;
    /**
     * Used as the HBase row key and the table title; CtsCounter also puts it at the front of its
     * tracker identifiers.
     */
    protected final String identifer;
    
    public CollectionCounter(String identifer) {
        counters = new HashMap<String, Counter>();
        this.identifer = identifer;
    }
    
    /**
     * Each id in the set gets its own zeroed Counter, and a set cannot repeat an id, so there is
     * exactly one counter per id.
     */
    public CollectionCounter(String identifer, Set<String> ids) {
        counters = new HashMap<String, Counter>();
        this.identifer = identifer;
        for (String subscriptionId : ids) {
            counters.put(subscriptionId, new Counter());
        }
    }
    
    /**
     * add a definition to the counters
     * 
     * @param subscriptionId
     */
    protected void addDefinition(String subscriptionId) {
        // A null id is ignored; an id already present gets a fresh zeroed Counter, and its
        // previous counts are discarded.
        if (null != subscriptionId) {
            counters.put(subscriptionId, new Counter());
        }
    }
    
    /**
     * remove the subcription id from the counter
     * 
     * @param subscriptionId
     */
    protected void removeDefinition(String subscriptionId) {
        if (null != subscriptionId) {
            counters.remove(subscriptionId);
        }
    }

    /**
     * add a definition
     * 
     * @param subscriptionId
     */
    protected void addDefinition(String subscriptionId, Counter counter) {
        // Unlike the one-argument form, this makes no null check, and it replaces any existing
        // counter for the id with the given one.
        counters.put(subscriptionId, counter);
    }
    
    @Override
    public long getCompletedNum(String subscriptionId) {
        // The id must already be registered; for an unknown id the lookup returns null and this
        // call throws NullPointerException.
        return counters.get(subscriptionId).getCompleted();
    }

    @Override
    public long getCrashedNum(String subscriptionId) {
        return counters.get(subscriptionId).getCrashed();
    }
    
    @Override
    public long getRunningNum(String subscriptionId) {
        return counters.get(subscriptionId).getRunning();
    }

    @Override
    public void incCompletedNum(TaskMessage message, int completed) {
        // Increments are routed by the message's subscription id, and the same rule applies: that
        // id must be registered.
        counters.get(message.getSubscriptionId()).incCompleted(completed);
    }
    
    @Override
    public void incCrashedNum(TaskMessage message, int crashed) {
        counters.get(message.getSubscriptionId()).incCrashed(crashed);
    }
    
    @Override
    public void incCrashedNum(TaskMessage message, String errDescription, long endTime) {
        // The crash reason and end time are passed on, but Counter's three-argument incCrashed
        // only adds one to the crashed count.
        counters.get(message.getSubscriptionId()).incCrashed(message.getCdsId(), 
                errDescription, endTime);
    }
    
    @Override
    public void incRunningNum(TaskMessage message) {
        // A batch size of zero or less counts as one task, so a batch of 5 adds 5 and a size of 0
        // adds 1; decRunningNum applies the same rule, so a matching pair cancels out.
        int size = message.getBatchSize();
        counters.get(message.getSubscriptionId()).incRunning(size > 0 ? size : 1);
    }

    @Override
    public void decRunningNum(TaskMessage message) {
        int size = message.getBatchSize();
        counters.get(message.getSubscriptionId()).decRunning(size > 0 ? size : 1);
    }

    @Override
    public void decCompletedNum(TaskMessage message) {
        
    }

    @Override
    public void decCrashedNum(TaskMessage message) {
        
    }
    
    @Override
    public void incAbandoned(TaskMessage message, int abandoned) {
        counters.get(message.getSubscriptionId()).incAbandoned(abandoned);
    }

    @Override
    public Counter getWorkerCounter(String subscriptionId) {
        // Returns the live Counter object, so changes made through it show in this collection's
        // counts; returns null for an unknown id.
        return counters.get(subscriptionId);
    }
    
    public void incWorkerNum(String subscriptionId) {
        counters.get(subscriptionId).incWorkerNum();
    }

    public void decWorkerNum(String subscriptionId) {
        counters.get(subscriptionId).decWorkerNum();
    }

    @Override
    public String getCounterKey() {
        return identifer;
    }

    @Override
    public Put getCountersPut() {
        // With no subscriptions there is nothing to write, so this returns null instead of an
        // empty Put.
        if (counters.size() == 0) {
            return null;
        }
        Put put = new Put(Bytes.toBytes(identifer));
        for (Map.Entry<String, Counter> entry : counters.entrySet()) {
            // Each cell value is Counter.toString, for example "3/1/0/2/0" for
            // completed/running/crashed/worker/abandoned, which is the same slash format the
            // Counter(String) constructor parses back.
            put.add(HBaseTableFactory.JC_Cf.COUNTER.bytes, Bytes.toBytes(entry.getKey()), 
                    Bytes.toBytes(entry.getValue().toString()));
        }
        return put;
    }

    @Override
    public void updatePuts(List<Put> putList) {
        // Builds the same row as getCountersPut but appends it to the caller's batch; an empty map
        // adds nothing.
        if (counters.size() == 0) {
            return;
        }
        Put put = new Put(Bytes.toBytes(identifer));
        for (Map.Entry<String, Counter> entry : counters.entrySet()) {
            put.add(HBaseTableFactory.JC_Cf.COUNTER.bytes, Bytes.toBytes(entry.getKey()), 
                    Bytes.toBytes(entry.getValue().toString()));
        }
        putList.add(put);
    }

    @Override
    public Delete getCounterDelete(String subscriptionId) {
        Delete delete = new Delete(Bytes.toBytes(identifer));
        // Removes all versions of this subscription's column in the counter family and leaves the
        // row's other columns alone.
        delete.deleteColumns(HBaseTableFactory.JC_Cf.COUNTER.bytes, Bytes.toBytes(subscriptionId));
        return delete;
    }
    
    @Override
    public Map<String, Counter> getCounters() {
        // Returns the map itself, not a copy, so callers see the live counters and can change
        // them.
        return counters;
    }
    
    @Override
    public String toString() {
        StringBuilder description = new StringBuilder();
        // Keys are padded to 60 characters and titles are separated by 10 spaces. Each number is
        // centered in a field as wide as its column title, so with the same 10-space gaps the
        // values line up under the header.
        int keyLength = 60;
        int countLength = 10;
        String title = new StringBuilder("collection : ").append(identifer).toString();
        
        String completedTitle = "Completed";
        int completeLength = completedTitle.length();
        
        String runningTitle = "Running";
        int runningLength = runningTitle.length();
        
        String crashedTitle = "Crashed";
        int crashedLength = crashedTitle.length();
        
        String workerTitle = "Worker";
        int workerLength = workerTitle.length();
        
        String abandonedTitle = "Abandoned";
        int abandonedLength = abandonedTitle.length();
        
        description.append("************************************************\n").
        append(new StringBuilder(title).append(getPlace(keyLength, title.length())).
                append(completedTitle).append(getPlace(countLength, 0)).
                append(runningTitle).append(getPlace(countLength, 0)).
                append(workerTitle).append(getPlace(countLength, 0)).
                append(crashedTitle).append(getPlace(countLength, 0)).
                append(abandonedTitle).
                append("\n").toString());
        
        // Rows follow HashMap iteration order, so their order is not fixed.
        for (Map.Entry<String, Counter> entry : counters.entrySet()) {
            String key = entry.getKey();
            String countBlank = getPlace(countLength, 0);
            String completedNum = getCountPlace(completeLength, entry.getValue().getCompleted());
            String runningNum = getCountPlace(runningLength, entry.getValue().getRunning());
            String crashedNum = getCountPlace(crashedLength, entry.getValue().getCrashed());
            String workerNum = getCountPlace(workerLength, entry.getValue().getWorkerNum());
            String abandonedNum = getCountPlace(abandonedLength, entry.getValue().getAbandoned());
            
            // The column order here is completed, running, worker, crashed, abandoned, which
            // matches the header but not the slash order of Counter.toString.
            description.append(
                    new StringBuilder(String.valueOf(key)).append(getPlace(keyLength, key.length())).
                    append(completedNum).
                    append(countBlank).
                    append(runningNum).
                    append(countBlank).
                    append(workerNum).
                    append(countBlank).
                    append(crashedNum).
                    append(countBlank).
                    append(abandonedNum).
                    append("\n").toString());
        }
        description.append("************************************************\n");
        
        
        return description.toString();
    }
    
    /**
     * Returns length minus blankNum spaces; for example, getPlace(60, 15) gives 45 spaces. When
     * blankNum reaches length, as with a key longer than 60 characters, the result is empty and
     * the next column does not line up.
     */
    private String getPlace(int length, int blankNum) {
        String blank = new String();
        for (int i = 0; i < length - blankNum; i++) {
            blank = new StringBuilder(blank).append(" ").toString();
        }
        return blank;
    }
    
    private String getCountPlace(int locale, long count) {
        String out = String.valueOf(count);
        // A number wider than its field is returned without padding, which shifts the rest of the
        // row.
        if (locale < out.length()) {
            return out;
        }
        // Any odd space goes to the right: the count 42 in the 9-wide Completed field gives left 3
        // and right 4, so "   42    ".
        int left = (locale - out.length()) / 2;
        int right = locale - out.length() - left;
        return new StringBuilder(getPlace(left, 0)).append(count).append(getPlace(right, 0)).toString();
    }
    
    
    public static void main(String[] args) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("majin", "god");
        map.put("wangbo", "god");
        System.out.println(map);
        
        for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();) {
            it.next();
            it.remove();
        }
        System.out.println(map);
    }
}
