/*
 * Lets callers catch repository and store failures together; subclasses such as TypeException pass
 * message and cause unchanged to Exception.
 */
package udms.core.repository.exception;

/**
 * Checked root of the repository and store exceptions.
 */
public class RepositoryException extends Exception
{
    public RepositoryException() {
    }

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepositoryException(Throwable cause) {
        super(cause);
    }
}
