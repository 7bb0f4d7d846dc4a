package udms.core.udbc.client.api;

import java.util.List;
import java.util.Map;

import udms.core.repository.api.CDS;
import udms.core.repository.api.FeatureType;
import udms.core.repository.api.PrimitiveValueType;
import udms.core.repository.exception.FeatureNameExistsException;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

public interface ResultSet
{
	public int getCurrentRow();
	public int getFetchSize();
	public void setFetchSize(int fetchSize);
	/**
	 * Moves this ResultSet's cursor to the next row.
	 * @return true if the new current row is valid; false if there are no more rows
	 * @throws SessionNotFoundException 
	 * @throws FeatureNameExistsException 
	 * @throws SessionExpiredException 
	 */
	public boolean next() throws SessionExpiredException, SessionNotFoundException, FeatureNameExistsException;
	public CDS getCDS();
	/**
	 * close the result.This function will release all data and cursor from current result.
	 */
	public void close();
	public void absolute(int row) throws IllegalArgumentException, SessionExpiredException, SessionNotFoundException, FeatureNameExistsException;
	public void relative(int row) throws IllegalArgumentException, SessionExpiredException, SessionNotFoundException, FeatureNameExistsException;
	public boolean isLast();
	public int getResultSize();
	public Map<String, FeatureType> getFeatures();
	
	public boolean isAggregation();
	public List<PrimitiveValueType> getAggregationType();
	public List<Object> getAggregationResult();
}
