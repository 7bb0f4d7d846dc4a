/*
 * Wraps a cause as a CDS exception, handing it to the parent constructor.
 */
package udms.core.store.exception;

public class IOCDSException extends CDSException {

	public IOCDSException(Throwable cause) {
		super(cause);
	}

}
