/*
 * Routes CDS creates, reads, updates and deletes to the store accesses that StoreAccessFactory
 * picks for a CDS or its CTS. Full writes go to HBase first and then to MySQL when the factory
 * returns a MySQL access; the fast variants write through the single access from
 * storeAccessFactory.get(cds). Reads try MySQL first and then HBase. Open Transactions live in
 * trxMap, keyed by the id that beginTransaction returns, and every method taking a transaction id
 * looks it up there. Each write ends with updateCache, which evicts cached queries for the changed
 * CTS's group.
 */
package udms.core.repository.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import udms.core.log.exception.TransactionCommitFailException;
import udms.core.log.exception.TransactionIdAssignException;
import udms.core.log.exception.TransactionRollbackFailException;
import udms.core.log.impl.LockManager;
import udms.core.log.impl.Transaction;
import udms.core.log.impl.TransactionManager;
import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.repository.api.BlobManager;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.IdCDS;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.search.api.QueryCache;
import udms.core.search.impl.CTSGroupMapper;
import udms.core.search.impl.TableQueryMapper;
import udms.core.store.api.StoreAccess;
import udms.core.store.api.StoreAccessFactory;
import udms.core.store.api.StoreAccessType;
import udms.core.store.api.UDMSResultScanner;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.store.impl.HBaseStoreAccess;

/**
 * Both constructors give every store access the same IdGenerator and LockManager, and they
 * register this repository with the TypeManager and with the job producer of any HBaseStoreAccess.
 */
public class ServerRepository extends BaseRepository{

	private Logger log = Logger.getLogger(this.getClass());
	private final IdGenerator idGenerator;
	private final StoreAccessFactory storeAccessFactory;
	private final TransactionManager trxManager;
	private final LockManager lockManager;
	/**
	 * Holds each Transaction from beginTransaction until commit or rollBack succeeds; ids not in
	 * the map resolve to a null Transaction that is passed on to the stores.
	 */
	private Map<String, Transaction> trxMap;
	private List<String> countIds;
	/**
	 * Stays null when the first constructor is used, which makes updateCache do nothing.
	 */
	private QueryCache queryCache;
	private TableQueryMapper tableQueryMapper;
	private CTSGroupMapper ctsGroupMapper;
	
	/**
	 * Constructor without a query cache.
	 * @param typeManager
	 * @param blobManager
	 * @param storeAccessFactory
	 * @param idGenerator
	 * @param trxManager
	 */
	public ServerRepository(TypeManager typeManager,
								BlobManager blobManager, 
								StoreAccessFactory storeAccessFactory, 
								IdGenerator idGenerator,
								TransactionManager trxManager) {
		super(typeManager, blobManager);
		this.storeAccessFactory = storeAccessFactory;
		this.idGenerator = idGenerator;
		this.trxManager = trxManager;
		// Built over the transaction manager's lock table, so the store accesses and the
		// transactions use one set of locks.
		this.lockManager = new LockManager(trxManager.getLockTable());
		
		for(StoreAccess storeAccess: storeAccessFactory.getAll()){
			storeAccess.setIdGenerator(idGenerator);
			storeAccess.setLockManager(lockManager);
			
			// Only an HBaseStoreAccess that has a job producer gets a back-reference to this
			// repository; other accesses are left as they are.
			if (storeAccess instanceof HBaseStoreAccess){
				if (((HBaseStoreAccess)storeAccess).getJobProducer() != null){
					((HBaseStoreAccess)storeAccess).getJobProducer().setRepository(this);	
				}
			}
		}
		
		this.trxMap = new HashMap<String, Transaction>();
		typeManager.setRepository(this);
		// With these three fields null, writes never touch a query cache.
		this.queryCache = null;
		this.tableQueryMapper = null;
		this.ctsGroupMapper = null;
	}
	
