package udms.core.process.taskproducer.api;

import udms.core.process.taskproducer.exceptions.CTSMatchException;
import udms.core.process.taskproducer.exceptions.TaskDependencyException;

/**
 * the task configuration interface used for define task
 * and configure executive sequence of the tasks.
 *
 */
public interface CdsJobConfig {
	
	/**
	 * add a task to this configuration
	 * 
	 * @param task
	 * @return true if successful, otherwise false
	 */
	public boolean addTaskConfig(TaskConfig task) throws CTSMatchException, TaskDependencyException;
	
	/**
	 * remove a task from this configuration
	 * 
	 * @param taskName 
	 * @return true if the task has been removed
	 */
	public boolean removeTaskConfig(String taskName);
	
	/**
	 * get a task from task configuration container
	 * 
	 * @return
	 */
	public TaskConfig getTaskConfig(String taskName);
	
	/**
	 * get CTS name
	 * 
	 * @return
	 */
	public String getCtsName();

	/**
	 * add executive sequence of the tasks
	 * 
	 * @param previousTask previous task
	 * @param subTask subsequent task
	 */
	public void addTaskSequence(TaskConfig previousTask, TaskConfig subTask) throws CTSMatchException, TaskDependencyException;

	/**
	 * @describe get the quantity of tasks in this container
	 * 
	 * @return
	 */
	public int size();
}
