/*
 * Turns the master's live counters, node schedulers and task history into Avro records and strings
 * for a management interface. getTaskInfo and getWorkerInfo build GenericData records from types
 * looked up in the shared protocol, so setProctocol must run before either of them. Counter
 * figures come from the JobCounter and node figures from the TaskMaster given to the constructor.
 * getErrorCDS forwards to the JobCounter, and getCDSErrorLog formats failed runs read from the
 * repository's task history.
 */
package udms.core.process.master.impl;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avro.Protocol;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.log4j.Logger;

import udms.core.process.master.api.TaskMaster;
import udms.core.process.monitor.CollectionCounter;
import udms.core.process.monitor.Counter;
import udms.core.process.monitor.CtsCounter;
import udms.core.process.monitor.JobCounter;
import udms.core.process.scheduler.api.NodeScheduler;
import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.repository.api.Repository;
import udms.core.repository.impl.ServerRepository;
import udms.core.server.ServerBeansContainer;
import udms.core.store.exception.CDSException;
import udms.core.utils.AvroUtils;

public class TaskCollector {
	
	private Protocol protocol;
	private TaskMaster taskMaster;
	private JobCounter jobCounter;
	/**
	 * Set by casting the constructor's Repository, so passing any other Repository type throws
	 * ClassCastException at construction.
	 */
	private ServerRepository repository;
	/**
	 * One instance is shared by every getCDSErrorLog call; SimpleDateFormat keeps mutable state,
	 * so it is used under its own lock. The trailing E appends the day-of-week name.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E");
	private Logger log = Logger.getLogger(TaskCollector.class);
	
	
	public TaskCollector(TaskMaster t, Repository r, JobCounter jobCounter){
		taskMaster = t;
		repository = (ServerRepository)r;
		this.jobCounter = jobCounter;
	}
	
	public void setProctocol(Protocol p){
		protocol = p;
	}
	
	public GenericRecord getTaskInfo(){
		
		// The output nests four record levels: TaskData holds one CtsCounter per CTS name, each of
		// those holds one CollectionCounter per collection key, and each of those holds one
		// Counter per definition id with its five task figures.
		GenericRecord taskData = new GenericData.Record(protocol.getType("TaskData"));
			
		List<GenericRecord> ctsTrackers = new ArrayList<GenericRecord>(jobCounter.getCounters().size());
		for(Map.Entry<String, CtsCounter> ctsCounter_entry: jobCounter.getCounters().entrySet()){
			
			GenericRecord  ctsCounter = new GenericData.Record(protocol.getType("CtsCounter"));
			ctsCounter.put("ctsName", ctsCounter_entry.getKey());
			List<GenericRecord> trackers = new ArrayList<GenericRecord>();
			Iterator<CollectionCounter> i = ctsCounter_entry.getValue().iterator();
			while(i.hasNext()){
				CollectionCounter cCounter = i.next();
				GenericRecord  collectionCounter = new GenericData.Record(protocol.getType("CollectionCounter"));
				collectionCounter.put("collectionId", cCounter.getCounterKey());
				
				List<GenericRecord> counters = new ArrayList<GenericRecord>(cCounter.getCounters().size());
				for(Map.Entry<String,Counter> c : cCounter.getCounters().entrySet()){
					GenericRecord counter = new GenericData.Record(protocol.getType("Counter"));
					counter.put("definitionId", c.getKey());
					counter.put("numCompleted", c.getValue().getCompleted());
					counter.put("numRunning", c.getValue().getRunning());
					counter.put("numCrashed", c.getValue().getCrashed());
					counter.put("numAbandoned", c.getValue().getAbandoned());
					counter.put("numWorker", c.getValue().getWorkerNum());
					counters.add(counter);
				}
				collectionCounter.put("counters", counters);
				trackers.add(collectionCounter);
			}
			ctsCounter.put("trackers", trackers);
			ctsTrackers.add(ctsCounter);
		}
		taskData.put("ctsTrackers", ctsTrackers);
		
		return taskData;
	}
	
	public Map<String,GenericRecord> getWorkerInfo(){
		
		Map<String,GenericRecord> workerData = new HashMap<String, GenericRecord>(taskMaster.getNodes().size());
		Iterator<NodeScheduler> i = taskMaster.getNodes().iterator();
		while(i.hasNext()){
			NodeScheduler ns = i.next();
			GenericRecord wd = new GenericData.Record(protocol.getType("WorkerData"));
			// Example: a node with 8 max spots, 3 allocated and 5 left gives assigned 5, active 3
			// and top 8.
			wd.put("assigned", ns.getMaxSpotsNum() - ns.getAllocatedNum());
			wd.put("active", ns.getMaxSpotsNum() - ns.getLeftSpotsNum());
			wd.put("top", ns.getMaxSpotsNum());
			
			// Keyed by node address, so two schedulers reporting the same address leave only the
			// later one's record.
			workerData.put(ns.getAddress(), wd);
		}
		return workerData;
	}
	
	/**
	 * Returns null rather than an empty map when the counter lookup throws IOException, and only
	 * the exception message is logged.
	 */
	public Map<String,String> getErrorCDS(String subscriptionId,int begin, int end){
		try {
			return this.jobCounter.getErrorList(subscriptionId, begin, end);
		} catch (IOException e) {
			log.error(e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Scans the history from its last entry backwards and returns at most num formatted failed
	 * runs. A CDSException or a null history gives an empty list.
	 */
	public List<String> getCDSErrorLog(String cdsId, String definitionId, int num){
				
		List<TaskHistory> th = null;
		try {
			th = repository.readHistory(repository.getIdGenerator().fromString(cdsId), definitionId);
		} catch (CDSException e) {
			log.error(e.getMessage());
		}
		
		List<String> logInfo = new ArrayList<String>();
		
		if(th == null)
			return logInfo;
		
		// j counts the failures still wanted. When num is 0, the loop breaks on the first failure.
		// A negative num never reaches 0, so every failure is returned. Example: history [fail,
		// ok, fail, fail] with num 2 yields indexes 3 and 2 and breaks on index 0.
		int i = th.size() - 1, j = num;
		for(; i >= 0 ; i --){
			if( !th.get(i).isSuccessful() ){
				if(j == 0) break;
				String date;
				synchronized (df) {
					date = df.format(th.get(i).getStartDate());
				}
				String info = new StringBuilder("Date: ").append(date).append("\n")
				.append("Node: ").append(th.get(i).getAddress()).append("\n")
				.append("Description: ").append(th.get(i).getFailedDescription()).append("\n")
				.toString();
				logInfo.add(info);
				j = j - 1;
			}
		}
		
		return logInfo;
	}
	
	/**
	 * Builds a collector from the beans held by ServerBeansContainer, loads the protocol from the
	 * script path and builds the task record once, discarding the result.
	 */
	public static void buildTaskInfoOnce(){
		TaskCollector c = new TaskCollector(ServerBeansContainer.getJobMaster(), ServerBeansContainer.getRepository(), ServerBeansContainer.getJobCounter());
		Protocol protocol = AvroUtils.getProtocol("scripts/Management.avpr");
		c.setProctocol(protocol);
		c.getTaskInfo();
	}
}