	/**
	 * Constructor with a query cache.
	 * @param typeManager
	 * @param blobManager
	 * @param storeAccessFactory
	 * @param idGenerator
	 * @param trxManager
	 * @param queryCache
	 * @param tableQueryMapper
	 * @param ctsGroupMapper
	 */
	public ServerRepository(TypeManager typeManager,
							BlobManager blobManager, 
							StoreAccessFactory storeAccessFactory, 
							IdGenerator idGenerator,
							TransactionManager trxManager,
							QueryCache queryCache,
							TableQueryMapper tableQueryMapper,
							CTSGroupMapper ctsGroupMapper) {
		// Wires the store accesses exactly as the constructor without a cache does.
		super(typeManager, blobManager);
		this.storeAccessFactory = storeAccessFactory;
		this.idGenerator = idGenerator;
		this.trxManager = trxManager;
		this.lockManager = new LockManager(trxManager.getLockTable());
		
		for(StoreAccess storeAccess: storeAccessFactory.getAll()){
			storeAccess.setIdGenerator(idGenerator);
			storeAccess.setLockManager(lockManager);
			
			if (storeAccess instanceof HBaseStoreAccess){
				if (((HBaseStoreAccess)storeAccess).getJobProducer() != null){
					((HBaseStoreAccess)storeAccess).getJobProducer().setRepository(this);
				}
			}
		}
		
		this.trxMap = new HashMap<String, Transaction>();
		typeManager.setRepository(this);
		// updateCache uses the two mappers whenever queryCache is non-null and enabled, so they
		// must be non-null in that case.
		this.queryCache = queryCache;
		this.tableQueryMapper = tableQueryMapper;
		this.ctsGroupMapper = ctsGroupMapper;
	}
	
	@Override
	public IdGenerator getIdGenerator() {
		return idGenerator;
	}
	
	@Override
	public TypeManager getTypeManager() {
		return typeManager;
	}
	
	@Override
	public CDS create(CDS cds, String counterId) throws InvalidCDSException, NameSpaceNotFoundException, 
								CTSNotFoundException, FeatureTypeNotFoundException, TypeException, 
								BlobException, CDSException, IllegalFeatureValueException,
								CDSLockedException {
		// The HBase entry must be present because it is dereferenced. MySQL is optional.
		Map<StoreAccessType, StoreAccess> storeAccesses = storeAccessFactory.getStoreAccesses(cds);
		StoreAccess hbaseStoreAccess = storeAccesses.get(StoreAccessType.HBASE);
		// The CDS returned by HBase replaces the caller's object, so the MySQL create below
		// receives the HBase result. MySQL's own return value is ignored.
		cds = hbaseStoreAccess.create(cds, true, null, counterId);
		
		StoreAccess mysqlStoreAccess = storeAccesses.get(StoreAccessType.MYSQL);
		if(mysqlStoreAccess != null){
			mysqlStoreAccess.create(cds, true, null, counterId);
		}
		// Runs only after both stores succeed; an exception from either store leaves the cache as
		// it was.
		updateCache(cds.getCTS().getCTSName().toString());
		return cds;
	}
	
	@Override
	public CDS create(CDS cds, String transactionId, String counterId)
			throws InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, FeatureTypeNotFoundException, TypeException,
			BlobException, CDSException, IllegalFeatureValueException,
			CDSLockedException {
		// An unknown or null id gives a null Transaction, which is what the overload without an id
		// passes.
		Transaction trx = trxMap.get(transactionId);
		Map<StoreAccessType, StoreAccess> storeAccesses = storeAccessFactory.getStoreAccesses(cds);
		StoreAccess hbaseStoreAccess = storeAccesses.get(StoreAccessType.HBASE);
		cds = hbaseStoreAccess.create(cds, true, trx, counterId);
		
		StoreAccess mysqlStoreAccess = storeAccesses.get(StoreAccessType.MYSQL);
		if(mysqlStoreAccess != null){
			mysqlStoreAccess.create(cds, true, trx, counterId);
		}
		updateCache(cds.getCTS().getCTSName().toString());
		return cds;
	}
	
	public CDS fastCreate(CDS cds, String transactionId)
			throws InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, FeatureTypeNotFoundException, TypeException,
			BlobException, CDSException, IllegalFeatureValueException,
			CDSLockedException {
		// Writes through one store access only, with false where the full create passes true and
		// with no counter id, so no separate MySQL write happens here.
		StoreAccess storeAccess = storeAccessFactory.get(cds);
		Transaction trx = trxMap.get(transactionId);
		cds = storeAccess.create(cds, false, trx, null);
		updateCache(cds.getCTS().getCTSName().toString());
		return cds;
	}
	
