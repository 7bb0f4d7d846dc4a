/*
 * Checked exception with a description, thrown when removing a task leaves a dependent task with
 * zero dependencies.
 */
package udms.core.process.taskproducer.exceptions;

public class TaskDependencyException extends Exception {
		
	public TaskDependencyException(String description) {
		super(description);
	}
}
