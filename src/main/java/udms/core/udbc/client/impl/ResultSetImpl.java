/*
 * Client-side result set that either holds a finished aggregation result or pages rows from a
 * server cursor through ULProcessor. In cursor mode, next serves rows from the local rawData
 * buffer and, when the buffer is spent, fetches the next fetchSize rows. getCDS builds a CDS from
 * the current buffered row. absolute and relative reposition either inside the buffer or by moving
 * the server cursor, then call next. close deletes the cursor and resets the counters. Every
 * public method is synchronized on the instance, so the buffer and counters change together.
 */
package udms.core.udbc.client.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

import udms.core.repository.api.CDS;
import udms.core.repository.api.CDSId;
import udms.core.repository.api.CTS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.IdGenerator;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.impl.CDSImpl;
import udms.core.repository.impl.IdGeneratorImpl;
import udms.core.udbc.client.api.ResultSet;
import udms.core.udbc.client.api.Statement;
import udms.core.udbc.server.api.ULProcessor;
import udms.core.udbc.server.exception.CursorNotFoundException;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

public class ResultSetImpl implements ResultSet
{
	private static Logger logger = Logger.getLogger(ResultSetImpl.class);
	
	/**
	 * Turns the text in column 0 of a row back into a CDSId in getCDS.
	 */
	IdGenerator idGenerator = new IdGeneratorImpl();
	/**
	 * rows fetched from the server
	 * */
	private List<List<Object>> rawData = new ArrayList<List<Object>>();
	/**
	 * data amount that will be fetched from server
	 * */
	private int fetchSize = 0;
	/**
	 * current position which indicated the possition in fetched data
	 * */
	private int currentPositionInFetchedRows = 0;
	/**
	 * the number of rows fetched so far
	 * */
	private int fetchedNum = 0;
	/**
	 * current position which indicated the possition in entire result
	 * */
	private int currentPositionInEntireResult = -1;
	
	/**
	 * Server cursor id; null in aggregation mode and after close, and next, absolute, relative and
	 * isLast check it before anything else.
	 */
	private UUID cursorID;
	
	private Statement statement;
	
	private ULProcessor ulProcessor;
	
	/**
	 * Set when the server has no more rows, either from an empty fetch or from isCursorLast; next
	 * then stops fetching once the buffer is spent.
	 */
	private boolean lastRowFetched = false;
	
	private UUID sessionId;
	
	/**
	 * Total row count cached by getResultSize; hasGetCount marks it as already fetched.
	 */
	private int resultSize;
	
	private CTS cts;
	
	private List<Object> aggResult;
	private List<PrimitiveValueType> aggTypes;
	/**
	 * needed features; the CDS id is the first column of each row, followed by these features
	 * */
	private List<String> features;
	
	private boolean agg = false;

	private boolean hasGetCount = false;
	
	/**
	 * initial result set when there's aggregation
	 * @param sessionId
	 * @param aggResult
	 * @param aggType
	 * @param cts
	 */
	public ResultSetImpl(UUID sessionId, List<Object> aggResult, List<PrimitiveValueType> aggType, CTS cts){
		// Aggregation mode: cursorID stays null, so next returns false at once and the values are
		// read through getAggregationResult and getAggregationType.
		this.sessionId = sessionId;
		this.aggResult = aggResult;
		this.aggTypes = aggType;
		this.cts = cts;
		// An aggregation result holds no features of the CTS.
		this.features = new ArrayList<String>();
		agg = true;
	}
	
	/**
	 * Cursor mode: nothing is fetched here, so the first next call finds the buffer empty (0 < -1
	 * fails) and fetches the first page.
	 */
	public ResultSetImpl(UUID sessionId, UUID cursorId, int fetchSize, ULProcessor ulProcessor, CTS cts, List<String> features) throws SessionExpiredException, SessionNotFoundException
	{
		this.sessionId = sessionId;
		this.sessionId= sessionId;
		this.cursorID = cursorId;
		this.fetchSize = fetchSize;
		this.ulProcessor = ulProcessor;
		this.cts = cts;
		/**
		 * if returned features is nothing, means we need "CDS_ID" and all fetaures
		 * */
		if(features == null || features.size() == 0){
			// getCDS pairs column i+1 with the i-th name, so the order of this list decides which
			// value lands in which feature.
			this.features = new ArrayList<String>();
			this.features.addAll(this.cts.getFeatures().keySet());
		}
		else
			this.features = features;
		
	}
	