	public CDS fastCreate(CDS cds) throws InvalidCDSException, NameSpaceNotFoundException,
							CTSNotFoundException, FeatureTypeNotFoundException, TypeException,
							BlobException, CDSException, IllegalFeatureValueException, CDSLockedException {
		StoreAccess storeAccess = storeAccessFactory.get(cds);
		cds = storeAccess.create(cds, false, null, null);
		updateCache(cds.getCTS().getCTSName().toString());
		return cds;
	}

	@Override
	public CDS read(CDSId cdsId) throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException {
		// The typed null local picks read(CDSId, List) rather than read(CDSId, String), because a
		// bare null would fit both overloads.
		ArrayList<String> featureNames = null;
		return this.read(cdsId, featureNames);
	}
	
	public CDS fastRead(CDSId cdsId) throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException{
		CDS cds = null;
		// Returns whatever the first access in getAll order yields and skips the rest; with no
		// accesses the result is null.
		for(StoreAccess storeAccess: storeAccessFactory.getAll()){
			cds = storeAccess.fastRead(cdsId, null, null);
			break;
		}
		return cds;
	}

	@Override
	public CDS read(CDSId cdsId, List<String> featureNames, String transactionId) throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException {
		Transaction trx = trxMap.get(transactionId);
		CDS cds = null;
		// The CTS is derived from the id string and not looked up from a stored CDS, so an unknown
		// CTS name fails here before any store is read.
		QName ctsName = new QName(this.getCTSNameStr(cdsId));
		CTS cts = this.typeManager.getCTSByName(ctsName);
		Map<StoreAccessType, StoreAccess> storeAccesses = storeAccessFactory.getStoreAccessesByCTS(cts);
		
		// MySQL is tried first, and a CDS it does not hold is read from HBase. Any other exception
		// from MySQL is passed on and HBase is not consulted.
		StoreAccess mysqlStoreAccess = storeAccesses.get(StoreAccessType.MYSQL);
		if(mysqlStoreAccess != null){
			try {
				cds = mysqlStoreAccess.read(cdsId, featureNames, trx);
			} catch (CDSNotFoundException e) {
				cds = null;
			}
		}
		if(cds != null){
			return cds;
		}
		
		StoreAccess hbaseStoreAccess = storeAccesses.get(StoreAccessType.HBASE);
		// The HBase entry is dereferenced without a check. A null result from HBase is turned into
		// CDSNotFoundException, so callers never get null.
		cds = hbaseStoreAccess.read(cdsId, featureNames, trx);
		
		if(cds == null){
			throw new CDSNotFoundException(cdsId);
		}
		return cds;
	}

	@Override
	public CDS read(CDSId cdsId, List<String> featureNames) throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException {
		return this.read(cdsId, featureNames, null);
	}
	
	public List<CDS> read(List<CDSId> cdsIds, List<String> featureNames, String transactionId) throws NameSpaceNotFoundException, CTSNotFoundException, CDSException, CDSNotFoundException, CDSLockedException, TypeException, IllegalFeatureValueException{
		Transaction trx = null;
		// A null id skips the lookup and leaves the Transaction null.
		if (transactionId != null) { 
			trx = trxMap.get(transactionId);
		}
		List<CDS> cdsList = new ArrayList<CDS>();
		
		// The CTS is taken from the first id alone, so every id in the batch is treated as
		// belonging to that CTS. An empty list fails at get(0).
		QName ctsName = new QName(this.getCTSNameStr(cdsIds.get(0)));
		CTS cts = this.typeManager.getCTSByName(ctsName);
		Map<StoreAccessType, StoreAccess> storeAccesses = storeAccessFactory.getStoreAccessesByCTS(cts);
		
		StoreAccess mysqlStoreAccess = storeAccesses.get(StoreAccessType.MYSQL);
		// With MySQL present, each id is read one at a time, and an id missing from MySQL falls
		// back to a single HBase read. An id missing from both stores aborts the whole batch.
		if(mysqlStoreAccess != null){
			for (CDSId cdsId : cdsIds) {
				try {
					cdsList.add(mysqlStoreAccess.read(cdsId, featureNames, trx));
				} catch (CDSNotFoundException e) {
					CDS cds = storeAccesses.get(StoreAccessType.HBASE).read(cdsId, featureNames, trx);
					if (cds == null) {
						throw new CDSNotFoundException(cdsId);
					}
					cdsList.add(cds);
				}
			}
		}
		// A non-empty list means the MySQL loop already covered the batch. The HBase batch read
		// below runs when there is no MySQL access, or when the loop added nothing.
		if(!cdsList.isEmpty()){
			return cdsList;
		}
		StoreAccess hbaseStoreAccess = storeAccesses.get(StoreAccessType.HBASE);
		cdsList.addAll(hbaseStoreAccess.read(cdsIds, featureNames, trx, false));
		// An empty HBase result is reported as CDSException and not CDSNotFoundException.
		if(cdsList.isEmpty()){
			throw new CDSException("No cds found in batch read");
		}
		return cdsList;
	}
	
