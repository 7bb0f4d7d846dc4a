/*
 * Generic CTS failure. Each constructor passes its message and cause unchanged to the
 * RepositoryException constructor with the same parameters.
 */
package udms.core.repository.exception;

public class CTSException extends RepositoryException
{
    public CTSException() {
    }
    public CTSException(String message, Throwable cause) {
        super(message, cause);
    }

    public CTSException(String message) {
        super(message);
    }

    public CTSException(Throwable cause) {
        super(cause);
    }
}
