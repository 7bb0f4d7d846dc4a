/*
 * Satisfies the Repository interface for tests without storing anything. Every create, read,
 * update and stream method returns null, each delete variant returns without effect, and
 * getTypeManager also yields null, so code under test must tolerate null results or avoid those
 * calls. None of the declared checked exceptions is ever thrown. getIdGenerator is the one method
 * that returns a working object.
 */
package udms.core.process.manager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import udms.core.repository.api.Blob;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.IdCDS;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.Repository;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.BlobNotFoundException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;

/**
 * Mock repository; only the IdGenerator is backed by a real implementation.
 *
 */
public class MockRepository implements Repository {

	/**
	 * Returns null instead of an empty CDS, so a caller that fills in the result will hit a
	 * NullPointerException.
	 */
	@Override
	public CDS newCDS() {
		return null;
	}

	@Override
	public CDS newCDS(CDSId cdsId) {
		return null;
	}

	/**
	 * The CDS and counter id are ignored and nothing is persisted, so a later read of the same id
	 * still returns null.
	 */
	@Override
	public CDS create(CDS cds, String counterId)
			throws InvalidCDSException, NameSpaceNotFoundException, CTSNotFoundException,
			FeatureTypeNotFoundException, TypeException, BlobException, CDSException,
			IllegalFeatureValueException, CDSLockedException {
		return null;
	}

	@Override
	public CDS update(CDS cds) throws CDSNotFoundException, CDSLockedException, InvalidCDSException,
			NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException,
			FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException {
		return null;
	}

	/**
	 * Returns null for every id instead of throwing CDSNotFoundException, so a missing record
	 * looks the same as an existing one.
	 */
	@Override
	public CDS read(CDSId cdsId) throws CDSNotFoundException, CDSLockedException,
			NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException,
			IllegalFeatureValueException {
		return null;
	}

	@Override
	public CDS read(CDSId cdsId, List<String> featureNames)
			throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException {
		return null;
	}

	/**
	 * The feature id list is ignored; the result is always null.
	 */
	@Override
	public IdCDS readWithIds(CDSId cdsId, List<String> featureIds) {
		return null;
	}

	/**
	 * Yields null, not an empty list, so iterating over the result needs a null check.
	 */
	@Override
	public List<CDSId> listCDSbyCTS(CTS cts) throws CDSException {
		return null;
	}

	/**
	 * Does nothing: the id is not checked, and no exception is raised even for an unknown id.
	 */
	@Override
	public void delete(CDSId cdsId) throws CDSException, IllegalFeatureValueException,
			CDSLockedException {

	}

	/**
	 * Builds a new IdGeneratorImpl on every call instead of caching one, so two calls return
	 * distinct generator objects.
	 */
	@Override
	public IdGenerator getIdGenerator() {
		return new IdGeneratorImpl();
	}

	/**
	 * Returns null, so code that looks up CTS or feature types through this repository fails when
	 * it dereferences the result.
	 */
	@Override
	public TypeManager getTypeManager() {
		return null;
	}

	/**
	 * No stream is opened, so code writing blob content must check for null first.
	 */
	@Override
	public OutputStream getOutputStream(Blob blob) throws BlobException {
		return null;
	}

	/**
	 * Both indexes, which may be null Integers, are ignored along with the other arguments, and
	 * null is returned.
	 */
	@Override
	public InputStream getInputStream(CDSId cdsId, String featureName, Integer multiValueIndex,
			Integer HierarchyIndex) throws NameSpaceNotFoundException, FeatureTypeNotFoundException, BlobException,
			BlobNotFoundException, CDSNotFoundException, CDSLockedException, CTSNotFoundException, TypeException, CDSException, FeatureNameNotFoundException, IllegalFeatureValueException {
		return null;
	}

	@Override
	public InputStream getInputStream(CDSId cdsId, String featureName)
			throws NameSpaceNotFoundException, FeatureTypeNotFoundException, BlobException, BlobNotFoundException,
			CDSNotFoundException, CDSLockedException, CTSNotFoundException, TypeException, CDSException, FeatureNameNotFoundException, IllegalFeatureValueException {
		return null;
	}

	@Override
	public InputStream getInputStream(CDS cds, String featureName) throws NameSpaceNotFoundException, FeatureTypeNotFoundException, BlobException, BlobNotFoundException, FeatureNameNotFoundException {
		return null;
	}

	/**
	 * The transaction-scoped overloads behave like their plain counterparts: the transaction id is
	 * ignored and nothing is recorded.
	 */
	@Override
	public CDS create(CDS cds, String transactionId, String counterId) throws InvalidCDSException,
			NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException,
			BlobException, CDSException, IllegalFeatureValueException, CDSLockedException {
		return null;
	}

	@Override
	public CDS update(CDS cds, String transactionId) throws CDSNotFoundException, CDSLockedException,
			InvalidCDSException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException,
			FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException {
		return null;
	}

	@Override
	public void delete(CDSId cdsId, String transactionId) throws CDSException, IllegalFeatureValueException, CDSLockedException {

	}

	@Override
	public CDS read(CDSId cdsId, List<String> featureNames, String transactionId) throws CDSNotFoundException,
			CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException,
			IllegalFeatureValueException {
		return null;
	}

	/**
	 * Removes no features; CDSNotFoundException is declared but never raised.
	 */
	@Override
	public void delete(CDSId cdsId, List<String> featureNames, String transactionId) throws CDSException,
			IllegalFeatureValueException, CDSLockedException, CDSNotFoundException {

	}

	/**
	 * Does nothing for any CTS and feature list, including null or empty ones.
	 */
	@Override
	public void deleteFeaturesOnCTS(CTS cts, List<String> featureNames, String transactionId) throws CDSException, IllegalFeatureValueException, CDSLockedException {

	}
}