	@Override
	public IdCDS readWithIds(CDSId cdsId, List<String> featureIds) {
		return null;
		
	}
	
	@Override
	public CDS update(CDS cds) throws CDSNotFoundException, CDSLockedException, InvalidCDSException, 
									NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException {
		// Same order as create: the HBase result is what MySQL receives and what the caller gets
		// back.
		Map<StoreAccessType, StoreAccess> storeAccesses = storeAccessFactory.getStoreAccesses(cds);
		StoreAccess hbaseStoreAccess = storeAccesses.get(StoreAccessType.HBASE);
		cds = hbaseStoreAccess.update(cds, true, null, null, null);
		
		StoreAccess mysqlStoreAccess = storeAccesses.get(StoreAccessType.MYSQL);
		if(mysqlStoreAccess != null){
			mysqlStoreAccess.update(cds, true, null, null, null);
		}
		updateCache(cds.getCTS().getCTSName().toString());
		return cds;
	}
	
	@Override
	public CDS update(CDS cds, String transactionId)
			throws CDSNotFoundException, CDSLockedException,
			InvalidCDSException, NameSpaceNotFoundException,
			CTSNotFoundException, TypeException, CDSException,
			FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException {
		// An id absent from trxMap updates without a transaction.
		Transaction trx = trxMap.get(transactionId);
		Map<StoreAccessType, StoreAccess> storeAccesses = storeAccessFactory.getStoreAccesses(cds);
		StoreAccess hbaseStoreAccess = storeAccesses.get(StoreAccessType.HBASE);
		cds = hbaseStoreAccess.update(cds, true, trx, null, null);
		
		StoreAccess mysqlStoreAccess = storeAccesses.get(StoreAccessType.MYSQL);
		if(mysqlStoreAccess != null){
			mysqlStoreAccess.update(cds, true, trx, null, null);
		}
		updateCache(cds.getCTS().getCTSName().toString());
		return cds;
	}
	
	public CDS fastUpdate(CDSId cdsId, Map<String, Object> features,
			TaskHistory th) throws CDSNotFoundException, CDSLockedException, InvalidCDSException, 
			NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException {
		// The CDS is read without a transaction, with all features, and then changed in memory. No
		// store is written until every feature is set.
		CDS cds = this.read(cdsId);
		for (Map.Entry<String, Object> feature : features.entrySet()) {
			String name = feature.getKey();
			Object value = feature.getValue();
			try {
				cds.setFeature(name, value);
			} catch (FeatureNameNotFoundException e) {
				// The first unknown feature name stops the loop, and nothing is written because
				// the store update runs only after the loop.
				throw new CDSException("Error updating cds because of feature "+ name + " not found.");
			}
		}
		// The null transaction id gives a null Transaction in the final overload.
		return this.fastUpdate(cds, null, th, null);
	}
	
	public CDS fastUpdate(CDS cds, TaskHistory th) throws CDSNotFoundException, CDSLockedException, InvalidCDSException, 
	NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException {
		// Delegates with no batch version.
		return this.fastUpdate(cds, th, null);
	}
	
	public CDS fastUpdate(CDS cds, TaskHistory th, String batchTaskVersion) throws CDSNotFoundException, CDSLockedException, InvalidCDSException, 
	NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException {
		// Delegates with no transaction id.
		return this.fastUpdate(cds, null, th, batchTaskVersion);
	}
	
