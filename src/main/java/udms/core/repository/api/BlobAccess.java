package udms.core.repository.api;

import java.io.InputStream;

import udms.core.store.exception.BlobException;

/**
 * The interface to enable access to the different storage
 * solutions for blobs.
 */
public interface BlobAccess {
	Blob getBlob();

	/**
	 * Failures to open the data are reported as BlobException rather than IOException.
	 */
	InputStream getInputStream() throws BlobException;
}
