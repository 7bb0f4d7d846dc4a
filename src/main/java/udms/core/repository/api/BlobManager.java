package udms.core.repository.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.BlobNotFoundException;

/**
 * Interface for a blob manager.
 */
public interface BlobManager {

	/**
	 * Saves a blob to a temporary blob store.
	 *
	 * @param contents a byte array containing the data of the blob
	 *
	 * @throws IOException In case of io errors while saving the file.
	 */
	void incubateBlob(final byte[] contents) throws IOException;

	/**
	 * Reserves blobs in a blobstore.
	 *
	 * @param blobReferences
	 *            the references to reserve.
	 *
	 * @return the blobs.
	 *
	 * @throws IOException
	 *             In case of io errors while generated the hashes.
	 */
	Set<BlobReference> reserveBlobs(Set<BlobReference> blobReferences)
			throws IOException;

	/**
	 * Sends the previous blobreferences and the currents blobreferences to the
	 * data model store
	 *
	 * @param id the id of the CDS owning the blob references
	 * @param previousblobReferences the previous blob references
	 * @param currentblobReferences the current blob references
	 */
	void handleBlobReferences(CDSId id,
			Set<BlobReference> previousblobReferences,
			Set<BlobReference> currentblobReferences);

	/**
	 * Returns the correct outputstream for storing a blob, the blob should
	 * be incubated already.
	 *
	 * @param blob the blob to store
	 *
	 * @return the outputstream
	 *
	 * @throws BlobException in case of any io problems on creating the output stream
	 */
	OutputStream getOutputStream(final Blob blob) throws BlobException;

	/**
	 * Returns the blob access interface for the named blob feature of the {@link CDS}
	 *
	 *
	 * @param cds the CDS containing the feature
	 *
	 * @param featureName is the name of the feature or the name of the file. if blob is
	 * represented by matrix or vector null must be passed !!
	 *
	 * @param index1 the index into the array, null if blob is not a array.
	 *
	 * @param index2 the index into the multi-dimensional array, null if blob is
	 * not a 2d array.
	 *
	 * @param featureType the type of the blob, to find the feature from featureName
	 *
	 * @return the blob access interface
	 *
	 * @throws BlobException
	 * @throws BlobNotFoundException
	 * @throws FeatureNameNotFoundException
	 *
	 *
	 */

	BlobAccess getBlobAccess(final CDS cds, final String featureName,
			final Integer index1, final Integer index2,
			final FeatureType featureType) throws BlobException,
			BlobNotFoundException, FeatureNameNotFoundException;

	/**
	 * Registers a blob store with the blob manager
	 *
	 * @param blobStore the blob store to register
	 */
	void register(BlobStoreAccess blobStore);

	/**
	 * Removes a blob from the blob store
	 *
	 * @param blobId the id to remove
	 *
	 * @throws BlobException in case of any io problems on delete
	 */

	void delete(final byte[] blobId) throws BlobException;

	/**
	 * Reads a blob straight from its Blob spec, without the CDS feature lookup that
	 * getBlobAccess(CDS, ...) needs. BlobNotFoundException is declared apart from BlobException,
	 * so callers can tell a missing blob from an io failure.
	 */
	InputStream getBlobInputStream(final Blob blob)
			throws BlobNotFoundException, BlobException;

	/**
	 * Overload for when the Blob is already at hand. No featureName, indices or FeatureType are
	 * passed, and FeatureNameNotFoundException is not declared, since no feature lookup is
	 * involved.
	 */
	BlobAccess getBlobAccess(final Blob blob) throws BlobNotFoundException,
			BlobException;

}
