/*
 * Keeps two in-memory maps of task definitions, one grouped by CTS name and one keyed by
 * subscription id. They are filled at construction from the task model's event-driven definitions
 * and then kept in step with the model's UPDATE events through process. Jobs for CDS records get a
 * job config from the per-CTS DefinitionCache; submitJob hands them to JobSender and writes a
 * backup Put to the job table. cleanUp, getCdsJobScanner and getBatchIdList then work on that
 * table's rows. Only setTaskDefination and deleteTaskDefination are synchronized; every read of
 * the maps is unsynchronized.
 */
package udms.core.process.taskproducer.impl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.process.model.api.Subscription;
import udms.core.process.model.api.TaskDefinitionType;
import udms.core.process.model.api.TaskModel;
import udms.core.process.model.api.TaskModelEvent;
import udms.core.process.model.api.TaskModelEventType;
import udms.core.process.model.api.TaskModelListener;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.model.impl.TaskDefinition;
import udms.core.process.taskpool.api.TaskPool;
import udms.core.process.taskproducer.api.CdsHistory;
import udms.core.process.taskproducer.api.CdsJob;
import udms.core.process.taskproducer.api.CdsJobConfig;
import udms.core.process.taskproducer.api.JobMessage;
import udms.core.process.taskproducer.api.TaskConfig;
import udms.core.process.taskproducer.api.TaskProducer;
import udms.core.process.taskproducer.api.TaskScheduler;
import udms.core.process.taskproducer.exceptions.InvalidDefinitionException;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;
import udms.core.process.taskproducer.exceptions.TaskRegistException;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.store.exception.CDSException;
import udms.core.utils.HBaseTableFactory;

public class JobProducer implements TaskProducer, TaskModelListener{
	
	/**
	 * Keyed by CTS name. A cache is never removed, even after its last definition is deleted, so
	 * callers such as createAutoJob must check size() as well as containsKey.
	 */
	private Map<String, DefinitionCache> defCacheMap = new HashMap<String,DefinitionCache>();
	/**
	 * Keyed by subscription id. It holds the same definitions as defCacheMap, and
	 * setTaskDefination and deleteTaskDefination update both maps together.
	 */
	private Map<String, BaseDefinition> definitionMap = new HashMap<String, BaseDefinition>();
	private HTableInterface table;
	/**
	 * Assigned only through setRepository, so it must be set before any checkable job is built
	 * from a CDSId.
	 */
	private Repository repo;
	private TaskModel taskModel;

	private JobSender jobSender;

	static Logger logger = Logger.getLogger("JobProducer");
	
	/**
	 * Leaves table, repo, taskModel and jobSender null; only the two maps exist.
	 */
	public JobProducer(){};

	public JobProducer(TaskModel taskModel, TaskPool taskPool, HBaseTableFactory tableFactory) throws IOException {
		this.table = tableFactory.getTable(HBaseTableFactory.UDMS_Table.TT_TABLE);
		this.taskModel=taskModel;
		this.jobSender = new JobSender(taskPool);
		// Only definitions with a non-empty subscription id are registered. A failure on one is
		// logged and the loop goes on with the rest.
		for(TaskDefinition def : taskModel.getTaskDefinitions() ){
			if(!def.getSubscriptionId().equals("")){
				String definitionId=def.getDefinitionId();
				try {
					setTaskDefination(def.getSubscriptionId(), taskModel.getDefinition(definitionId));
				} catch (Throwable t) {
					logger.error("Exception when set task Definition: ", t);
				}
			}
		}

		// Registered after the initial load, for Analysis and Index definitions only.
		taskModel.registerListener(this, TaskDefinitionType.Analysis);
		taskModel.registerListener(this, TaskDefinitionType.Index);
	}

	public void setRepository(Repository repo) {
		this.repo = repo;
	}
	
	
	/**
	 * Rejects a definition with a null CTS name before touching either map. Registering an
	 * existing subscription id again overwrites its definitionMap entry.
	 */
	public synchronized void setTaskDefination(String subscriptionId,
											   BaseDefinition definition) throws TaskRegistException,TaskDependencyException {
		String ctsName = definition.getCTSName();
		if(ctsName == null)
			throw new TaskRegistException("find a null cts definition!", subscriptionId, null );
		if(defCacheMap.containsKey(ctsName)){
			DefinitionCache tds = defCacheMap.get(ctsName);
			tds.addDefinition(subscriptionId, definition);
			definitionMap.put(subscriptionId, definition);
		}
		else{
			DefinitionCache cache = new DefinitionCache(subscriptionId ,definition);
			defCacheMap.put(ctsName, cache);
			definitionMap.put(subscriptionId, definition);
		}
		logger.debug("Setting task definition works!");
	}
	