	@Override
	public synchronized List<PrimitiveValueType> getAggregationType() {
		return aggTypes;
	}

	@Override
	public synchronized List<Object> getAggregationResult() {
		return aggResult;
	}

	@Override
	public synchronized int getResultSize()
	{
		// The count is requested only once; if the call fails, hasGetCount stays false, the cached
		// value (0 at the start) is returned, and the next call asks again.
		if(!hasGetCount && cursorID != null)
		{	
			try {
				resultSize = ulProcessor.getCursorSize(sessionId, cursorID);
				hasGetCount = true;
			} catch (CursorNotFoundException e) {
				logger.warn(e.getMessage());
			} catch (SessionExpiredException e) {
				logger.warn(e.getMessage());
			} catch (SessionNotFoundException e) {
				logger.warn(e.getMessage());
			}
		}
		return resultSize;
	}

	@Override
	public synchronized int getFetchSize()
	{
		return fetchSize;
	}


	@Override
	public synchronized void setFetchSize(int fetchSize)
	{
		this.fetchSize = fetchSize;
	}

	@Override
	public synchronized boolean next() throws SessionExpiredException, SessionNotFoundException, FeatureNameExistsException 
	{	
		if(cursorID == null){
			return false;
		}
		
		// Still inside the buffer, so just step both positions. Example: with 50 rows buffered and
		// index 48, 48 < 49 holds and the index moves to 49; at 49 the test fails and a new page
		// is needed.
		if(currentPositionInFetchedRows < rawData.size() - 1)
		{
			currentPositionInFetchedRows ++;
			currentPositionInEntireResult++;
			return true;
		}
		if(lastRowFetched)
			return false;
		// The old page is dropped before fetching, so an empty fetch leaves the buffer empty and
		// sets lastRowFetched.
		rawData.clear();
		
		long begin = System.currentTimeMillis();
		
		try {
			List<List<Object>> cds = ulProcessor.fetch(sessionId, cursorID, fetchSize);
			if(cds == null || cds.size() == 0){
				lastRowFetched = true;
				return false;
			}
			rawData.addAll(cds);
		} catch (CursorNotFoundException e) {
			logger.warn(e.getMessage());
			return false;
		}
		
		long end = System.currentTimeMillis();
		logger.info(new StringBuilder("client get ").append(rawData.size()).append(" cds from server time: ").append(end - begin).append(" ms").toString());
		// The new page starts at index 0; fetchedNum counts rows fetched since the start or since
		// the last absolute jump, and absolute uses it to find which rows are buffered.
		currentPositionInFetchedRows = 0;
		fetchedNum += rawData.size();
		currentPositionInEntireResult ++;
		try {
			// Asking after each page lets the next call stop without an extra empty fetch; if the
			// cursor is not found, the flag stays false and the next fetch decides instead.
			if(ulProcessor.isCursorLast(sessionId, cursorID)){
				lastRowFetched = true;
			}
		} catch (CursorNotFoundException e) {
			logger.warn(e.getMessage());
		}
		return true;
	}

	@Override
	public synchronized CDS getCDS()
	{
		// Reads the row at the buffer index, so next must have returned true first. A feature
		// value the CDS rejects is logged and left unset, and the CDS is still returned.
		List<Object> result = rawData.get(currentPositionInFetchedRows);
		CDS cds = new CDSImpl();
		cds.setCTS(cts);
		CDSId cdsId = idGenerator.fromString(result.get(0).toString());
		cds.setId(cdsId);
		
		for(int i = 0; i < features.size(); i++){
			try {
				cds.setFeature(features.get(i), result.get(i+1));
			} catch (FeatureNameNotFoundException e) {
				logger.error(e.getMessage());
			} catch (IllegalFeatureValueException e) {
				logger.error(e.getMessage());
			}
		}
		return cds;
	}

