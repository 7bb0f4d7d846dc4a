package udms.core.store.api;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import udms.core.log.impl.LockManager;
import udms.core.log.impl.Transaction;
import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;

/**
*
* StoreAccess provides a set of functions for accessing MetaData.
* <p>
* 
**/
public interface StoreAccess {

	/**
	 * Initializes the storage to the given TypeManager.
	 * 
	 * @param typeManager
	 *            type Manager for the storage.
	 */
	public void initialize(TypeManager typeManager);


	/**
	 * create a cds without batchVersion.
	 * @param cds - CDS to be created
	 * @param tranAtm 
	 * @param transaction 
	 * @param currentUserName 
	 * @return the CDS if it is successful
	 * @throws InvalidCDSException when the CDS specified is invalid.
	 * @throws NameSpaceNotFoundException when the namespace not found.
	 * @throws CTSNotFoundException when the cts not found.
	 * @throws FeatureTypeNotFoundException when the feature type not found.
	 * @throws TypeException when a common exception occurs in type operation.
	 * @throws CDSException when a common exception occurs in CDS operation.
	 * @throws IllegalFeatureValueException when the features of specified CDS is illegal.
	 * @throws CDSLockedException When the CDS specified is locked.
	 */
	public CDS create(CDS cds, boolean tranAtm, Transaction transaction, String currentUserName) 
		throws InvalidCDSException, NameSpaceNotFoundException, CTSNotFoundException, FeatureTypeNotFoundException, TypeException, CDSException, IllegalFeatureValueException, CDSLockedException;
	

	/**
	 * update a cds's simpleFeature. delink and deLinkMap is ignored.
	 * @param cds
	 *            - CDS to be updated.
	 * @param tranAtm 
	 * @param transaction 
	 * @param taskHistory 
	 * @param currentUserName 
	 * @return the CDS if it is successful.
	 * @throws CDSException
	 *             - metadata exception
	 * @throws CDSNotFoundException
	 *             - the specified CDS is not found
	 * @throws InvalidCDSException
	 *             - the specified CDS is invalid.
	 * @throws CTSNotFoundException
	 *             - the specified CTS is not found
	 * @throws NameSpaceNotFoundException 
	 * @throws TypeException 
	 * @throws FeatureTypeNotFoundException 
	 * @throws IllegalFeatureValueException 
	 * @throws CDSTaskLockedException 
	 */
	public CDS update(CDS cds, boolean tranAtm, Transaction transaction, TaskHistory taskHistory, String currentUserName)
			throws CDSNotFoundException, CDSLockedException,
			InvalidCDSException, NameSpaceNotFoundException, CTSNotFoundException,
			TypeException, CDSException, FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException;


	/**
	 * Read given CDS. only get information.
	 * @param id
	 *            - the ID of CDS to be looked for.
	 * @param features
	 *            - set the features wanted.
	 * @param transaction 
	 * @return the CDS.
	 * @throws CDSNotFoundException
	 *             - CDS not found
	 * @throws CDSLockedException
	 *             - CDS locked by another user or process.
	 * @throws NameSpaceNotFoundException 
	 * @throws CTSNotFoundException 
	 * @throws TypeException 
	 * @throws IllegalFeatureValueException 
	 */
	public CDS read(CDSId id, List<String> features, Transaction transaction)
			throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException;

	/**
	 * list cds ids of certain cts, return sorted list
	 * @param cts
	 *            - the target cts
	 * @param offsetCDSId
	 *            - the offsetCDSId for CDS scanning
	 * @param loadBackward             
	 * 			 - if load forward or backward of offsetCDSId
	 * @param finalCDSId
	 *            - the final cds for CDS scanning, reached break. null -> reach end
	 * @param finalLoadOffset
	 *            - if load offsetCDSId or finalCDSId
	 * @param limit
	 *            - amount limit for reading cds
	 * @return CDS list with limitCount, sorted
	 * @throws CDSException
	 *             - metadata exception
	 */
	public List<CDSId> listCDSbyCTS(CTS cts, CDSId offsetCDSId, boolean loadBackward, CDSId finalCDSId, boolean finalLoadOffset, int limit) throws CDSException;

	/**
	 * fetch cds of certain cts, return sorted list
	 * @param cts
	 *            - the target cts
	 * @param batchStartPos
	 *            - the startPos for CDS scanning
	 * @param forwardPrefetch             
	 * 			 - if prefetch forward
	 * @param limit
	 *            - amount limit for reading cds
	 * @return CDS list with limitCount, sorted
	 * @throws CDSException
	 *             - metadata exception
	 */
	public List<CDSId> fetchCDSByCTS(CTS cts, int batchStartPos,
			boolean forwardPrefetch, int limit) throws CDSException;