	public synchronized void deleteTaskDefination(String subscriptionId) throws TaskRegistException
	{
		BaseDefinition definition=null;

		// The entry is removed before the cache lookup, so when no cache exists the exception is
		// thrown with the subscription already gone from definitionMap.
		definition = definitionMap.remove(subscriptionId);
		if(definition == null)
			throw new TaskRegistException("(TaskProducer)Can't find definition when deleting",subscriptionId,null);
		DefinitionCache cache = defCacheMap.get(definition.getCTSName());
		if(cache != null){
			cache.removeDefinition(subscriptionId);
			logger.info("Deleting task definition works!");
			return;
			
		}
		
		throw new TaskRegistException("(TaskProducer)Can't find cache when deleting definition",subscriptionId,definition.getCTSName());

	}

	@Override
	public void performTask(String cdsId, String subscriptionId) {
		
	}

	/**
	 * Creates a checkable job for the given CDS, stamped with the current time.
	 * @param cds
	 */
	public CdsJobImpl createJob(CDS cds){
		return new CdsJobImpl(cds, true, System.currentTimeMillis());
	}


	@Override
	public CdsJob createJob(CDSId cdsId, boolean checkable) throws CDSException {
		CdsJob job= createJob(cdsId,checkable, System.currentTimeMillis());
		// The cache is looked up without a check, so a definition must already be registered for
		// the CDS's CTS name.
		job.setJobConfig(defCacheMap.get(cdsId.getCTSNameStr()).getJobConfig(TaskOperation.CREATE));
		return job;
	}

	public BatchCdsJob createBatchJob(String ctsName, int batchSize) throws CDSException{
		BatchCdsJob job = new BatchCdsJob(ctsName, System.currentTimeMillis(), batchSize);
		job.setJobConfig(defCacheMap.get(ctsName).getJobConfig(TaskOperation.CREATE));
		return job;
	}

	/**
	 * A checkable job carries the full CDS read from the repository; a non-checkable one carries
	 * only the id. Any failure from the read is logged and rethrown as a CDSException.
	 */
	private CdsJobImpl createJob(CDSId cdsId, boolean checkable, long timestamp) throws CDSException{
		CDS cds = null;
		if(checkable){
			try{
				cds = repo.read(cdsId);
				return new CdsJobImpl(cds, checkable, timestamp);
			}
			catch(Exception e){
				logger.error("Exception thrown when reading Cds "+cdsId,e);
				throw new CDSException(e);
			}
		}
		return new CdsJobImpl(cdsId, timestamp);
		
	}

	@Override
	public CdsJobConfig getAutoJobConfig(String ctsName, TaskOperation operation){
		return defCacheMap.get(ctsName).getJobConfig(operation);
	}

	@Override
	public CdsJobConfig createJobConfig(String ctsName){
		return new JobConfigImpl(ctsName);
	}

	@Override
	public CdsJobConfig getJobConfig(String configId) {
		return null;
	}


	@Override
	public CdsHistory getCdsHistory(String cdsId) {
		return null;
	}

	/**
	 * Returns null when no definition is registered for the CDS's CTS name. DELETE builds a
	 * non-checkable job; every other operation builds a checkable one.
	 */
	public CdsJob createAutoJob(CDS cds, TaskOperation operation, long timestamp, String address){
		String ctsName = cds.getCTS().getCTSName().toString();
		if(!defCacheMap.containsKey(ctsName)
				|| defCacheMap.get(ctsName).size() == 0){
			logger.debug("there's no matched definition!");
			return null;
		}
		CdsJobImpl autoJob = null;
		if(operation==TaskOperation.DELETE){
			autoJob = new CdsJobImpl(cds, false, timestamp);
		}else{			
			autoJob = new CdsJobImpl(cds, true, timestamp);
		}
		autoJob.setJobConfig(defCacheMap.get(ctsName).getJobConfig(operation));
		return autoJob;
	}

