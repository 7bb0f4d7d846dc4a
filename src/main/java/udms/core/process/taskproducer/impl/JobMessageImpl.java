package udms.core.process.taskproducer.impl;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

import udms.core.process.taskproducer.api.JobMessage;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.api.TaskScheduler;
import udms.core.process.taskproducer.api.TaskStatus;
import udms.core.repository.api.CDSId;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.utils.ObjectUtils;

/**
 * class JobMessageImpl
 * The implementation of JobMessage
 */
public class JobMessageImpl implements JobMessage, Serializable{

	/**
	 * Tasks are serialized both on their own and inside task messages, so changing fields here
	 * changes the stored bytes.
	 */
	private static final long serialVersionUID = 1L;
	
	protected final String ctsName;
	protected String cdsId;		// the CDS Id of the uploaded item
	protected boolean hasVersion;		// whether the CDS content has version
	protected long timestamp;	// the timestamp in long format
	protected byte[] jobId;		// the job id generated from cdsId and timestamp
	protected String counterId;	// the counter Id for the job
	protected String jobKey;	// the job key composed of timestamp and cdsId
	protected int batchSize;	// the requested batch size for each task
	/**
	 * Left null by the (ctsName, batchSize) constructor; the task-related methods need one of the
	 * other constructors.
	 */
	protected Map<String, TaskDescription> taskMap; // the map between subscription Id and tasks

	/**
	 * Constructor without task map
	 * @param ctsName
	 * @param batchSize
	 */
	public JobMessageImpl(String ctsName, int batchSize){
		this.ctsName = ctsName;
		this.batchSize = batchSize;
	}

	/**
	 * Constructor for JobMessageImpl
	 * @param cdsId
	 * @param hasVersion
	 * @param timestamp
	 */
	public JobMessageImpl(CDSId cdsId, boolean hasVersion, long timestamp){
		this.ctsName = cdsId.getCTSNameStr();
		this.cdsId = cdsId.toString();
		this.timestamp = timestamp;
		this.hasVersion = hasVersion;
		taskMap = new HashMap<String, TaskDescription>();
		// The id depends only on the CDS id string and the timestamp, so the same pair always
		// gives the same row key.
		jobId = IdGeneratorImpl.generateJobId(this.cdsId, timestamp);
		// Timestamp digits followed directly by the CDS id with no separator, e.g. 1700 and "X"
		// give "1700X". batchSize stays 0 in this constructor.
		jobKey = new StringBuilder().append(timestamp).append(this.cdsId).toString();
	}
	
	/**
	 * Protected constructor for JobMessageImpl
	 * @param ctsName					the CTS name holding the CDS
	 * @param hasVersion				whether the CDS has version
	 * @param cdsId						the CDS id string
	 * @param timestamp					the timestamp of job
	 * @param taskMap					the task map
	 * @param jobId						the job id
	 */
	protected JobMessageImpl(String ctsName, boolean hasVersion,
			String cdsId, long timestamp, 
			Map<String, TaskDescription> taskMap, 
			byte[] jobId) {
		this.ctsName = ctsName;
		this.cdsId = cdsId;
		this.timestamp = timestamp;
		// The map is used as given, so the caller and this job share the same map.
		this.taskMap = taskMap;
		this.jobId = jobId;
		this.hasVersion = hasVersion;
		// Same key format as the CDSId constructor, so a restored job gets the same key for the
		// same CDS id and timestamp.
		jobKey = new StringBuilder().append(timestamp).append(cdsId).toString();
	}	
	
	@Override
	public String getCdsId() {
		return cdsId;
	}

	@Override
	public String getCtsName() {
		return ctsName;
	}
	
	@Override
	public String getJobKey() {
		return jobKey;
	}

	@Override
	public byte[] getJobId(){
		return jobId;
	}
	
	@Override
	public long getTimstamp() {
		return timestamp;
	}

