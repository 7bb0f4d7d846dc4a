/*
 * Declares the operations on stored CDS records: create, read, update and delete by CDSId, listing
 * the ids of one CTS, and opening byte streams for blobs. Several create, update, delete and read
 * operations also have a form that takes a server URL string. Ids come from getIdGenerator and
 * type definitions come from getTypeManager. Most methods that touch stored data declare their
 * failures as checked exceptions, such as a missing or locked record or a missing namespace, CTS
 * or feature type, and callers must catch or pass these on.
 */
package udms.core.repository.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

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
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;

public interface Repository {

	/**
	 * Neither newCDS form declares a checked exception, unlike create; one of them accepts a
	 * CDSId.
	 */
	public CDS newCDS();

	public CDS newCDS(CDSId cdsId);

	public CDS create(CDS cds, String nameSpaceName) throws InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, FeatureTypeNotFoundException, TypeException, BlobException, CDSException,
			IllegalFeatureValueException, CDSLockedException;

	/**
	 * Only the update forms declare CDSTaskLockedException; create and delete declare just
	 * CDSLockedException.
	 */
	public CDS update(CDS cds) throws CDSNotFoundException, CDSLockedException, InvalidCDSException,
			NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, FeatureTypeNotFoundException,
			IllegalFeatureValueException, CDSTaskLockedException;

	public CDS read(CDSId cdsId) throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException;

	/**
	 * Takes a list of feature names, unlike the one-argument read.
	 */
	public CDS read(CDSId cdsId, List<String> featureNames) throws CDSNotFoundException, CDSLockedException,
			NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException;

	/**
	 * Returns an IdCDS and declares no checked exceptions.
	 */
	public IdCDS readWithIds(CDSId cdsId, List<String> featureNames);

	public List<CDSId> listCDSbyCTS(CTS cts) throws CDSException;

	public void delete(CDSId cdsId) throws CDSException, IllegalFeatureValueException, CDSLockedException,
			CDSNotFoundException;

	public IdGenerator getIdGenerator();

	public TypeManager getTypeManager();

	/**
	 * The only method here that returns an OutputStream, and it declares only BlobException.
	 */
	public OutputStream getOutputStream(Blob blob) throws BlobException;

	/**
	 * start and end are boxed Integer, so callers can pass null; what null means is up to the
	 * implementation.
	 */
	public InputStream getInputStream(CDSId cdsId, String name, Integer start, Integer end)
			throws NameSpaceNotFoundException, FeatureTypeNotFoundException, BlobException, BlobNotFoundException,
			CDSNotFoundException, CDSLockedException, CTSNotFoundException, TypeException, CDSException,
			FeatureNameNotFoundException, IllegalFeatureValueException;

	public InputStream getInputStream(CDSId cdsId, String name) throws NameSpaceNotFoundException,
			FeatureTypeNotFoundException, BlobException, BlobNotFoundException, CDSNotFoundException,
			CDSLockedException, CTSNotFoundException, TypeException, CDSException, FeatureNameNotFoundException,
			IllegalFeatureValueException;

	/**
	 * Works from a CDS already in hand, so it declares no CDSNotFoundException or
	 * CDSLockedException, unlike the CDSId forms.
	 */
	public InputStream getInputStream(CDS cds, String featureName) throws NameSpaceNotFoundException,
			FeatureTypeNotFoundException, BlobException, BlobNotFoundException, FeatureNameNotFoundException;

	public CDS create(CDS cds, String serverUrl, String nameSpaceName) throws InvalidCDSException,
			NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException, BlobException,
			CDSException, IllegalFeatureValueException, CDSLockedException;

	public CDS update(CDS cds, String serverUrl) throws CDSNotFoundException, CDSLockedException, InvalidCDSException,
			NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, FeatureTypeNotFoundException,
			IllegalFeatureValueException, CDSTaskLockedException;

	public void delete(CDSId cdsId, String serverUrl) throws CDSException, IllegalFeatureValueException,
			CDSLockedException, CDSNotFoundException;

	public void delete(CDSId cdsId, List<String> featureNames, String serveUrl) throws CDSException,
			IllegalFeatureValueException, CDSLockedException, CDSNotFoundException;

	public CDS read(CDSId cdsId, List<String> featureNames, String serveUrl) throws CDSNotFoundException,
			CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException,
			IllegalFeatureValueException;

	/**
	 * Takes a CTS rather than a CDSId, and also takes the names of the features to delete.
	 */
	public void deleteFeaturesOnCTS(CTS cts, List<String> featureNames, String serverUrl) throws CDSException,
			IllegalFeatureValueException, CDSLockedException;
}
