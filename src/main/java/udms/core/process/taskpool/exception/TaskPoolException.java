/*
 * Checked exception for task pool failures, with a message and optionally the underlying exception
 * or throwable as its cause.
 */
package udms.core.process.taskpool.exception;

public class TaskPoolException extends Exception {
	
	public TaskPoolException(String msg) {
		super(msg);
	}
	
	public TaskPoolException(String msg, Exception e) {
		super(msg, e);
	}

	/**
	 * @see Exception#Exception(String, Throwable)
	 */
	public TaskPoolException(String message, Throwable cause) {
		super(message, cause);
	}

}
