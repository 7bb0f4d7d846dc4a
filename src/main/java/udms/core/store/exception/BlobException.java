package udms.core.store.exception;

import udms.core.repository.exception.RepositoryException;

/**
 * Failure of a blob operation in the store.
 */
public class BlobException extends RepositoryException {

    public BlobException(String message) {
        super(message);
    }

    public BlobException(Throwable cause) {
        super(cause);
    }
}