	/**
	 * delete given CDS.
	 * @param cdsId - the ID of CDS to be mark deleted.
	 * @param features - the list of features you want to delete, Null -> delete all feature
	 * @param transaction When using customized transaction.
	 * @throws CDSException
	 *             a common exception occurs in CDS operation.
	 * @throws IllegalFeatureValueException
	 *             illegal feature value resulting in the failure of CDS mark
	 *             deletion
	 * @throws CDSLockedException When the CDS locked by another user or process.
	 * @throws CDSNotFoundException 
	 */
	public void delete(CDSId cdsId, List<String> features, Transaction transaction)
		throws CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException;
	

	/**
	 * setIdGenerator
	 * @param idGenerator a IdGenerator
	 */
	public void setIdGenerator(IdGenerator idGenerator);
	
	/**
	 * setLockManager
	 * @param lockManager a LockManager 
	 */
	public void setLockManager(LockManager lockManager);
	
	/**
	 * get cds ids for each region
	 * @param cts a CTS
	 * @return a map of region names to their cds ids
	 * @throws CDSException when metadata exception occurs
	 */
	public Map<String, List<CDSId>> getRegionCDS(CTS cts) throws CDSException;
	
	/**
	 * get all the region start and end row keys
	 * @return a map of regions with start and end keys
	 * @throws CDSException when metadata exception occurs
	 */
	public Map<String, List<byte[][]>> getRegionStartEndKeys() throws CDSException;
	
	/**
	 * get a scanner over the cds of a certain region
	 * @param qn the CTS name
	 * @param startKey a start row key in byte[] 
	 * @param endKey a end row key in byte[]
	 * @param isWrite enable the write access modification on return scanner
	 * @return a UDMSResultScanner somplified the CDS meta retrieval
	 * @throws IOException when metadata exception occurs
	 */
	public UDMSResultScanner getRegionCDSbyCTS(QName qn, byte[] startKey, byte[] endKey, String isWrite) throws IOException;
	
	/**
	 * update the task history of a CDS
	 * @param cdsId a CDSId
	 * @param history a TaskHistory
	 * @return a Boolean of successful or not
	 * @throws CDSTaskLockedException When the CDS task is locked.
	 * @throws CDSException when the CDS meta access exception occurs
	 */
	public boolean updateHistory(CDSId cdsId, TaskHistory history)
			throws CDSTaskLockedException, CDSException;
	
	
	/**
	 * release one counter for a certain region
	 * @param regionName server name
	 * @return a Boolean of successful or not
	 */
	public boolean endCollectionCounter(String regionName);

	/**
	 * Takes the same parameters and declares the same exceptions as read(CDSId, List,
	 * Transaction). Callers must handle the same not-found, locked, type and feature-value
	 * failures.
	 */
	CDS fastRead(CDSId cdsId, List<String> features, Transaction transaction)
			throws CDSNotFoundException, CDSLockedException,
			NameSpaceNotFoundException, CTSNotFoundException, TypeException,
			CDSException, IllegalFeatureValueException;
	
	/**
	 * Delete all the features
	 * @param cts a CTS
	 * @param features a list of Feature Type names <code>List<String></code>
	 * @param tx a Transaction
	 * @throws CDSException exceptions on CDS 
	 * @throws IllegalFeatureValueException Illegal feature value exception
	 * @throws CDSLockedException CDS locked exception 
	 */
	public void deleteFeaturesOnCTS(CTS cts, List<String> features, Transaction tx) throws CDSException, IllegalFeatureValueException, CDSLockedException;


	/**
	 * read given CDS list
	 * @param ids to be looked for.
	 * @param features
	 *            - set the features wanted.
	 * @param tx 
	 * @param createIfNotFound 
	 * @return the CDS list.
	 * @throws CDSNotFoundException
	 *             - CDS list not found
	 * @throws CDSLockedException
	 *             - CDS locked by another user or process.
	 * @throws NameSpaceNotFoundException 
	 * @throws CTSNotFoundException 
	 * @throws TypeException 
	 * @throws IllegalFeatureValueException 
	 */
	List<CDS> read(List<CDSId> ids, List<String> features, Transaction tx,
			boolean createIfNotFound) throws NameSpaceNotFoundException,
			CTSNotFoundException, CDSException, CDSNotFoundException,
			CDSLockedException, TypeException, IllegalFeatureValueException;

}
