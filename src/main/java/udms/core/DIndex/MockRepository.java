/*
 * Stands in for a Repository in DIndex tests: only read(CDSId) and getIdGenerator return
 * something, while every other member returns null or does nothing and throws none of its declared
 * exceptions. Callers that fetch a CDS by id get a new MockCDS wrapping that id. Callers that need
 * ids share the single MockIdGenerator made in the constructor. Code under test that reaches any
 * other method, such as create, update or a stream getter, receives null and must cope with it.
 */
package udms.core.DIndex;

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
import udms.core.store.exception.BlobException;
import udms.core.store.exception.BlobNotFoundException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.InvalidCDSException;

public class MockRepository implements Repository {

	/**
	 * Made once per instance in the constructor and never replaced, so every getIdGenerator call
	 * on one repository returns the same generator and shares its state.
	 */
	private IdGenerator generator;
	public MockRepository(){
		generator = new MockIdGenerator();
	}
	@Override
	public CDS newCDS() {
		return null;
	}

	@Override
	public CDS newCDS(CDSId cdsId) {
		return null;
	}

	/**
	 * The CDS and transaction id are ignored and null comes back; no checks run, so none of the
	 * listed exceptions is thrown.
	 */
	@Override
	public CDS create(CDS cds, String tranId) throws InvalidCDSException,
			NameSpaceNotFoundException, CTSNotFoundException,
			FeatureTypeNotFoundException, TypeException, BlobException,
			CDSException, IllegalFeatureValueException, CDSLockedException {
		return null;
	}

	/**
	 * Both update overloads ignore their arguments and return null; nothing is stored, so a later
	 * read(CDSId) still yields a new MockCDS unrelated to what was passed in.
	 */
	@Override
	public CDS update(CDS cds) throws CDSNotFoundException, CDSLockedException,
			InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException,
			FeatureTypeNotFoundException, IllegalFeatureValueException {
		return null;
	}

	@Override
	public CDS update(CDS cds, String tranId) throws CDSNotFoundException,
			CDSLockedException, InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException,
			FeatureTypeNotFoundException, IllegalFeatureValueException {
		return null;
	}

	/**
	 * Deletion is a no-op in both overloads, so a deleted id can still be read afterwards.
	 */
	@Override
	public void delete(CDSId cdsId) throws CDSException,
			IllegalFeatureValueException, CDSLockedException {
		
	}

	@Override
	public void delete(CDSId cdsId, String tranId) throws CDSException,
			IllegalFeatureValueException, CDSLockedException {
		
	}

	/**
	 * The only read that returns an object: it builds a new MockCDS around the given id on every
	 * call without checking that the id was ever created, so two reads of one id give two distinct
	 * objects.
	 */
	@Override
	public CDS read(CDSId cdsId) throws CDSNotFoundException,
			CDSLockedException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException,
			IllegalFeatureValueException {
		return new MockCDS(cdsId);
	}

	/**
	 * Feature-filtered reads return null, unlike the plain read, so code that passes a feature
	 * list gets no CDS.
	 */
	@Override
	public CDS read(CDSId cdsId, List<String> featureNames,
			String transactionId) throws CDSNotFoundException,
			CDSLockedException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException,
			IllegalFeatureValueException {
		return null;
	}

	@Override
	public CDS read(CDSId cdsId, List<String> featureNames)
			throws CDSNotFoundException, CDSLockedException,
			NameSpaceNotFoundException, CTSNotFoundException, TypeException,
			CDSException, IllegalFeatureValueException {
		return null;
	}

	@Override
	public IdCDS readWithIds(CDSId cdsId, List<String> featureIds) {
		return null;
	}

	@Override
	public List<CDSId> listCDSbyCTS(CTS cts) throws CDSException {
		return null;
	}

	/**
	 * Stream access has no storage behind it: this method and the three getInputStream overloads
	 * all return null.
	 */
	@Override
	public OutputStream getOutputStream(Blob blob) throws BlobException {
		return null;
	}

	@Override
	public InputStream getInputStream(CDSId cdsId, String feature, Integer featureID, Integer hierarchyID)
			throws NameSpaceNotFoundException, FeatureTypeNotFoundException,
			BlobException, BlobNotFoundException, CDSNotFoundException,
			CDSLockedException, CTSNotFoundException, TypeException,
			CDSException, FeatureNameNotFoundException,
			IllegalFeatureValueException {
		return null;
	}

	@Override
	public InputStream getInputStream(CDSId cdsId, String feature)
			throws NameSpaceNotFoundException, FeatureTypeNotFoundException,
			BlobException, BlobNotFoundException, CDSNotFoundException,
			CDSLockedException, CTSNotFoundException, TypeException,
			CDSException, FeatureNameNotFoundException,
			IllegalFeatureValueException {
		return null;
	}

	@Override
	public InputStream getInputStream(CDS cds, String feature)
			throws NameSpaceNotFoundException, FeatureTypeNotFoundException,
			BlobException, BlobNotFoundException, FeatureNameNotFoundException {
		return null;
	}

	/**
	 * Returns the shared generator field, the only non-null result besides read(CDSId).
	 */
	@Override
	public IdGenerator getIdGenerator() {
		return this.generator;
	}

	/**
	 * No TypeManager is supplied, so type lookups through this repository get null.
	 */
	@Override
	public TypeManager getTypeManager() {
		return null;
	}

	/**
	 * Feature deletions by id or by CTS ignore the server URL and change nothing.
	 */
	@Override
	public void delete(CDSId cdsId, List<String> featureNames, String serverUrl) {
	}

	@Override
	public void deleteFeaturesOnCTS(CTS cts, List<String> featureNames, String serverUrl) {
	}

	/**
	 * The counter-aware create behaves like the two-argument one: its arguments are ignored and
	 * null is returned.
	 */
	@Override
	public CDS create(CDS cds, String tranId, String counterId)
			throws InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, FeatureTypeNotFoundException, TypeException,
			BlobException, CDSException, IllegalFeatureValueException,
			CDSLockedException {
		return null;
	}

}