	@Override
	public synchronized void close()
	{
		// The server cursor is deleted first, and its errors are only logged so the local reset
		// below still runs; with cursorID null afterwards, next returns false and absolute,
		// relative and isLast throw.
		if(cursorID != null)
		{
			try {
				ulProcessor.deleteCursor(sessionId, cursorID);
			} catch (CursorNotFoundException e) {
				logger.error(e.getMessage());
			} catch (SessionExpiredException e) {
				logger.error(e.getMessage());
			} catch (SessionNotFoundException e) {
				logger.error(e.getMessage());
			}
		}
		if(rawData != null)
			rawData.clear();
		fetchSize = 0;
		currentPositionInFetchedRows = 0;
		fetchedNum = 0;
		currentPositionInEntireResult = -1;
		rawData = null;
		lastRowFetched = false;
		cursorID = null;
		statement = null;
		lastRowFetched = false;
		sessionId = null;
		resultSize = 0;
		hasGetCount = false;
	}

	@Override
	public synchronized void absolute(int row) throws IllegalArgumentException, SessionExpiredException, SessionNotFoundException, FeatureNameExistsException 
	{
		if(cursorID == null){
			throw new IllegalArgumentException("Illegal opration");
		}
		
		if(row < 0)
			throw new IllegalArgumentException("The position must be int the result");
		// rawData holds the rows [fetchedNum - rawData.size(), fetchedNum - 1]
		if(row < fetchedNum - rawData.size() || row > fetchedNum - 1)
		{
			// Target outside the buffer: move the server cursor and set the counters so the next
			// call below fetches a page that starts at row. Example: row 120 sets fetchedNum to
			// 120 and the position to 119; next fetches and advances the position to 120.
			rawData.clear();
			try {
				ulProcessor.setCursorPosition(sessionId, cursorID, row);
			} catch (CursorNotFoundException e) {
				logger.warn(e.getMessage());
			}
			lastRowFetched = false;
			currentPositionInFetchedRows = 0;
			fetchedNum = row;
			currentPositionInEntireResult = row - 1;
		}
		else
		{
			// Target inside the buffer: put the index one before it so next steps onto it.
			// Example: fetchedNum 100 with 50 rows buffered (rows 50..99) and row 60 gives 50 - 40
			// - 1 = 9, and next moves to index 10, which is row 60.
			currentPositionInFetchedRows = rawData.size() - (fetchedNum - row) - 1;
			currentPositionInEntireResult  = row - 1;
		}
		next();
	}

	@Override
	public synchronized void relative(int row) throws IllegalArgumentException, SessionExpiredException, SessionNotFoundException, FeatureNameExistsException 
	{
		
		if(cursorID == null){
			throw new IllegalArgumentException("Illegal opration");
		}
		
		if(currentPositionInEntireResult + row < 0)
			throw new IllegalArgumentException("The position must be int the result");
		// The offset counts from the current row, so relative(-1) from row 10 goes to row 9
		// through absolute; only a negative target is rejected here.
		absolute(currentPositionInEntireResult + row);
	}

	@Override
	public synchronized boolean isLast() 
	{
		if(cursorID == null){
			throw new IllegalArgumentException("Illegal opration");
		}
		
		// True only when the server has no more rows and the index is at or past the last buffered
		// row; an empty buffer after an empty fetch also counts, since any index is at least -1.
		if(lastRowFetched && currentPositionInFetchedRows >= rawData.size() - 1)
			return true;
		else
			return false;
	}
	
	@Override
	public synchronized Map<String, FeatureType> getFeatures() {
		// Maps each selected feature name to its type in the CTS; in aggregation mode the name
		// list is empty, so the map is too.
		Map<String, FeatureType> feature = new HashMap<String, FeatureType>();
		for(String s : features){
			feature.put(s, cts.getFeatures().get(s));
		}
		return feature;
	}

	@Override
	public synchronized int getCurrentRow() {
		// Zero-based row in the whole result; -1 before the first next and after close.
		return this.currentPositionInEntireResult;
	}
	
	@Override
	public synchronized boolean isAggregation() {
		return agg;
	}


}