	/**
	 * Keeps both the old and the new CDS, always with the UPDATE job config.
	 */
	public CdsJob createAutoJob(CDS cds, CDS oldCds, long timestamp, String address) {
		String ctsName = cds.getCTS().getCTSName().toString();
		if(!defCacheMap.containsKey(ctsName)
				|| defCacheMap.get(ctsName).size() == 0){
			logger.debug("there's no matched definition!");
			return null;
		}
		CdsJobImpl autoJob = new CdsJobImpl(oldCds,cds, true, timestamp);
		autoJob.setJobConfig(defCacheMap.get(ctsName).getJobConfig(TaskOperation.UPDATE));
		return autoJob;
	}

	@Override
	public boolean submitJob(CdsJob job) {
		try {
			jobSender.sendJob(job);
		} catch (InterruptedException e1) {
			logger.warn("JobMessage : " + job+ " has not been sent :"+" interrupted");
		}
		Put p = job.backupPut();
		try {
			table.put(p);
			logger.debug(job);
			logger.debug("JobId: "+job.getJobId() + "  has been sent to JobTable");
			return true;
		}
		catch(IOException e){
			logger.error("IOException when sent job to JobTable",e);
			return false;
		}
	}

	public void cleanUp(Collection<JobMessage> jobs, TaskScheduler scheduler) throws IOException{
		List<Delete> deletes = new ArrayList<Delete>();
		List<Put> puts = new ArrayList<Put>();
		// Clean finish jobs and taskIds of completed tasks.
		Iterator<JobMessage> iterator = jobs.iterator();
		while(iterator.hasNext()){
			JobMessage job = iterator.next();
			// Each job adds its own Puts and Deletes. Jobs that return false are dropped from the
			// caller's collection, so it must support Iterator.remove.
			if(!job.cleanCompleted(scheduler, puts, deletes))
				iterator.remove();
		}
		// The job table is written before the scheduler is told. An IOException here skips
		// completeJob for every job.
		if(deletes.size() != 0){
			table.delete(deletes);
		}
		if(puts.size() != 0){
			table.put(puts);
		}
		for(JobMessage job : jobs){
			scheduler.completeJob(job);
		}
	}

	public String[] getBatchIdList(String ctsName, long time) throws IOException{
		String list = null;
		// The row key is produced by IdGeneratorImpl from the CTS name and the given time.
		byte[] id = IdGeneratorImpl.generateJobId("UDMS."+ctsName+"_ffffffff-ffff-ffff-ffff-fffffffffffg", time);
		// Poll the job table until the id list has been written. submitJob writes it just after
		// sending the job, so a list still missing after a minute is taken as lost.
		long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
		while(true){
			Get get = new Get(id).addColumn(MessageUtils.IDLIST_FAMILY, MessageUtils.IDLIST_QUALIFIER);
			Result result = table.get(get);
			byte[] listBytes = result.getValue(MessageUtils.IDLIST_FAMILY, MessageUtils.IDLIST_QUALIFIER);
			// Bytes.toString returns null for a missing cell, which is what marks the list as not
			// yet written.
			list = Bytes.toString(listBytes);
			if(list != null)
				break;
			else if(System.currentTimeMillis() > deadline)
				throw new IOException("No id list has been written for the batch of " + ctsName + " at " + time);
			else
				try {
					// With a two-second sleep and a one-minute deadline, about 30 reads are made
					// before giving up.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so callers still see it after the
					// InterruptedIOException.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting for id list");

				}
		};
		// The stored list is slash-separated, so "a/b/c" gives three ids.
		return list.split("/");
	}

	/**
	 * Scans rows from the prefix "UDMS." plus the CTS name up to, but not including, that prefix
	 * followed by the 8-byte time limit. For example, now=10000 and latecy=3000 stops at
	 * prefix+toBytes(7000). For non-negative longs this byte order matches numeric order, so only
	 * rows stamped before the limit are returned.
	 */
	public ResultScanner getCdsJobScanner(String ctsName, long latecy) throws IOException{
		long timeLimit = System.currentTimeMillis() - latecy;
		byte[] startRow = Bytes.toBytes("UDMS." + ctsName);
		byte[] stopRow = Bytes.add(startRow, Bytes.toBytes(timeLimit));
		Scan scan = new Scan(startRow, stopRow);
		return table.getScanner(scan);
	}
	
