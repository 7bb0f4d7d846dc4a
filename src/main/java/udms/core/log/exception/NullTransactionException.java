/*
 * Exception signalling that no transaction has been begun; getMessage always returns the same
 * fixed text, so a message passed to a constructor never appears through it.
 */
package udms.core.log.exception;

public class NullTransactionException extends LogException {

    public NullTransactionException() {
        super();
    }

    public NullTransactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public NullTransactionException(String message) {
        super(message);
    }

    public NullTransactionException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        String msg = "There is no transaction began";
        return msg;
    }

}
