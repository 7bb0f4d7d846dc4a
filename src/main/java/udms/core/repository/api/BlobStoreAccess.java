package udms.core.repository.api;

import java.io.InputStream;
import java.io.OutputStream;

import udms.core.store.exception.BlobException;

/**
 * The interface to enable access to the different storage
 * solutions for blobs.
 */
public interface BlobStoreAccess {
	/**
	 * The id of this storage solution. It tells it apart from the other stores that a
	 * BlobStoreAccessFactory returns from getAll() or picks per blob with get(Blob).
	 */
	String getId();


  /**
   * Retrieve an outputstream for the blob to store,
   *
   *
   * @param blob the blob spec. for which to return the outputstream
   *
   * @return the outputstream
   *
   * @throws BlobException in case of any io problems on creating the output stream
   */
	OutputStream getOutputStream(final Blob blob)
			throws BlobException;

  /**
   * Retrieve the inputstream for the given blob ID.
   *
   *
   * @param blobId the blob spec. for which to return the inputstream
   *
   * @return the inputstream
   *
   * @throws BlobException in case of any io problems on creating the input stream
   */
	InputStream getInputStream(final byte[] blobId) throws BlobException;

  /**
   * Delete the blob with the given ID from the blob store.
   *
   * @param blobId the id of the blob to delete
   *
   * @throws BlobException in case of any io problems on deleting the blob
   */
	void delete(final byte[] blobId) throws BlobException;

    /**
     * This method is called once to allow the incubation of blobs.
     * If incubation is not supported either the methods
     * getOutputStream(Blob) and getInputStream(byte[])
     * must be able to accept the temporary blobs and
     * m_reservation must contain an identification string
     * as prefix.
     */
    boolean incubate();
}
