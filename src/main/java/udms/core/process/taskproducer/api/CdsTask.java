/*
 * Pairs a job message with one of its task messages, exposed through two getters.
 */
package udms.core.process.taskproducer.api;

public interface CdsTask {

	public JobMessage getJobMsg();
	
	public TaskMessage getTaskMsg();
}
