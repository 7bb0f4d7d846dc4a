/*
 * A checked exception with a message and an optional underlying cause.
 */
package udms.core.process.master.exception;

public class IncrementalTaskDistributorException extends Exception {

	public IncrementalTaskDistributorException(String msg) {
		super(msg);
	}

	public IncrementalTaskDistributorException(String msg, Throwable t) {
		super(msg, t);
	}
}
