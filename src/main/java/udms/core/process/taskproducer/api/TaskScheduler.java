package udms.core.process.taskproducer.api;

/**
 * Callback side of job processing. JobMessage.releaseTasks, completeTask and cleanCompleted
 * receive a scheduler to report task and job state through.
 */
public interface TaskScheduler {

	/**
	 * @describe schedule a task of the job.
	 */
	public void scheduleTask(JobMessage jobMsg, TaskMessage taskMsg);
	
	/**
	 * @describe complete a task with the given status
	 */
	public void completeTask(JobMessage jobMsg, TaskMessage taskMsg, TaskStatus fail);
	
	/**
	 * @describe give up task
	 */
	public void dropTask(JobMessage jobMsg, TaskMessage taskMsg);
	
	/**
	 * @describe suspend task
	 */
	public void suspendTask(JobMessage jobMsg, TaskMessage taskMsg);
	
	/**
	 * @describe complete job, clean the job in queue.
	 */
	public void completeJob(JobMessage jobMsg, int isnum);
	
	/**
	 * @describe recycle job, move the job from job queue to the recycle queue.
	 */
	public void completeJob(JobMessage jobMsg);

}
