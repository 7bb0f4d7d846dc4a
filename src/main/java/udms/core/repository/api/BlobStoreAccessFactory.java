package udms.core.repository.api;

import java.util.Collection;

/**
 * The blob store access factory class to have a more abstract way to
 * get the access to the blob store.
 */
public interface BlobStoreAccessFactory {
	/**
	 * Returns a {@link BlobStoreAccess} instance for the
	 * specified blob store.
	 *
	 * @param blob is any blob stored in the blob store.
	 *
	 * @return the service instance to access the blob store.
	 */
	BlobStoreAccess get(final Blob blob);

	/**
	 * Returns all the blob store access instances that are registered.
	 *
	 * @return all the retrieved instances.
	 */
	Collection<BlobStoreAccess> getAll();
}