	@Override
	public boolean completeTask(String subscriptionId, TaskScheduler scheduler, TaskStatus status) {
		// An unknown subscription id changes nothing and returns false.
		TaskDescription task = taskMap.get(subscriptionId);
		if(task != null){
			// set task status
			if(status == TaskStatus.SUSPEND){
				task.suspend();
			} else {
				// every other status marks the task as completed
				task.completed();
			}
			
			// A task with no dependents still has its status changed above, even though false is
			// returned.
			if(task.getDepySet() == null)
				return false;
			
			switch (status){
			case COMPLETED:
				// release the dependencies
				for(String key: task.getDepySet()){
					TaskDescription taskd = taskMap.get(key);
					// Only a dependent whose release returns exactly 0 is scheduled.
					if(taskd != null && taskd.releaseDepy() == 0){
						scheduler.scheduleTask(this, new TaskMessageImpl(taskd, timestamp, cdsId, counterId));
					}
				}
				break;
			case SUSPEND:
				// recursively set the dependent tasks as suspended
				for(String key: task.getDepySet()){
					TaskDescription taskd = taskMap.get(key);
					if(taskd == null)
						continue;
					// Recursion follows the dependency sets, so they must form no cycle or this
					// never ends. Suspended dependents are left in the map.
					completeTask(taskd.getSubscriptionId(), scheduler, TaskStatus.SUSPEND);
				}
				break;
			// Any status other than COMPLETED or SUSPEND, including ABANDONED, marks the task
			// completed and abandons its dependents in turn.
			case ABANDONED:
			default:
				// recursively abandon the dependent tasks
				for(String key: task.getDepySet()){
					TaskDescription taskd = taskMap.get(key);
					if(taskd == null)
						continue;
					completeTask(taskd.getSubscriptionId(), scheduler, TaskStatus.ABANDONED);
				}
			}				
			return true;
		}
		return false;
	}
	
	@Override
	public boolean releaseTasks(TaskScheduler scheduler) {
		boolean sch = false;
		// Holding the map lock keeps this iteration and its removals from interleaving with
		// cleanCompleted.
		synchronized (taskMap) {
			for (Iterator<TaskDescription> iterator = taskMap.values().iterator(); iterator.hasNext();) {
				
				// release each task in the map
				TaskDescription task = iterator.next();
				// Every call releases one dependency from every task in the map.
				int depyNum = task.releaseDepy();
				if(depyNum < 0){
					// release the dependent tasks and drop this one
					if(task.getDepySet() != null)
					for(String key: task.getDepySet()){
						TaskDescription taskd = taskMap.get(key);
						if(taskd != null && taskd.releaseDepy() == 0){
							scheduler.scheduleTask(this, new TaskMessageImpl(taskd, timestamp, cdsId, counterId));
						}
					}
					// Removal must go through the iterator; taskMap.remove here would throw
					// ConcurrentModificationException.
					iterator.remove();
					continue;
				} else if (depyNum == 0) {
					// schedule the task 
					if(!sch)
						sch = true;
					scheduler.scheduleTask(this, new TaskMessageImpl(task, timestamp, cdsId, counterId));
				}
			}
			return sch;
		}
	}
	
	@Override
	public int size(){
		return taskMap.size();
	}

	@Override
	public boolean cleanCompleted(TaskScheduler scheduler, List<Put> puts, List<Delete> deletes) throws IOException {
		// Sized to the full map so that every completed id fits even if all tasks are completed.
		byte[][] idxs = new byte[taskMap.size()][];
		// i is the task count before cleaning, j counts completed tasks and k counts suspended
		// ones.
		int i = taskMap.size(), j = 0, k = 0;
		synchronized (taskMap) {
			for (Iterator<TaskDescription> iterator = taskMap.values().iterator(); iterator.hasNext();) {
				TaskDescription task = iterator.next();
				if(task.isCompleted()) {
					idxs[j ++]= Bytes.toBytes(task.getSubscriptionId());
					iterator.remove();
				} else if (task.isSuspended()){
					k ++;
					iterator.remove();
				}
			}
		}
		// Reports the tasks removed here, completed plus suspended, e.g. 3 completed and 2
		// suspended report 5. This runs outside the map lock.
		scheduler.completeJob(this, j + k);
		
		// When every task has completed, the whole job row is deleted.
		if(j == i){
			deletes.add(new Delete(jobId));
		} else if(j < i && j > 0) {

			Put put = new Put(jobId);
			// i is reused as the loop index now that the original count is no longer needed.
			for(i = 0; i < j; i ++){
				put.add(MessageUtils.TASK_FAMILY, idxs[i], null);
			}
			puts.add(put);
		}
		
		// Suspended tasks are removed as well, so true means nothing pending or suspended remains.
		if(taskMap.size() == 0)
			return true;
		return false;
	}

