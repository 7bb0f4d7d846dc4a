/*
 * Signals that a blob could not be found, optionally carrying the blob. When a blob is present,
 * getMessage puts a "could not be found" sentence in front of the parent's message; otherwise it
 * returns the parent's message unchanged.
 */
package udms.core.store.exception;

import udms.core.repository.api.Blob;
import udms.core.repository.exception.RepositoryException;

public class BlobNotFoundException extends RepositoryException {

    /**
     * Stays null when either of the message-only constructors is used.
     */
    private Blob blob = null;

    public BlobNotFoundException(Blob blob, String message, Throwable cause) {
        super(message, cause);
        this.blob = blob;
    }

    public BlobNotFoundException(Blob blob, String message) {
        super(message);
        this.blob = blob;
    }

    public BlobNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public BlobNotFoundException(String message) {
        super(message);
    }

    public Blob getBlob() {
        return blob;
    }


    @Override
    public String getMessage() {
        // The parent message follows the period directly with no separator, e.g. blob b and
        // message "x" give "Blob <b> could not be found.x".
        if (blob != null)
            return new StringBuilder().append("Blob <").append(blob).append("> could not be found.").
                    append(super.getMessage()).toString();
        else
            return super.getMessage();
    }
}
