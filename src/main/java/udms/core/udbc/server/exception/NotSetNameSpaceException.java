/*
 * Checked exception reporting that no namespace has been chosen yet.
 */
package udms.core.udbc.server.exception;

public class NotSetNameSpaceException extends Exception {
	public NotSetNameSpaceException() {
		super();
	}

	public NotSetNameSpaceException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotSetNameSpaceException(String message) {
		super(message);
	}

	public NotSetNameSpaceException(Throwable cause) {
		super(cause);
	}

	@Override
	public String getMessage() {
		// The message is fixed, so any text passed to a constructor is never returned here.
		StringBuilder message = new StringBuilder();
		message.append("Use a namespace first");

		return message.toString();
	}
}
