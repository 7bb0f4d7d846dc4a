package udms.core.store.exception;

import udms.core.repository.exception.RepositoryException;

/** Exception thrown to indicate that a method has been passed a null primary key. */
public class NullPrimaryKeyException extends RepositoryException {
	
	/**
	 * Passes neither message nor cause to the superclass; the other constructors supply them.
	 */
	public NullPrimaryKeyException() { }

	
	public NullPrimaryKeyException(String message) {
		super(message);
	}

	
	public NullPrimaryKeyException(String message, Throwable cause) {
		super(message, cause);
	}

	
	public NullPrimaryKeyException(Throwable cause) {
		super(cause);
	}
}