	@Override
	public Put backupPut(){
		Put put = new Put(jobId);
		put.add(MessageUtils.JOBINFO_FAMILY, MessageUtils.CTSNAME_QUALIFIER, null);
		// Bytes.toBytes stores the boolean as one byte and the int as four big-endian bytes.
		put.add(MessageUtils.JOBINFO_FAMILY, MessageUtils.HASVERSION_QUALIFIER, Bytes.toBytes(hasVersion));
		put.add(MessageUtils.JOBINFO_FAMILY, MessageUtils.BATCHSIZE_QUALIFIER, Bytes.toBytes(batchSize));
		
		List<String> depySet;
		for(TaskDescription task: taskMap.values()){
			depySet = task.getDepySet();
			// Each task is stored whole, keyed by its subscription id.
			put.add(MessageUtils.TASK_FAMILY, Bytes.toBytes(task.getSubscriptionId()), 
					ObjectUtils.objectToByte(task));
			// No dependency cell is written for a null set, so a missing cell must be read back as
			// null.
			if(depySet != null)
				put.add(MessageUtils.DEPENDENCY_FAMILY, Bytes.toBytes(task.getSubscriptionId()),
					ObjectUtils.objectToByte(depySet));
		}
		
		return put;
	}
	
	@Override
	public String toString(){
		// The job key followed by the subscription ids, e.g. "1700X : [a, b]".
		return new StringBuilder().append(jobKey).append(" : ").append(taskMap.keySet()).toString();
	}
	
	/**
	 * A non-static inner class keeps a reference to its enclosing job, so serializing a message
	 * also serializes the whole JobMessageImpl.
	 */
	private class TaskMessageImpl implements TaskMessage, Serializable {

		private static final long serialVersionUID = 1L;
		
		private String counterId;
		private String cdsId; 
		private String subscriptionId;
		private TaskOperation operation;
		private long timestamp;		// the timestamp of the job
		private long sqnr;			// the sequence number in the sequential invocations
		private int batchSize;
		private boolean hasV;
		private Object[] inputs;
		
		/**
		 * Values are copied when the message is created, so later changes to the job's scalar
		 * fields do not affect a message that is already scheduled. The inputs array is shared
		 * with the task, not copied.
		 */
		public TaskMessageImpl(TaskDescription task, long timestamp, String cdsId, String counterId){
			this.cdsId = cdsId;
			this.timestamp = timestamp;
			this.subscriptionId = task.getSubscriptionId();
			this.operation = task.getOperation();
			this.sqnr = task.getSqnr();
			this.counterId = counterId;
			this.inputs = task.getInputs();
			this.hasV = hasVersion;
			// The outer qualifier is required: the plain name would resolve to this class's own
			// batchSize field, assigning it to itself.
			this.batchSize = JobMessageImpl.this.batchSize;
		}

		@Override
		public String getCdsId() {
			return cdsId;
		}

		@Override
		public String getSubscriptionId() {
			return subscriptionId;
		}
		
		@Override
		public TaskOperation getOperation() {
			return operation;
		}

		@Override
		public long getSequenceNum() {
			return sqnr;
		}

		@Override
		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public byte[] toBytes() {
			// Because of the enclosing reference, the bytes include the job and all of its tasks.
			return ObjectUtils.objectToByte(this);
		}

		@Override
		public String getCounterId() {
			return counterId;
		}

		@Override
		public Object[] getInputs(){
			return inputs;
		}

		@Override
		public boolean hasVersion() {
			return hasV;
		}
		
		@Override
		public int getBatchSize(){
			return batchSize;
		}
	}
}