	/**
	 * Returns at most num rows from the scanner, and fewer or none once it is exhausted.
	 */
	public Result[] maintainJobs(int num, ResultScanner rs)throws IOException{

		return rs.next(num);

	}

	/**
	 * Returns the definition only when its CTS name equals ctsName; otherwise null.
	 */
	public BaseDefinition getCorrespondingDef(String subscriptionId, String ctsName){
		BaseDefinition definition = definitionMap.get(subscriptionId);
		if(definition != null && ctsName.equals(definition.getCTSName()))
			return definition;
		else
			return null;
	}

	@Override
	public void process(TaskModelEvent event) {
		try{
			String definitionId=event.getName();
			
			
			if(event.getType()==TaskModelEventType.UPDATE){
				TaskDefinition definition=taskModel.getTaskDefinition(definitionId);
				String subscriptionId=definition.getSubscriptionId();
				
				if(subscriptionId.equals("")){//如果suId为空，说明修改后不是event driven，需要删除
					// The getter returned an empty id, so the id is derived from the definition
					// itself to find the earlier registration.
					subscriptionId=TaskDefinition.getSubscriptionId(definition);
					if(definitionMap.containsKey(subscriptionId)){
						this.deleteTaskDefination(subscriptionId);
					}
				}else{//如果suId不为空，说明写入的是EventDriven Task，需要插入
					if(!definitionMap.containsKey(subscriptionId)){
						this.setTaskDefination(subscriptionId, taskModel.getDefinition(event.getName()));
					}
				}
			}
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		
	}

	@Override
	public TaskConfig createTask(String subscriptionID) throws InvalidDefinitionException {
		return createTask(subscriptionID, TaskOperation.UPDATE);
	}

	@Override
	public TaskConfig createTask(String subscriptionId, TaskOperation operation) throws InvalidDefinitionException {
		BaseDefinition definition=definitionMap.get(subscriptionId);
		if(definition == null)
			throw new InvalidDefinitionException(subscriptionId + " not found");
		return new TaskConfigImpl(subscriptionId, definitionMap.get(subscriptionId).getTaskFilter(), operation);
	}

	@Override
	public BaseDefinition getDefinition(String subscriptionId) throws DefinitionNotFoundException, DefinitionException{

		BaseDefinition definition = definitionMap.get(subscriptionId);
		// Falls back to the task model with the definition id derived from the subscription id.
		// The result is not added to either map.
		if(definition == null)
			definition = taskModel.getDefinition(Subscription.getDefinitionId(subscriptionId));
		return definition;
	}


	// Assisting class

	private class TaskConfigImpl implements TaskConfig{
		/**
		 * Holds the subscription id, operation and filter given to the constructor. Feature lists
		 * come from the definition captured at construction.
		 */
		String subscriptionId;
		BaseDefinition definition;
		TaskOperation operation;
		TaskFilter filter;

		public TaskConfigImpl(String subscriptionId, TaskFilter filter, TaskOperation operation){
			this.subscriptionId = subscriptionId;
			// Looked up again here, so a later removal from definitionMap does not affect this
			// config.
			definition = definitionMap.get(subscriptionId);
			this.operation = operation;
			this.filter = filter;
		}

		@Override
		public String getSubscriptionId() {
			return subscriptionId;
		}

		@Override
		public List<String> getInputFeatures() {
			return definition.getInputFeatures();
		}

		@Override
		public TaskOperation getOperation() {
			return operation;
		}

		@Override
		public List<String> getOutputFeatures() {
			return definition.getOutputFeatures();
		}

		@Override
		public Object[] getInputs() {
			// Inputs are not provided by this config; the call always throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public void setInputData(CDS cds) throws FeatureNameNotFoundException,
				IllegalArgumentException {
			throw new UnsupportedOperationException();
		}

		@Override
		public TaskFilter getFilter() {
			return filter;
		}

	}
	
	/**
	 * Returns the live map, not a copy, so changes by callers bypass the synchronized setters.
	 */
	public Map<String, DefinitionCache> getCache(){
		return defCacheMap;
	}
	
	public Map<String,BaseDefinition> getDefMap(){
		return definitionMap;
	}
}
