/*
 * Declares counter operations driven by TaskMessage events: raising completed, crashed, running
 * and abandoned counts, lowering completed, crashed and running counts, reading counts by key and
 * getting per-worker counters. It also supplies the HBase mutations that store it: a Put of its
 * counters, appending puts to a batch list, and a Delete for one definition id.
 */
package udms.core.process.monitor;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;

import udms.core.process.taskproducer.api.TaskMessage;

public interface TaskCounter
{
	public void incCompletedNum(TaskMessage msg, int incNum);
	public void incCrashedNum(TaskMessage msg, int incNum);
	public void incCrashedNum(TaskMessage msg, String workerId, long count);
	public void incRunningNum(TaskMessage msg);
	public void incAbandoned(TaskMessage msg, int abandonedNum);
	
	public void decCompletedNum(TaskMessage msg);
	public void decCrashedNum(TaskMessage msg);
	public void decRunningNum(TaskMessage msg);
	
	public long getCompletedNum(String key);
	public long getCrashedNum(String key);
	public long getRunningNum(String key);
	
	public Counter getWorkerCounter(String workerId);
	
	public String getCounterKey();
	public Put getCountersPut();

	public void updatePuts(List<Put> puts);
	public Delete getCounterDelete(String definitionId);
	public Map<String, Counter> getCounters();
}
