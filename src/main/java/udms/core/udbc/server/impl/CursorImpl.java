/*
 * Server-side cursor over query results. The query is kept as serialized bytes and replayed
 * through the search engine to get CDS ids in batches of fetchSize; table holds the current batch,
 * begin and end give its absolute row range, and currentPosition is the next id to read within it.
 * fetch turns ids into rows through the repository and audits each read, while setPosition moves
 * within the window or reloads it. readObject restores the stream and managers but not the
 * repository or search engine, which come back only through their setters.
 */
package udms.core.udbc.server.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.impl.ServerRepository;
import udms.core.search.api.ResultList;
import udms.core.search.api.SearchEngine;
import udms.core.security.accesscontrol.AccessControlManager;
import udms.core.security.accesscontrol.OperationTypes;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.security.audit.AuditManager;
import udms.core.security.audit.AuditOperationType;
import udms.core.server.ServerBeansContainer;
import udms.core.udbc.server.api.Cursor;
import udms.core.udbc.session.api.SessionManager;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

/**
 * A cursor that scroll through the query results.
 */
public class CursorImpl implements Cursor {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(CursorImpl.class);

	// default fetchSize
	private int fetchSize = 100;

	// cursor ID for further operation
	private UUID CursorID;
	private String sql;

	/**
	 * Not serialized; readObject rebuilds it from data.
	 */
	private transient InputStream is;

	// contains the Ids of result cds
	private List<CDSId> table = new ArrayList<CDSId>();

	// position for next operation
	private int currentPosition = 0;

	private transient ServerRepository repository;

	private transient SearchEngine searchEngine;

	// field for retrieve cds
	private String transactionId;

	private CTS cts;

	private List<String> featureNames;

	private int resultSize;

	private int begin;

	/**
	 * Absolute index of the last row in table, so end + 1 is where the next search starts.
	 */
	private int end;

	private byte[] data;

	private UUID sessionId;
	
	private transient AuditManager auditManager;
	
	private transient AccessControlManager accessControlManager;
	
	private transient SessionManager sessionManager;

	// whether is at the last of result list or not
	private boolean isLast = false;
	
	private boolean hasGetCount = false;
	

	public String getSql() {
		return this.sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	// a cursor comes back from the query cache: the managers and the query stream are found again
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Restores the non-transient fields, including data, table and the window bounds, before
		// the stream is rebuilt from data.
		in.defaultReadObject();
		is = new ByteArrayInputStream(data);
		auditManager = ServerBeansContainer.getAuditManager();
		accessControlManager = ServerBeansContainer.getAccessControlManager();
		sessionManager = ServerBeansContainer.getSessionManager();
	}

