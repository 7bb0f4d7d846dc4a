package udms.core.process.monitor;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * A counter used to track the information under a certain subscription Id.
 * 
 * @see Counter#incCompleted
 * @see Counter#incRunning 
 * @see Counter#incCrashed
 * @see Counter#incAbandoned
 *
 */
public class Counter implements Serializable {
    
    /**
     * Each count is an AtomicLong, so single increments and reads from several threads need no
     * lock.
     */
    private AtomicLong numCompleted;
    private AtomicLong numRunning;
    private AtomicLong numCrashed;
    private AtomicLong numAbandoned;
    private AtomicLong numWorker;
    private Map<String, String> failedReasons;
    static Logger logger = Logger.getLogger(Counter.class.getSimpleName());
    
    /**
     * Default constructor
     */
    public Counter() {
        numCompleted = new AtomicLong();
        numRunning = new AtomicLong();
        numCrashed = new AtomicLong();
        numWorker = new AtomicLong();
        numAbandoned = new AtomicLong();
        failedReasons = new ConcurrentHashMap<String, String>();
    }
    
    /**
     * Construct a counter from a string
     * 
     * @param stringValue   ex: 0/1/2/3/4 
     *                  the completed number is 0; the running number is 1; 
     *                  the crashed number is 2; the worker number is 3; 
     *                  the abandoned number is 4.
     */
    public Counter(String stringValue) {
        // Accepts exactly the format toString writes, in the order
        // completed/running/crashed/worker/abandoned. Any other field count throws
        // RuntimeException, and a non-numeric field throws NumberFormatException. Failed reasons
        // are not in the string and start empty.
        String[] counts = stringValue.split("/");
        if (counts.length != 5) {
            throw new RuntimeException("Invalid counter string!");
        }
        numCompleted = new AtomicLong(Long.parseLong(counts[0]));
        numRunning = new AtomicLong(Long.parseLong(counts[1]));
        numCrashed = new AtomicLong(Long.parseLong(counts[2]));
        numWorker = new AtomicLong(Long.parseLong(counts[3]));
        numAbandoned = new AtomicLong(Long.parseLong(counts[4]));
        failedReasons = new ConcurrentHashMap<String, String>();
    }
    
    /**
     * Increase the completed number
     * 
     * @param num   number added to the counter
     */
    public void incCompleted(int num) {
        // There is no bound check, so a negative num lowers the count.
        numCompleted.addAndGet(num);
    }
    
    /**
     * Increase the running number
     * @param num   number added to the counter
     */
    public void incRunning(int num) {
        numRunning.addAndGet(num);
    }
    
    /**
     * Increase the crashed number
     * @param num   number added to the counter
     */
    public void incCrashed(int num) {
        numCrashed.addAndGet(num);
    }
    
    /**
     * Increase the crashed number by one; the crash reason is not recorded.
     * 
     * @param cdsId         the cds product id (as taskId for priori TaskDefinition)
     * @param reason        the cause of the crash
     * @param endTime       task end time
     */
    public void incCrashed(String cdsId, String reason, long endTime) {
        // Always adds exactly one. cdsId, reason and endTime are not stored anywhere.
        numCrashed.incrementAndGet();
    }
    
    /**
     * Decrease the completed number
     * @param num   number subtracted from the counter
     */
    public void decCompleted(int num) {
        numCompleted.addAndGet(-num);
    }
    
    /**
     * Decrease the running number
     * @param num   number subtracted from the counter
     */
    public void decRunning(int num) {
        // A single decrement goes straight to the atomic. Larger amounts are subtracted atomically
        // while holding the lock on this counter.
        if (num == 1) {
            numRunning.decrementAndGet();
        } else {
            synchronized (this) {
                numRunning.addAndGet(-num);
            }
        }
        
    }
    
    /**
     * Decrease the crashed number
     * @param num   number subtracted from the counter
     */
    public void decCrashed(int num) {
        if (num == 1) {
            numCrashed.decrementAndGet();
        } else {
            synchronized (this) {
                numCrashed.addAndGet(-num);
            }
        }
    }
    
    /**
     * Reset the completed, crashed and running numbers
     */
    public void clear() {
        // Worker and abandoned counts are left as they are and survive a clear.
        numCompleted.set(0);
        numCrashed.set(0);
        numRunning.set(0);
    }
    
    /**
     * Get the current number of completed
     * @return  number of completed
     */
    public long getCompleted() {
        return numCompleted.get();
    }
    
    /**
     * Get the current number of running
     * @return  number of running
     */
    public long getRunning() {
        return numRunning.get();
    }
    
    /**
     * Get the current number of crashed
     * @return  number of crashed
     */
    public long getCrashed() {
        return numCrashed.get();
    }
    
    /**
     * Get the failed reasons from the counter
     * 
     * @return  the failed reasons
     */
    public Map<String, String> getFailedReasons() {
        // Returns the live map, not a copy.
        return failedReasons;
    }
    
    /**
     * Override the toString method
     */
    @Override
    public String toString() {
        // The field order must match Counter(String). Example: 3 completed, 1 running, 0 crashed,
        // 2 workers and 0 abandoned give "3/1/0/2/0".
        StringBuilder builder = new StringBuilder(numCompleted.toString()).append("/").
                append(numRunning).append("/").
                append(numCrashed).append("/").
                append(numWorker).append("/").
                append(numAbandoned);
        return builder.toString();
    }

    /**
     * Increase the abandoned number
     * @param num   number added to the counter
     */
    public void incAbandoned(int num) {
        numAbandoned.addAndGet(num);
    }
    
    /**
     * Get the number of abandoned
     * 
     * @return  the number of abandoned
     */
    public long getAbandoned() {
        return numAbandoned.get();
    }
    
    /**
     * Increase the number of workers
     */
    public void incWorkerNum() {
        numWorker.incrementAndGet();
    }
    
    /**
     * Decrease the work number by one
     */
    public void decWorkerNum() {
        numWorker.decrementAndGet();
    }
    
    /**
     * Get the number of workers
     * 
     * @return  the number of workers
     */
    public long getWorkerNum() {
        return numWorker.get();
    }
    
    public static void main(String[] args) {
        final Object o1 = new Object();
        final Object o2 = new Object();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    synchronized (o1) {
                        o1.wait(1000);
                    }
                    while (o1 != o2) {
                        
                    }
                    try {
                        synchronized (o2) {
                            o2.wait(3000);
                        }
                    } catch (InterruptedException e) {
                        System.out.println("o2 interrupted!");
                    }
                } catch (InterruptedException e2) {
                    System.out.println("o1 interrupted!");
                } 
            }
            
        });
        
        t.start();
        
        try {
            Thread.sleep(2000);
            t.interrupt();
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("over");
    }
}
