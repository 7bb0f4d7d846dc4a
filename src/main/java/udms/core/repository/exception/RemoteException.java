package udms.core.repository.exception;

/**
 * Unchecked wrapper of a failure on the remote side.
 */
public class RemoteException extends RuntimeException
{
    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
