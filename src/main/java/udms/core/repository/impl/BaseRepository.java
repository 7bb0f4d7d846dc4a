/*
 * Implements the parts of Repository that need no storage of their own: new empty CDS objects and
 * blob streams. Blob writes go straight to the blob manager. Reading a blob by CDS id first reads
 * the whole CDS through the subclass's read, then asks the blob manager for the named feature,
 * with the feature type taken from the CDS's CTS. The id-based overloads chain to the
 * four-argument one.
 */
package udms.core.repository.impl;

import java.io.InputStream;
import java.io.OutputStream;

import udms.core.repository.api.Blob;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.BlobNotFoundException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;

/**
 * What the server and the remote repository share: new CDS objects and blob streams, which go
 * through the blob manager whichever way the CDS itself is read.
 */
public abstract class BaseRepository implements Repository {

	protected final TypeManager typeManager;

	protected final BlobManager blobManager;

	public BaseRepository(TypeManager typeManager, BlobManager blobManager) {
		this.typeManager = typeManager;
		this.blobManager = blobManager;
	}

	@Override
	public CDS newCDS() {
		return new CDSImpl();
	}

	@Override
	public CDS newCDS(CDSId cdsId) {
		// Only the id is set and nothing is read, so the CDS starts empty even if a stored one has
		// this id.
		CDS cds = new CDSImpl();
		cds.setId(cdsId);
		return cds;
	}

	@Override
	public OutputStream getOutputStream(Blob blob) throws BlobException {
		// With BlobManagerImpl, the blob's value is set to its store and key only when this stream
		// is closed.
		return blobManager.getOutputStream(blob);
	}

	/**
	 * start and end index into a multi-valued or hierarchical blob feature (null for a single
	 * blob).
	 */
	@Override
	public InputStream getInputStream(CDSId cdsId, String name, Integer start, Integer end)
			throws NameSpaceNotFoundException, FeatureTypeNotFoundException, BlobException, BlobNotFoundException,
			CDSNotFoundException, CDSLockedException, CTSNotFoundException, TypeException, CDSException,
			FeatureNameNotFoundException, IllegalFeatureValueException {
		CDS cds = read(cdsId);
		// With BlobManagerImpl, a null start or end counts as index 0, so an unset index picks the
		// first value.
		return blobManager.getBlobAccess(cds, name, start, end, cds.getCTS().getFeatureTypeByName(name))
				.getInputStream();
	}

	@Override
	public InputStream getInputStream(CDSId cdsId, String name) throws NameSpaceNotFoundException,
			FeatureTypeNotFoundException, BlobException, BlobNotFoundException, CDSNotFoundException,
			CDSLockedException, CTSNotFoundException, TypeException, CDSException, FeatureNameNotFoundException,
			IllegalFeatureValueException {
		return getInputStream(cdsId, name, null, null);
	}

	@Override
	public InputStream getInputStream(CDS cds, String featureName) throws NameSpaceNotFoundException,
			FeatureTypeNotFoundException, BlobException, BlobNotFoundException, FeatureNameNotFoundException {
		// The CDS passed in is used as it is, with no read from the repository, so its current
		// feature values decide which blob is opened.
		return blobManager.getBlobAccess(cds, featureName, null, null, cds.getCTS().getFeatureTypeByName(featureName))
				.getInputStream();
	}
}