	public CDS fastUpdate(CDSId cdsId, Map<String, Object> features,
			String transactionId, TaskHistory th)  throws IllegalFeatureValueException, CDSException, CDSNotFoundException, CDSLockedException, InvalidCDSException, 
			NameSpaceNotFoundException, CTSNotFoundException, TypeException, FeatureTypeNotFoundException, CDSTaskLockedException {
		// The read ignores transactionId even though the write below uses it.
		CDS cds = this.read(cdsId);
		for (Map.Entry<String, Object> feature : features.entrySet()) {
			String name = feature.getKey();
			Object value = feature.getValue();
			try {
				cds.setFeature(name, value);
			} catch (FeatureNameNotFoundException e) {
				throw new CDSException("Error updating cds because of feature "+ name + " not found.");
			}
		}
		// Passes no batch version.
		return this.fastUpdate(cds, transactionId, th, null);
	}
	
	public CDS fastUpdate(CDS cds, String transactionId, TaskHistory th) throws CDSNotFoundException, CDSLockedException, InvalidCDSException, 
												NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException {
		// Passes no batch version.
		return this.fastUpdate(cds, transactionId, th, null);
	}
	
	public CDS fastUpdate(CDS cds, String transactionId, TaskHistory th, String batchVersion) throws CDSNotFoundException, CDSLockedException, InvalidCDSException, 
	NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, FeatureTypeNotFoundException, IllegalFeatureValueException, CDSTaskLockedException {
		// One store access is written with false as the second argument, and the task history and
		// batch version go along. No separate MySQL update happens here.
		StoreAccess storeAccess = storeAccessFactory.get(cds);
		Transaction trx = trxMap.get(transactionId);
		cds = storeAccess.update(cds, false, trx, th, batchVersion);
		// Evicts cached queries here, just as the full update does.
		updateCache(cds.getCTS().getCTSName().toString());
		return cds;
	}
	
	public boolean fastUpdate(CDSId cdsId, TaskHistory th) throws CDSTaskLockedException, CDSException {
		// Only the first access in getAll order records the history. The method returns false only
		// when there are no accesses.
		for(StoreAccess storeAccess: storeAccessFactory.getAll()){
			return storeAccess.updateHistory(cdsId, th);
		}
		return false;
	}
	
	/**
	 * The CTS name is the text between the first "." and the last "_". For example, "ns.Book_42"
	 * gives start 2 and end 7, so substring(3, 7) is "Book". An id with no "_" makes end -1, and
	 * substring throws.
	 */
	private String getCTSNameStr(CDSId cdsId) {
		String cdsIdStr = cdsId.toString();
		int start = cdsIdStr.indexOf(".");
		int end = cdsIdStr.lastIndexOf("_");
		return cdsIdStr.substring(start + 1, end);
	}
	
	public CDS read(CDSId cdsId, String transactionId) throws CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, CDSException, IllegalFeatureValueException {
		// The typed null again picks the List overload, here the one taking a transaction id.
		ArrayList<String> featureNames = null;
		return this.read(cdsId, featureNames, transactionId);
	}

	@Override
	public void delete(CDSId cdsId, String transactionId) throws CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException {
		// A null feature list is passed on to the stores, which delete every store access's copy
		// of the CDS.
		this.delete(cdsId, null, transactionId);
	}
	
	@Override
	public void delete(CDSId cdsId) throws CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException {
		// Passes null as the transaction id, so the stores receive no Transaction.
		this.delete(cdsId, null);
	}
	
	public String beginTransaction() throws TransactionIdAssignException{
		// If the Transaction constructor throws TransactionIdAssignException, nothing is added to
		// trxMap.
		Transaction trx = new Transaction(trxManager);
		trxMap.put(trx.getTransactionID(), trx);
		return trx.getTransactionID();
	}
	
	public void commit(String transactionId) throws TransactionCommitFailException{
		// An id never returned by beginTransaction gives null here and then a
		// NullPointerException. The entry is removed from trxMap after a successful commit.
		Transaction trx = trxMap.get(transactionId); 
		trx.commit();
		// A failed commit throws before this line, so the entry stays and rollBack can still find
		// it.
		trxMap.remove(transactionId);
	}
	