	public CursorImpl(String transactionId, UUID cursorID, byte[] data,
			Repository repository, CTS cts, UUID sessionId) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {

		this.data = data;
		is = new ByteArrayInputStream(data);
		this.sessionId = sessionId;
		searchEngine = ServerBeansContainer.getSearchEngine();
		
		auditManager = ServerBeansContainer.getAuditManager();
		accessControlManager = ServerBeansContainer.getAccessControlManager();
		sessionManager = ServerBeansContainer.getSessionManager();

		// Starts one batch before row 0 so the shared batch logic lands on row 0: with fetchSize
		// 100, begin -100 and end -1 become 0 and 99 after a full batch, or 0 and 29 after a batch
		// of 30.
		begin = -fetchSize;
		end = fetchSize + begin - 1;
		currentPosition = 0;

		this.CursorID = cursorID;

		this.repository = (ServerRepository) repository;
		this.transactionId = transactionId;

		this.cts = cts;
		
		// Checked before any search; construction continues unless this call throws.
		accessControlManager.hasCTSPrivilege(this.sessionId,cts.getCTSName().toString(),OperationTypes.CtsOp.SELECT);
		
		long beginTime = System.currentTimeMillis();
		ResultList rl = null;
		try {
			// table is empty here, so no previous id is passed and the search starts at row end +
			// 1, which is 0.
			rl = searchEngine.service(is, (table.size() == 0) ? null
					: table.get(end), end + 1, fetchSize);
			long endTime = System.currentTimeMillis();
			logger.info("search time: " + (endTime - beginTime) + " ms");
			// With no view features in the query, every feature of the CTS is returned, in its key
			// order.
			if (rl.getViewFeatures() == null
					|| rl.getViewFeatures().size() == 0) {
				featureNames = new ArrayList<String>();
				featureNames.addAll(this.cts.getFeatures().keySet());

			} else {
				featureNames = rl.getViewFeatures();
			}

			// A negative total means the engine gave no count; getSize asks for one later.
			if (rl.getTotal() >= 0) {
				hasGetCount = true;
				resultSize = rl.getTotal(); 
			} 

			if (rl == null || rl.getIdList() == null
					|| rl.getIdList().size() == 0) {
				isLast = true;
			} else {
				// A batch shorter than fetchSize is the last one; end moves by its real size so it
				// stays the index of the last row held.
				if (rl.getIdList().size() < fetchSize) { 
					begin += fetchSize;
					end += rl.getIdList().size();
					table.addAll(rl.getIdList());
					currentPosition = 0;
					isLast = true;
				}else{
					table.addAll(rl.getIdList());
					currentPosition = 0;
					begin += fetchSize;
					end += fetchSize;
				}
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * fetch the next cds from the current position
	 * 
	 * @param num
	 *            maximum number of cds to fetch
	 * @return the result list of the retrieved cdses
	 */
	public List<List<Object>> fetch(int num) {

		long beginT = System.currentTimeMillis();

		List<List<Object>> fetchedCds = new ArrayList<List<Object>>();

		// data is kept so the stream can be rebuilt if it is missing.
		if (is == null) {
			if (data == null) {
				logger.warn("Cursor input stream is null!");
				return fetchedCds;
			}
			is = new ByteArrayInputStream(data);
		}

		int i = 0;
		// Reads until num rows are collected or the final window is used up; a num of zero or less
		// returns an empty list.
		while (fetchedCds.size() < num && !(isLast && currentPosition == table.size())) {
			if (currentPosition == table.size()) {

				ResultList rl = null;
				try {
					long beginTime = System.currentTimeMillis();
					// The search resumes after the last id held, at row end + 1; after a window of
					// rows 0 to 99 it asks for rows from 100 with table.get(99) as the previous
					// id.
					rl = searchEngine.service(is, (table.size() == 0) ? null
							: table.get(table.size() - 1), end + 1, fetchSize);
					long endTime = System.currentTimeMillis();
					logger.info("search time: " + (endTime - beginTime) + " ms");
				} catch (Exception e) {
					// A failed search is only logged; rl stays null, so the cursor is marked last
					// and the rows gathered so far are returned.
					logger.warn(e.getMessage());
				}
				if (rl == null || rl.getIdList() == null
						|| rl.getIdList().size() == 0) {
					isLast = true;
					return fetchedCds;
				}
				if (rl.getIdList().size() < fetchSize) { 
					begin += fetchSize;
					end += rl.getIdList().size();
					// table only ever holds the current window: after a full window 0 to 99, a
					// short batch of 40 gives begin 100 and end 139.
					table.clear();
					table.addAll(rl.getIdList());
					currentPosition = 0;
					isLast = true;
				}else{
					table.clear();
					table.addAll(rl.getIdList());
					currentPosition = 0;
					begin += fetchSize;
					end += fetchSize;
				}
			}
			// Takes the rest of the window or just enough ids to reach num: with 100 ids,
			// currentPosition 90, num 25 and i 0, ids 90 to 99 are taken, then the first 15 after
			// a refill.
			int lastIndex = table.size() - currentPosition > num - i ? num - i
					+ currentPosition : table.size();
			List<CDSId> subTable = table.subList(currentPosition, lastIndex);
			// The position advances before the read; a read that throws ends the fetch with an
			// error.
			currentPosition += subTable.size();

			try {
				long beginTime = System.currentTimeMillis();
				List<CDS> tempResult = this.repository.read(subTable, featureNames,
						transactionId);
				long endTime = System.currentTimeMillis();
				logger.info("get " + table.size() + " cds from repository time: "
						+ (endTime - beginTime) + " ms");
				for (CDS cds : tempResult) {
					// An audit entry is written for each CDS read only when auditing is set for
					// its CTS, this user and SELECT.
					if(auditManager.auditOrNot(cds.getCTS().getCTSName().toString(),sessionManager.getUserName(sessionId), AuditOperationType.SELECT)){
						auditManager.append(cds.getCTS().getCTSName().toString(), System.currentTimeMillis(), sessionManager.getUserName(sessionId), cds.getId().toString(), AuditOperationType.SELECT);
					}
					// Each row is the CDS id followed by its feature values in featureNames order,
					// the same order getFeatures reports.
					List<Object> result = new ArrayList<Object>();
					result.add(cds.getId());
					for (String s : featureNames) {
						result.add(cds.getFeature(s));
					}
					fetchedCds.add(result);
				}
				i += tempResult.size();

			} catch (Exception e) {
				logger.warn(e.getMessage());
				// Rows already gathered in this call are dropped, and the ids of the failed
				// sub-range are skipped by the next fetch.
				throw new IllegalStateException(e.getMessage(), e);
			}

		}

		long endT = System.currentTimeMillis();
		logger.info("total fetch time: " + (endT - beginT) + " ms");

		return fetchedCds;

	}

	@Override
	public UUID getCursorId() {
		return this.CursorID;
	}

	@Override
	public void close() {
		table.clear();
		table = null;
		currentPosition = 0;
		begin = 0;
		end = begin + fetchSize - 1;

	}

	@Override
	public boolean isLast() {
		// True only when no batch remains and every id of the final window has been read.
		if (isLast && currentPosition == table.size())
			return true;
		return false;
	}

	@Override
	public void setPosition(int position) {
		if (position < 0) {
			throw new IllegalArgumentException("Illegal opration");
		}
		// Inside the window only the index moves: with begin 100 and end 199, position 150 sets
		// currentPosition 50, and isLast is cleared so fetch may search past this window.
		if (position >= begin && position <= end) {
			currentPosition = position - begin;
			isLast = false;
		} else {
			List<CDSId> tempTable = new ArrayList<CDSId>(table);
			int tempBegin = begin;
			int tempEnd = end;

			currentPosition = 0;
			table.clear();
			// The window is placed one batch before the target: position 250 with fetchSize 100
			// sets end 249 and begin 150, and a full batch then gives 250 to 349.
			end = position - 1;
			begin = end - fetchSize + 1;
			ResultList rl = null;
			try {
				// table was just cleared, so the search runs from row position with no previous
				// id.
				rl = searchEngine.service(is, (table.size() == 0) ? null
						: table.get(end), end + 1, fetchSize);
			} catch (Exception e) {
				logger.warn(e.getMessage());
			}
			if (rl != null && rl.getIdList() != null
					&& rl.getIdList().size() != 0) {

				if (rl.getIdList().size() < fetchSize) { 
					begin += fetchSize;
					end += rl.getIdList().size();
					table.addAll(rl.getIdList());
					currentPosition = 0;
					isLast = true;
				}else{
					isLast = false;
					table.addAll(rl.getIdList());
					currentPosition = 0;
					begin += fetchSize;
					end += fetchSize;					
				}

			} else {
				// No rows at the target: the old window is restored, the index set after its last
				// row and the cursor marked last, so nothing is read until the cursor moves again.
				isLast = true;
				begin = tempBegin;
				end = tempEnd;
				table.addAll(tempTable);
				currentPosition = table.size();
			}
		}
	}

	@Override
	public int getSize() {
		// The count is asked for at most once: hasGetCount is set even when count throws, and
		// resultSize then keeps its earlier value, 0 if never set.
		if(!hasGetCount){
			try {
				if (is == null)
					is = new ByteArrayInputStream(data);
				resultSize = searchEngine.count(is);
			} catch (Exception e) {
				logger.warn(e.getMessage());
			}
			hasGetCount = true;			
		}
		return resultSize;
	}

	@Override
	public Map<String, FeatureType> getFeatures() {
		
		Map<String, FeatureType> result = new LinkedHashMap<String, FeatureType>();
		// Keys follow featureNames, matching the row columns after the id; a name the CTS lacks is
		// logged and left out.
		for(String s : featureNames)
			try {
				result.put(s, cts.getFeatureTypeByName(s));
			} catch (FeatureNameNotFoundException e) {
				logger.warn(e.getMessage());
			}
		return result;
	}

	@Override
	public void setCTS(CTS cts) {
		this.cts = cts;

	}

	@Override
	public CTS getCTS() {
		return this.cts;
	}

	@Override
	public int getFetchSize() {
		return this.fetchSize;
	}

	@Override
	public void setFetchSize(int fetchSize) {
		// Used by the next search and by the begin and end shifts that follow; the window already
		// loaded keeps its ids.
		this.fetchSize = fetchSize;

	}

	@Override
	public void setCursorId(UUID cursorId) {
		this.CursorID = cursorId;

	}

	@Override
	public void setRepository(Repository repository) {
		this.repository = (ServerRepository) repository;
	}

	@Override
	public void setSearchEngine(SearchEngine searchEngine) {
		this.searchEngine = searchEngine;
	}

	@Override
	public void setSessionId(UUID sessionId) {
		
		this.sessionId = sessionId;
		
	}

}
