package udms.core.process.taskproducer.api;

import java.util.List;

import udms.core.process.taskproducer.exceptions.CTSMatchException;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;

/**
* description : dividing cds head version into several task, and query synchronization data from repository.
*/
public interface CdsJob extends JobMessage{	

	/**
	 * @describe add a task to dependent task container
	 * 
	 * @param taskConfig
	 */
	public abstract boolean addTask(TaskConfig taskConfig) throws CTSMatchException, TaskDependencyException;
	
	/**
	 * @describe remove a task
	 * 
	 * @param taskConfig
	 */
	public abstract boolean removeTask(TaskConfig taskConfig);

	/**
	 * remove a task
	 * @param subscriptionId
	 * @return
	 */
	public abstract boolean removeTask(String subscriptionId);

	/**
	 * @describe check the tasks of this job, returns the checked subscription ids
	 * 
	 * @return
	 */
	public abstract List<String> checkDefinitions();
	
	/**
	 * @describe configuration this job
	 * 
	 * @param jobConfig
	 */
	public abstract void setJobConfig(CdsJobConfig jobConfig);

	/**
	 * @describe submit this job to queue
	 * 
	 * @param tp
	 * @return
	 */
	public abstract boolean submit(TaskProducer tp);
}
