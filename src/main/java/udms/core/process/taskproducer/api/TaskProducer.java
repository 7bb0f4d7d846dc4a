package udms.core.process.taskproducer.api;

import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.taskproducer.exceptions.InvalidDefinitionException;
import udms.core.process.taskproducer.impl.TaskOperation;
import udms.core.repository.api.CDSId;
import udms.core.store.exception.CDSException;

/**
 * the task produce interface, through different parameters to produce different type task.
 *
 */
public interface  TaskProducer {

	/**
	 * get definition from repository.
	 *
	 * @param d the definition id
	 * @return the definition object
	 */
	public BaseDefinition getDefinition(String d) throws DefinitionNotFoundException, DefinitionException;

	public void performTask(String id, String data);

	/**
	 * Overload without a TaskOperation argument; the two-argument form below names the operation
	 * explicitly.
	 */
	public TaskConfig createTask(String subscriptionId) throws InvalidDefinitionException;

	/**
	 * @describe create TaskConfig object. 
	 * 
	 * @param subId
	 * @param operation
	 * @return
	 */
	public TaskConfig createTask(String subId, TaskOperation operation) throws InvalidDefinitionException;
	
	/**
	 * get a JobMessage instance  may be null.
	 * 
	 * @param cdsId
	 * @param reset
	 * @return
	 */
	public CdsJob createJob(CDSId cdsId, boolean reset) throws CDSException;
	
	/**
	 * create JobConfig
	 * 
	 * @param cts
	 * @param operation
	 * @return
	 */
	public CdsJobConfig getAutoJobConfig(String cts, TaskOperation operation);
	
	/**
	 * @describe get jobconfig according to ctsname
	 * 
	 * @param ctsName
	 * @return
	 */
	public CdsJobConfig createJobConfig(String ctsName);
	
	/**
	 * get JobConfig
	 * 
	 * @param cts
	 * @return
	 */
	public CdsJobConfig getJobConfig(String cts);
	
	/**
	 * get CdsHistory object
	 * 
	 * @param cdsId
	 * @return
	 */
	public CdsHistory getCdsHistory(String cdsId);	
	
	/**
	 * CdsJobImpl.submit calls this only after checkDefinitions has left at least one task, so a
	 * job with no tasks never reaches it by that route.
	 */
	public boolean submitJob(CdsJob cdsJob);
}
