/*
 * JUnit tests that check whether transactional CDS updates in the repository are applied on commit
 * and undone on rollback. Each test first calls startServerWithMaster, which loads the server
 * beans, ensures the namespace and a CTS with three string features exist, deletes every lock row
 * and CDS of that CTS, and seeds ten fresh rows. The test then takes a whole-CTS snapshot, runs a
 * transaction, and compares each row id against the expected snapshot. The repository, CTS and
 * snapshot maps are instance fields, so init must run before any helper that uses them.
 */
package udms.core.log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

import udms.core.log.exception.TransactionCommitFailException;
import udms.core.log.exception.TransactionIdAssignException;
import udms.core.log.exception.TransactionRollbackFailException;
import udms.core.log.impl.TransactionManager;
import udms.core.log.impl.TransactionMaster;
import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.QName;
import udms.core.repository.api.TypeManager;
import udms.core.repository.api.ValueType;
import udms.core.repository.exception.CTSExistsException;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeExistsException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.IllegalNameException;
import udms.core.repository.exception.NameSpaceExistsException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.PrimitiveValueTypeNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.repository.impl.ServerRepository;
import udms.core.server.ServerBeansContainer;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.CDSNotFoundException;
import udms.core.store.exception.CDSTaskLockedException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.utils.HBaseTableFactory;

public class TestTransaction {
	static Logger logger = Logger.getLogger(TestTransaction.class.getName());
	
	private HBaseTableFactory tableFactory = null;
	private ServerRepository repository =  null;
	private TypeManager typeManager = null;
	private TransactionMaster transactionMaster = null;
	private TransactionManager transManager = null;
	/**
	 * Used as the namespace of both the feature type QName and the CTS QName built from cts_name.
	 */
	private static String nameSpaceName = "wyg";
	/**
	 * Serves as the local name of both the shared STRING feature type and the CTS.
	 */
	private String cts_name = "transaction_test";
	private CTS cts_trans_test;
	/**
	 * Filled by listCDSbyCTS in the operation tests and indexed with Random.nextInt(size), so an
	 * empty list makes nextInt throw IllegalArgumentException.
	 */
	List<CDSId> cdsIds = new ArrayList<CDSId>();
	/**
	 * Number of read/update rounds per transaction; in the rollback test the round with i > 3/2 =
	 * 1, that is i = 2, throws after two updates.
	 */
	private static int RowNums_per_Trans = 3;
	/**
	 * Seeded rows hold "V0", which is not in this array, so any feature written by a test differs
	 * from its seed value and an applied update always shows in a snapshot.
	 */
	private static String[] randomString = 
		{"V1", "V2", "V3", "V4", "V5", "V6", "V7", "V8", "V9", "V10"};

	/**
	 * State of the CTS read just before the transaction begins; rows not touched by the
	 * transaction are expected to match it.
	 */
	private Map<CDSId, CDS> beforeDB = new HashMap<CDSId, CDS>();
	/**
	 * CDS objects passed to update, keyed by id; if a row is picked twice, the later object
	 * overwrites the earlier one.
	 */
	private Map<CDSId, CDS> affectedDB = new HashMap<CDSId, CDS>();
	/**
	 * State read in the middle of the rollback test, after two updates and before rollback; it
	 * stays empty if that point is never reached.
	 */
	private Map<CDSId, CDS> snapshotDB = new HashMap<CDSId, CDS>();
	private Map<CDSId, CDS> afterDB = new HashMap<CDSId, CDS>();
	