	public void rollBack(String transactionId) throws TransactionRollbackFailException{
		// Same lookup rule as commit. The entry is removed from trxMap after a successful rollback.
		Transaction trx = trxMap.get(transactionId);
		trx.rollback();
		// A failed rollback likewise leaves the entry in trxMap.
		trxMap.remove(transactionId);
	}
	
	public Transaction getTransaction(String trxId) {
		// Returns null for ids never begun or already committed or rolled back.
		return trxMap.get(trxId);
	} 
	
	public List<CDSId> listCDSbyCTS(CTS cts, CDSId startId, boolean includeStart, CDSId stopId, boolean includeStop, int fetchNum) throws CDSException {
		List<CDSId> cdsIds = new ArrayList<CDSId>();
		
		// A CTS mirrored in MySQL is listed from MySQL; any other, including a MYSQL CTS while
		// MySQL is off, from HBase, which holds every CDS.
		Map<StoreAccessType, StoreAccess> storeAccesses = storeAccessFactory.getStoreAccessesByCTS(cts);
		StoreAccess storeAccess = storeAccesses.get(StoreAccessType.MYSQL);
		if (storeAccess == null) {
			storeAccess = storeAccesses.get(StoreAccessType.HBASE);
		}
		// The bounds and fetch count go unchanged to the chosen access, and the result is copied
		// into a new list.
		cdsIds.addAll(storeAccess.listCDSbyCTS(cts, startId, includeStart, stopId, includeStop, fetchNum));
		return cdsIds;
	}
	
	public Map<String, List<CDSId>> getRegionCDS(CTS cts) throws CDSException{
		
		Map<String, List<CDSId>> region_cdsId_map = new HashMap<String, List<CDSId>>();
		// The maps from all accesses are merged; if two accesses report the same region key, the
		// one iterated later wins.
		for (StoreAccess storeAccess: storeAccessFactory.getAll()) {
			region_cdsId_map.putAll(storeAccess.getRegionCDS(cts));
		}
		return region_cdsId_map;
	}
	
	public Map<String, List<byte[][]>> getRegionStartEndKeys() throws CDSException{
		Map<String, List<byte[][]>> regionStartEndKeys = new HashMap<String, List<byte[][]>>();
		// The merge follows the same rule as getRegionCDS: a duplicate region key keeps the later
		// access's value.
		for (StoreAccess storeAccess: storeAccessFactory.getAll()) {
			regionStartEndKeys.putAll(storeAccess.getRegionStartEndKeys());
		}
		return regionStartEndKeys;
	}

	public UDMSResultScanner getRegionCDSbyCTS(QName cts_name, byte[] startKey, byte[] endKey, String batchTaskVersion) throws IOException{
		UDMSResultScanner resultScanner = null;
		// Only HBase accesses are asked. If there are several, the scanner from the last one is
		// returned, and null is returned when there are none.
		for (StoreAccess storeAccess: storeAccessFactory.getAll()) {
			if (storeAccess instanceof HBaseStoreAccess){
				resultScanner = storeAccess.getRegionCDSbyCTS(cts_name, startKey, endKey, batchTaskVersion);
			}
		}
		return resultScanner;
	}
	
	public boolean endCollectionCounter(String counterId){
		// Only the first access in getAll order is told to end the counter. The method returns
		// false only when there are no accesses.
		for(StoreAccess storeAccess: storeAccessFactory.getAll()){
			return storeAccess.endCollectionCounter(counterId);
		}
		return false;
	}

	@Override
	public void delete(CDSId cdsId, List<String> featureNames, String transactionId) throws CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException {
		Transaction trx = trxMap.get(transactionId);
		CDS cds = null;
		QName ctsName = new QName(this.getCTSNameStr(cdsId));
		CTS cts;
		// Any failure to resolve the CTS, checked or not, is rewrapped as CDSException, which
		// matches this method's throws clause.
		try {
			cts = this.typeManager.getCTSByName(ctsName);
		} catch (Exception e) {
			throw new CDSException("Error when getting cts: " + ctsName, e);
		}
		
		Map<StoreAccessType, StoreAccess> storeAccesses = storeAccessFactory.getStoreAccessesByCTS(cts);
		// Deletes from every store the factory maps to the CTS, for example both MySQL and HBase
		// for a mirrored CTS. A failure in one store stops the loop and skips the cache update.
		for(StoreAccess storeAccess: storeAccesses.values()){
			storeAccess.delete(cdsId, featureNames, trx);
		}
		updateCache(cts.getCTSName().toString());
	}
	
