/*
 * Checked exception for a cursor lookup that fails, optionally carrying the missing cursor's UUID
 * and building its message from it.
 */
package udms.core.udbc.server.exception;

import java.util.UUID;

public class CursorNotFoundException extends Exception {

	private UUID cursorID;

	public UUID getCursorID() {
		return cursorID;
	}

	/**
	 * Only this constructor sets cursorID; the others leave it null and keep their given message.
	 */
	public CursorNotFoundException(UUID cursorID) {
		super();
		this.cursorID = cursorID;
	}

	public CursorNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public CursorNotFoundException(String message) {
		super(message);
	}

	public CursorNotFoundException(Throwable cause) {
		super(cause);
	}

	@Override
	public String getMessage() {
		// constructed without a cursor id: fall back to the given message
		if (this.cursorID == null) {
			return super.getMessage();
		}
		// A set id gives a message of the form Cursor<id>does not exist, with no space before
		// does.
		StringBuilder message = new StringBuilder();
		message.append("Cursor<");
		message.append(this.cursorID.toString());
		message.append(">");
		message.append("does not exist");
		return message.toString();
	}
}
