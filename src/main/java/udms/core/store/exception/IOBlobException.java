/*
 * Wraps a cause as a blob exception, handing it to the parent constructor.
 */
package udms.core.store.exception;

public class IOBlobException extends BlobException {

    public IOBlobException(Throwable cause) {
        super(cause);
    }
}
