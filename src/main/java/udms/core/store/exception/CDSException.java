/*
 * Checked through RepositoryException, it offers constructors for a message, a message with its
 * cause, or a cause alone.
 */
package udms.core.store.exception;

import udms.core.repository.exception.RepositoryException;

/**
 * Failure of a CDS operation in the store.
 */
public class CDSException extends RepositoryException {

    public CDSException(String message) {
        super(message);
    }

    public CDSException(String message, Throwable cause) {
        super(message, cause);
    }

    public CDSException(Throwable cause) {
        super(cause);
    }
}
