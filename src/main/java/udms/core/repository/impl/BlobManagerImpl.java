package udms.core.repository.impl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.util.Bytes;

import udms.core.repository.api.Blob;
import udms.core.repository.api.BlobAccess;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.BlobReference;
import udms.core.repository.api.BlobStoreAccess;
import udms.core.repository.api.BlobStoreAccessFactory;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.HierarchyPath;
import udms.core.repository.api.MultiValue;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.BlobNotFoundException;
import udms.core.utils.HBaseTableFactory;

/**
 * Writes small blobs inline (the content is the key) and the others to the DFS store. A stored
 * blob's value is "<store id>:<key in that store>", so reads and deletes find the store again.
 * No store incubates blobs: content goes straight to its store and every reservation succeeds.
 */
public class BlobManagerImpl implements BlobManager, BlobStoreAccessFactory {

	/**
	 * Blobs of at most this many bytes are kept inline in their value.
	 */
	private static final long INLINE_LIMIT = 1024;

	private static final byte SEPARATOR = ':';

	private final Map<String, BlobStoreAccess> blobStores = new LinkedHashMap<String, BlobStoreAccess>();

	private final BlobStoreAccess dfsStore;

	private final BlobStoreAccess inlineStore;

	/**
	 * dfsUri is the blob folder, e.g. hdfs://host:9000/udms/blobs, and dfsName the file system
	 * holding it, e.g. hdfs://host:9000. No blob table is kept in HBase.
	 */
	public BlobManagerImpl(String dfsUri, String dfsName, HBaseTableFactory tableFactory) {
		dfsStore = new DFSBlobStoreAccess(dfsUri, dfsName);
		try {
			inlineStore = new InlineBlobStoreAccess();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		register(dfsStore);
		register(inlineStore);
	}

	@Override
	public void register(BlobStoreAccess blobStore) {
		blobStores.put(blobStore.getId(), blobStore);
	}

	@Override
	public Collection<BlobStoreAccess> getAll() {
		return blobStores.values();
	}

	/**
	 * The store named in a stored blob's value, or for a blob not stored yet the one it goes to.
	 */
	@Override
	public BlobStoreAccess get(Blob blob) {
		if (blob.getValue() == null) {
			return blob.getSize() != null && blob.getSize() <= INLINE_LIMIT ? inlineStore : dfsStore;
		}
		return blobStores.get(Bytes.toString(blob.getValue(), 0, separator(blob.getValue())));
	}

	private static int separator(byte[] value) {
		int i = 0;
		while (i < value.length && value[i] != SEPARATOR) {
			i++;
		}
		return i;
	}

	private static byte[] key(byte[] value) {
		return Arrays.copyOfRange(value, separator(value) + 1, value.length);
	}

	@Override
	public void incubateBlob(byte[] contents) throws IOException {
		// no store incubates, so there is no temporary store to save to
	}

	@Override
	public Set<BlobReference> reserveBlobs(Set<BlobReference> blobReferences) throws IOException {
		return new HashSet<BlobReference>();
	}

	@Override
	public void handleBlobReferences(CDSId id, Set<BlobReference> previousblobReferences,
			Set<BlobReference> currentblobReferences) {
		// blob references are not recorded; content stays until delete is called
	}

	/**
	 * The blob's value is set to its store and key when the stream is closed.
	 */
	@Override
	public OutputStream getOutputStream(final Blob blob) throws BlobException {
		final BlobStoreAccess store = blob.getSize() != null && blob.getSize() <= INLINE_LIMIT ? inlineStore : dfsStore;
		final OutputStream out = store.getOutputStream(blob);
		return new FilterOutputStream(out) {
			private boolean closed;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				if (closed) {
					return;
				}
				closed = true;
				super.close();
				blob.setValue(Bytes.add(Bytes.toBytes(store.getId()), new byte[] { SEPARATOR }, blob.getValue()));
			}
		};
	}

	/**
	 * Picks the blob from a multi-valued or hierarchical feature by index1 (and index2 for a path
	 * inside a multi-value); a null index counts as 0.
	 */
	@Override
	public BlobAccess getBlobAccess(CDS cds, String featureName, Integer index1, Integer index2,
			FeatureType featureType) throws BlobException, BlobNotFoundException, FeatureNameNotFoundException {
		Object value = cds.getFeature(featureName);
		if (value instanceof MultiValue) {
			value = ((MultiValue) value).get(index1 == null ? 0 : index1);
			index1 = index2;
		}
		if (value instanceof HierarchyPath) {
			value = ((HierarchyPath) value).get(index1 == null ? 0 : index1);
		}
		if (!(value instanceof Blob)) {
			throw new BlobNotFoundException("No blob in feature " + featureName + " of CDS " + cds.getId());
		}
		return getBlobAccess((Blob) value);
	}

	@Override
	public BlobAccess getBlobAccess(final Blob blob) {
		return new BlobAccess() {
			@Override
			public Blob getBlob() {
				return blob;
			}

			@Override
			public InputStream getInputStream() throws BlobException {
				try {
					return getBlobInputStream(blob);
				} catch (BlobNotFoundException e) {
					throw new BlobException(e);
				}
			}
		};
	}

	@Override
	public InputStream getBlobInputStream(Blob blob) throws BlobNotFoundException, BlobException {
		BlobStoreAccess store = blob.getValue() == null ? null : get(blob);
		if (store == null) {
			throw new BlobNotFoundException(blob, "It is in no blob store.");
		}
		return store.getInputStream(key(blob.getValue()));
	}

	/**
	 * A blob never stored (null id) has nothing to delete.
	 */
	@Override
	public void delete(byte[] blobId) throws BlobException {
		if (blobId != null) {
			BlobStoreAccess store = blobStores.get(Bytes.toString(blobId, 0, separator(blobId)));
			if (store == null) {
				throw new BlobException("No blob store for blob id " + Bytes.toString(blobId));
			}
			store.delete(key(blobId));
		}
	}
}