	/**
	 * Looks up the namespace and CTS and creates only what is missing. Failures in addFeature or
	 * createCTS are printed, not rethrown, so cts_trans_test can be set even when createCTS
	 * failed.
	 */
	public void init() throws NameSpaceExistsException, TypeException, IllegalNameException, 
					PrimitiveValueTypeNotFoundException, NameSpaceNotFoundException, 
					FeatureTypeExistsException, CTSNotFoundException {
		tableFactory = ServerBeansContainer.getHBaseTableFactory();
		repository = (ServerRepository)ServerBeansContainer.getRepository();
		typeManager = repository.getTypeManager();
		transManager = ServerBeansContainer.getTransactionManager();
		transactionMaster = ServerBeansContainer.getTransactionMaster();
		
		try {
			typeManager.getNameSpaceByName(nameSpaceName);
		} catch (NameSpaceNotFoundException e) {
			typeManager.createNameSpace(nameSpaceName);
		} 
		
		try {
			cts_trans_test = typeManager.getCTSByName(new QName(nameSpaceName, cts_name));
		} catch (CTSNotFoundException e) {
			// The feature type reuses the CTS QName, and all three features share it.
			ValueType str = typeManager.getValueType("STRING", false, false);
			FeatureType ft = typeManager.newFeatureType(new QName(nameSpaceName, cts_name), str);
			typeManager.createFeatureType(ft);
			cts_trans_test = typeManager.newCTS(new QName(nameSpaceName, cts_name));
			try {
				cts_trans_test.addFeature("Feature1", ft);
				cts_trans_test.addFeature("Feature2", ft);
				cts_trans_test.addFeature("Feature3", ft);
			} catch (FeatureNameExistsException e1) {
				e1.printStackTrace();
			}
			try {
				typeManager.createCTS(cts_trans_test);
			} catch (CTSExistsException e1) {
				e1.printStackTrace();
			} catch (FeatureTypeNotFoundException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the same feature type and CTS as init's fallback, but with no lookup first, so it
	 * does not check whether they already exist.
	 */
	public void firstCTSInit() throws PrimitiveValueTypeNotFoundException, 
							IllegalNameException, NameSpaceNotFoundException, 
							FeatureTypeExistsException, CTSNotFoundException, 
							TypeException {
		ValueType str = typeManager.getValueType("STRING", false, false);
		FeatureType ft = typeManager.newFeatureType(new QName(nameSpaceName, cts_name), str);
		typeManager.createFeatureType(ft);
		cts_trans_test = typeManager.newCTS(new QName(nameSpaceName, cts_name));
		try {
			cts_trans_test.addFeature("Feature1", ft);
			cts_trans_test.addFeature("Feature2", ft);
			cts_trans_test.addFeature("Feature3", ft);
		} catch (FeatureNameExistsException e1) {
			e1.printStackTrace();
		}
		try {
			typeManager.createCTS(cts_trans_test);
		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace();
		} catch (CTSExistsException e) {
			e.printStackTrace();
		} catch (CTSNotFoundException e) {
			e.printStackTrace();
		} catch (FeatureTypeNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only looks the CTS up; on failure it prints the exception and leaves cts_trans_test as it
	 * was.
	 */
	public void secondCTSInit() {
		try {
			cts_trans_test = typeManager.getCTSByName(new QName(nameSpaceName, cts_name));
		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace();
		} catch (CTSNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/* 
	 * scan the lock table and delete every lock row in it
	 */
	public void clearAllLocks(HTableInterface lockTable) {
		Result r = null;
		ResultScanner  scanner = null;
		try {
			// The scanner is limited to the "LockFamily" column family, so only rows with cells in
			// that family are visited and deleted.
			scanner = lockTable.getScanner(Bytes.toBytes("LockFamily"));
			r = scanner.next();
			while(r != null) {
				Delete delete = new Delete(r.getRow());
				lockTable.delete(delete);
				r = scanner.next();
			}
		} catch (IOException e) {
			// An IOException stops the loop, leaving any rows not yet deleted in place; the
			// finally block still closes the scanner.
			e.printStackTrace();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}	
	}
	
	/**
	 * The local cdsIds shadows the field. The first failing delete propagates and leaves the
	 * remaining rows of the CTS in place.
	 */
	public void clearSimpleData() throws CDSException, IllegalFeatureValueException, CDSLockedException, CDSNotFoundException {
		List<CDSId> cdsIds = repository.listCDSbyCTS(cts_trans_test);
		for (int i = 0; i < cdsIds.size(); ++i) {
			repository.delete(cdsIds.get(i));
		}
	}
	
	/**
	 * Lock rows are cleared before the data, so lock rows left by an earlier run are gone before
	 * the deletes, which can throw CDSLockedException. Errors are only printed, so a test may
	 * start with leftover rows.
	 */
	public void clear()  {
		clearAllLocks(transManager.getLockTable());
		try {
			clearSimpleData();
		} catch (CDSException e) {
			e.printStackTrace();
		} catch (IllegalFeatureValueException e) {
			e.printStackTrace();
		} catch (CDSLockedException e) {
			e.printStackTrace();
		} catch (CDSNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void startServerWithMaster() {
		// The container must be initialized from this configuration before init, because init
		// fetches the factory, repository and transaction beans from it.
		ServerBeansContainer.initialize("conf/transMaster.xml");
		try {
			init();
		} catch (NameSpaceExistsException e) {
			e.printStackTrace();
		} catch (TypeException e) {
			e.printStackTrace();
		} catch (IllegalNameException e) {
			e.printStackTrace();
		} catch (PrimitiveValueTypeNotFoundException e) {
			e.printStackTrace();
		} catch (NameSpaceNotFoundException e) {
			e.printStackTrace();
		} catch (FeatureTypeExistsException e) {
			e.printStackTrace();
		} catch (CTSNotFoundException e) {
			e.printStackTrace();
		}
		// Stops the test here if init could not obtain or create the CTS, because every later call
		// uses it.
		Assert.assertNotNull(cts_trans_test);
		logger.debug("init() finished.");
		// Clearing runs before seeding, so when both succeed the CTS holds exactly the ten rows
		// seeded next.
		clear();
		logger.debug("clear up finished.");
		prepareSimpleData();
		logger.debug("prepare data finished.");
		logger.debug("server with master started.");
	}
	
	//prepare simple CTS data for the test
	public void prepareSimpleData() {
		// Creates ten rows with every feature set to "V0". A failed create is only printed, so
		// fewer rows may exist.
		for (int i = 0; i < 10; ++i) {
			CDS cds = repository.newCDS();
			cds.setCTS(cts_trans_test);
			try {
				cds.setFeature("Feature1", "V0");
				cds.setFeature("Feature2", "V0");
				cds.setFeature("Feature3", "V0");
			} catch (FeatureNameNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalFeatureValueException e) {
				e.printStackTrace();
			}
			
			try {
				repository.create(cds, null);
			} catch (InvalidCDSException e) {
				e.printStackTrace();
			} catch (NameSpaceNotFoundException e) {
				e.printStackTrace();
			} catch (CTSNotFoundException e) {
				e.printStackTrace();
			} catch (FeatureTypeNotFoundException e) {
				e.printStackTrace();
			} catch (TypeException e) {
				e.printStackTrace();
			} catch (BlobException e)  {
				e.printStackTrace();
			} catch (CDSException e) {
					e.printStackTrace();
			} catch (IllegalFeatureValueException e) {
					e.printStackTrace();
			} catch (CDSLockedException e) {
					e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads each row with the single-argument read, outside any transaction, keyed by id.
	 * Comparisons against this map rely on CDS.equals.
	 */
	public Map<CDSId, CDS> getDBSnapshot() throws CDSNotFoundException, CDSLockedException, 
									  NameSpaceNotFoundException, CTSNotFoundException, 
									  TypeException, CDSException, IllegalFeatureValueException {
		Map<CDSId, CDS> db = new HashMap<CDSId, CDS>();
		List<CDSId> ids = new ArrayList<CDSId>();
		ids = repository.listCDSbyCTS(cts_trans_test);
		
		for (int i = 0; i < ids.size(); ++i) {
			db.put(ids.get(i), repository.read(ids.get(i)));
		}
		
		return db;
	}
	
	/**
	 * Throws an OperationException to simulate a failure inside the transaction's work in the
	 * rollback test.
	 */
	public void operationException() throws OperationException {
		throw new OperationException();
	}
	
	@Test
	public void testCommitTransactionWithoutOperation() throws CDSNotFoundException, CDSLockedException, 
										    NameSpaceNotFoundException, CTSNotFoundException, 
										    TypeException, CDSException, IllegalFeatureValueException {
		startServerWithMaster();
		beforeDB = new HashMap<CDSId, CDS>();
		afterDB = new HashMap<CDSId, CDS>();
		
		beforeDB = getDBSnapshot();
		// Stays as initialised if beginTransaction throws, since that exception is only printed
		// and the test goes on to commit with it.
		String transactionId = "";
		try {
			transactionId = repository.beginTransaction();
		} catch (TransactionIdAssignException e) {
			e.printStackTrace();
		}
		
		try {
			repository.commit(transactionId);
		} catch (TransactionCommitFailException e) {
			// A failed commit is only logged; the test still requires the data to be unchanged.
			logger.debug(e.getMessage());
		}
		
		afterDB = getDBSnapshot();
		// Only ids in afterDB are checked; an id missing from beforeDB gives a null expected value
		// and fails the assertion.
		for (Map.Entry<CDSId, CDS> e : afterDB.entrySet()) {
			Assert.assertEquals(beforeDB.get(e.getKey()), afterDB.get(e.getKey()));
		}
	}
	
	@Test
	public void testRollbackTransactionWithoutOperation() throws CDSNotFoundException, CDSLockedException, 
			NameSpaceNotFoundException, CTSNotFoundException, 
			TypeException, CDSException, IllegalFeatureValueException {
		startServerWithMaster();
		beforeDB = new HashMap<CDSId, CDS>();
		afterDB = new HashMap<CDSId, CDS>();
		
		beforeDB = getDBSnapshot();
		String transactionId = "";
		try {
			transactionId = repository.beginTransaction();
		} catch (TransactionIdAssignException e) {
			e.printStackTrace();
		}
		
		try {
			repository.rollBack(transactionId);
		} catch (TransactionRollbackFailException e) {
			logger.debug(e.getMessage());
		}
		
		afterDB = getDBSnapshot();
		for (Map.Entry<CDSId, CDS> e : afterDB.entrySet()) {
			Assert.assertEquals(beforeDB.get(e.getKey()), afterDB.get(e.getKey()));
		}
	}
	
	@Test
	public void testCommitTransactionWithOperation() throws CDSException, FeatureNameNotFoundException, IllegalFeatureValueException, CDSNotFoundException, CDSLockedException, NameSpaceNotFoundException, CTSNotFoundException, TypeException, InterruptedException {
		startServerWithMaster();
		beforeDB = new HashMap<CDSId, CDS>();
		affectedDB = new HashMap<CDSId, CDS>();
		afterDB = new HashMap<CDSId, CDS>();
		beforeDB = getDBSnapshot();
		//stays true unless the commit fails
		boolean executionResult = true;
		Random r = new Random();
		cdsIds = repository.listCDSbyCTS(cts_trans_test);
		
		String transactionId = "";
		try {
			transactionId = repository.beginTransaction();
		} catch (TransactionIdAssignException e) {
			e.printStackTrace();
		}
		
		int idx = 0;
		
		//CDS operation
		boolean isException = false;
		try {
			for (int i = 0; i < RowNums_per_Trans; ++i) {
				// Rows are picked with replacement, so with 10 rows and 3 rounds the same row can
				// be updated more than once.
				idx = r.nextInt(cdsIds.size());
				CDSId cdsId = cdsIds.get(idx);
				// Reads through the transaction id so the read and the following update belong to
				// the open transaction.
				CDS cds = repository.read(cdsId, transactionId);
				
				idx = r.nextInt(randomString.length);
				cds.setFeature("Feature1", randomString[idx]);
				
				idx = r.nextInt(randomString.length);
				cds.setFeature("Feature2", randomString[idx]);
				
				idx = r.nextInt(randomString.length);
				cds.setFeature("Feature3", randomString[idx]);
				
				repository.update(cds, transactionId);
				// The object passed to update is recorded as the value the row should hold after
				// commit.
				affectedDB.put(cdsId, cds);
			}
		} catch (CDSNotFoundException e) {
			isException = true;
		} catch (CDSLockedException e) {
			isException = true;
		} catch (NameSpaceNotFoundException e) {
			isException = true;
		} catch (CTSNotFoundException e) {
			isException = true;
		} catch (TypeException e) {
			isException = true;
		} catch (InvalidCDSException e) {
			isException = true;
		} catch (FeatureTypeNotFoundException e) {
			isException = true;
		} catch (CDSTaskLockedException e) {
			isException = true;
		}		
		
		//an exception in the repository operations: the data must be unchanged
		if (isException) {
			// No commit or rollback is issued in this branch. The test waits one second and then
			// requires every row to match its state before the transaction.
			Thread.sleep(1000);
			afterDB = getDBSnapshot();

			for (Map.Entry<CDSId, CDS> e : afterDB.entrySet()) {
				Assert.assertEquals(beforeDB.get(e.getKey()), afterDB.get(e.getKey()));
			}
			
			return;
		}

		try {
			repository.commit(transactionId);
		} catch (TransactionCommitFailException e) {
			// A failed commit switches the check below to requiring that no row changed.
			executionResult = false;
		}

		afterDB = getDBSnapshot();
		
		// After a successful commit, updated rows must equal their last written object and all
		// others their state before the transaction.
		if (executionResult) {
			for (Map.Entry<CDSId, CDS> e : afterDB.entrySet()) {
				if (affectedDB.containsKey(e.getKey()))
					Assert.assertEquals(affectedDB.get(e.getKey()), afterDB.get(e.getKey()));
				else 
					Assert.assertEquals(beforeDB.get(e.getKey()), afterDB.get(e.getKey()));
			}
		}else {
			for (Map.Entry<CDSId, CDS> e : afterDB.entrySet()) {
				Assert.assertEquals(beforeDB.get(e.getKey()), afterDB.get(e.getKey()));
			}
		}
	}
	
	@Test
	public void testRollbakcTransactioWithOperation() throws CDSException, CDSNotFoundException, CDSLockedException, 
			NameSpaceNotFoundException, CTSNotFoundException, TypeException, 
			IllegalFeatureValueException, FeatureNameNotFoundException {
		startServerWithMaster();
		beforeDB = new HashMap<CDSId, CDS>();
		affectedDB = new HashMap<CDSId, CDS>();
		snapshotDB = new HashMap<CDSId, CDS>();
		afterDB = new HashMap<CDSId, CDS>();
		beforeDB = getDBSnapshot();
		//stays true unless the commit fails
		boolean executionResult = true;
		Random r = new Random();
		cdsIds = repository.listCDSbyCTS(cts_trans_test);
		
		String transactionId = "";
		try {
			transactionId = repository.beginTransaction();
		} catch (TransactionIdAssignException e) {
			e.printStackTrace();
		}
		
		boolean isException = false;
		boolean operationException = false;
		int idx = 0;
		
		//CDS operation
		try {
			for (int i = 0; i < RowNums_per_Trans; ++i) {
				// With RowNums_per_Trans = 3 this is true at i = 2, so exactly two updates happen
				// before the simulated failure.
				if (i > RowNums_per_Trans/2) {
					// The snapshot is read outside the transaction, and the check below expects
					// the two updated rows to show their new values in it before any commit.
					snapshotDB = getDBSnapshot();
					operationException();
					break;
				}
				idx = r.nextInt(cdsIds.size());
				CDSId cdsId = cdsIds.get(idx);
				CDS cds = repository.read(cdsId, transactionId);
				
				idx = r.nextInt(randomString.length);
				cds.setFeature("Feature1", randomString[idx]);
				
				idx = r.nextInt(randomString.length);
				cds.setFeature("Feature2", randomString[idx]);
				
				idx = r.nextInt(randomString.length);
				cds.setFeature("Feature3", randomString[idx]);
				
				repository.update(cds, transactionId);
				affectedDB.put(cdsId, cds);
			}
		} catch (CDSNotFoundException e) {
			isException = true;
		} catch (CDSLockedException e) {
			isException = true;
		} catch (NameSpaceNotFoundException e) {
			isException = true;
		} catch (CTSNotFoundException e) {
			isException = true;
		} catch (TypeException e) {
			isException = true;
		} catch (InvalidCDSException e) {
			isException = true;
		} catch (FeatureTypeNotFoundException e) {
			isException = true;
		} catch (CDSTaskLockedException e) {
			isException = true;
		} catch (OperationException e) {
			operationException = true;
		}
		
		//an exception in the operations: check the snapshot, then roll back
		if (isException || operationException) {
			logger.debug("Exception occurs, and rollback invocation.");
			// If a repository exception came before i = 2, snapshotDB is still empty and this loop
			// checks nothing.
			for (Map.Entry<CDSId, CDS> e : snapshotDB.entrySet()) {
				if (affectedDB.containsKey(e.getKey())) {
					Assert.assertEquals(affectedDB.get(e.getKey()), snapshotDB.get(e.getKey()));
				}
				else
					Assert.assertEquals(beforeDB.get(e.getKey()), snapshotDB.get(e.getKey()));
			}
			
			try {
				// If the rollback itself fails, the test fails after the pause.
				repository.rollBack(transactionId);
			} catch (TransactionRollbackFailException e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Reached only after the one-second pause; Assert.fail ends the test, so the final
				// comparison does not run.
				Assert.fail("rollback failed: " + e.getMessage());
			}
			
			// After rollback, every row, including those updated in this transaction, must equal
			// its state before the transaction.
			afterDB = getDBSnapshot();
			for (Map.Entry<CDSId, CDS> e : afterDB.entrySet()) {
				Assert.assertEquals(beforeDB.get(e.getKey()), afterDB.get(e.getKey()));
			}
			return;
		}
		
		try {
			// Reached only when the loop finishes without an exception. With RowNums_per_Trans of
			// 1 or 2 the condition i > RowNums_per_Trans/2 is never true, so this path runs only
			// for values below 3.
			repository.commit(transactionId);
		} catch (TransactionCommitFailException e) {
			executionResult = false;
		}

		afterDB = getDBSnapshot();
		
		if (executionResult) {
			for (Map.Entry<CDSId, CDS> e : afterDB.entrySet()) {
				if (affectedDB.containsKey(e.getKey()))
					Assert.assertEquals(affectedDB.get(e.getKey()), afterDB.get(e.getKey()));
				else 
					Assert.assertEquals(beforeDB.get(e.getKey()), afterDB.get(e.getKey()));
			}
		}else {
			// A failed commit must leave every row as it was before the transaction.
			for (Map.Entry<CDSId, CDS> e : afterDB.entrySet()) {
				Assert.assertEquals(beforeDB.get(e.getKey()), afterDB.get(e.getKey()));
			}
		}		
		
	}
}
