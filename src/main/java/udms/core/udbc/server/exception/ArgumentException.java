/*
 * Checked exception that adds nothing to Exception beyond its four standard constructors.
 */
package udms.core.udbc.server.exception;

public class ArgumentException extends Exception {
	public ArgumentException() {
		super();
	}

	public ArgumentException(String message, Throwable cause) {
		super(message, cause);
	}

	public ArgumentException(String message) {
		super(message);
	}

	public ArgumentException(Throwable cause) {
		super(cause);
	}
}