	@Override
	public void deleteFeaturesOnCTS(CTS cts, List<String> featureNames, String transactionId) throws CDSException, IllegalFeatureValueException, CDSLockedException {
		// As in delete, a missing id gives a null Transaction.
		Transaction trx = trxMap.get(transactionId);
		Map<StoreAccessType, StoreAccess> storeAccesses = storeAccessFactory.getStoreAccessesByCTS(cts);
		// Each mapped store drops the features for the CTS as a whole, not for one CDS.
		for(StoreAccess storeAccess: storeAccesses.values()){
			storeAccess.deleteFeaturesOnCTS(cts, featureNames, trx);
		}
		updateCache(cts.getCTSName().toString());
	}
	
	@Override
	public List<CDSId> listCDSbyCTS(CTS cts) throws CDSException {
		// Lists with no start or stop id and a fetch count of 0.
		return this.listCDSbyCTS(cts, null, false, null, false, 0);
	}

	public List<TaskHistory> readHistory(CDSId cdsId, String definition) throws CDSException{
		// Histories come from the first HBaseStoreAccess in getAll order; other accesses are
		// skipped.
		for(StoreAccess storeAccess: storeAccessFactory.getAll()){
			if (storeAccess instanceof HBaseStoreAccess){
				HBaseStoreAccess hbaseStoreAccess = (HBaseStoreAccess)storeAccess;
				return hbaseStoreAccess.readHistory(cdsId, definition);
			}
		}
		throw new CDSException("can not found HBaseStoreAccess");
	}
	
	public List<CDSId> fetchCDSByCTS(CTS cts, int start, boolean includeStart, int limit) throws CDSException{
		// Uses the first HBaseStoreAccess, as readHistory does, and passes the paging values
		// through unchanged.
		for(StoreAccess storeAccess: storeAccessFactory.getAll()){
			if (storeAccess instanceof HBaseStoreAccess){
				HBaseStoreAccess hbaseStoreAccess = (HBaseStoreAccess)storeAccess;
				return hbaseStoreAccess.fetchCDSByCTS(cts, start, includeStart, limit);
			}
		}
		throw new CDSException("can not found HBaseStoreAccess");
	}
	
	public int countCDSByCTS(CTS cts) throws CDSException{
		// Counts through the first HBaseStoreAccess; with none present, CDSException is thrown
		// instead of a count.
		for(StoreAccess storeAccess: storeAccessFactory.getAll()){
			if (storeAccess instanceof HBaseStoreAccess){
				HBaseStoreAccess hbaseStoreAccess = (HBaseStoreAccess)storeAccess;
				return hbaseStoreAccess.countCDSByCTS(cts);
			}
		}
		throw new CDSException("can not found HBaseStoreAccess");
	}


	// Drops cached queries of every CTS grouped with the changed one.
	private void updateCache(String CTSName) {
		// The cache is cleared only when it exists and reports itself enabled. For example, if
		// Book is grouped with {Book, Author} and Author maps to queries q1 and q2, both queries
		// are deleted, then Author's query mapping, then Book's group entry.
		if (this.queryCache != null && this.queryCache.isEnable()) {
			Set<String> CTSGroup = this.ctsGroupMapper.search(CTSName);
			if (CTSGroup != null) {
				for (String cts: CTSGroup) {
					Set<String> sqls = this.tableQueryMapper.search(cts);
					// A CTS with no recorded queries is skipped, and its mapping is left alone.
					if (sqls != null) {
						for (String sql: sqls) {
							this.queryCache.delete(sql);
						}
						this.tableQueryMapper.delete(cts);
					}
				}
				// The group entry is dropped only when a group was found. It is dropped even if
				// none of its CTS had cached queries.
				this.ctsGroupMapper.delete(CTSName);
			}
		}
	}
}
