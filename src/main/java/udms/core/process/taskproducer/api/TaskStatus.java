package udms.core.process.taskproducer.api;

/**
 * Existing comments rely on ordinals 0 to 3, so keep the declaration order.
 */
public enum TaskStatus {
	
	/* represented by assign 0 to complete status */
	COMPLETED,
	/* taskscheduler can not get a response in a limit time*/
	CRASHED,
	/* representd by assign 2 to sleep status */
	SUSPEND,
	/* representd by assign 3 to drop status, will not reset this task.*/
	ABANDONED;
}
