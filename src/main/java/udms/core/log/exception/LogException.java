/*
 * Base checked exception for the log package; its four constructors only pass the message and
 * cause on to Exception.
 */
package udms.core.log.exception;

/**
 * Checked root of the transaction log exceptions.
 */
public class LogException extends Exception {

    public LogException() {
        super();
    }

    public LogException(String message) {
        super(message);
    }

    public LogException(String message, Throwable cause) {
        super(message, cause);
    }

    public LogException(Throwable cause) {
        super(cause);
    }
}
