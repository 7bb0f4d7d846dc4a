package udms.core.repository.exception;

/**
 * Failure of a type operation (CTS, feature type, namespace).
 */
public class TypeException extends RepositoryException
{
    public TypeException() {
    }

    public TypeException(String message) {
        super(message);
    }

    public TypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public TypeException(Throwable cause) {
        super(cause);
    }
}
