/*
 * Client-side statement contract for USQL text. executeQuery returns a ResultSet, executeUpdate
 * runs commands that change data and returns a count, and executeShow returns the server's text
 * answer. The fetch size set here is copied into each cursor result set as the number of rows it
 * asks for per fetch. getCDSId gives the id of the CDS created by the most recent insert.
 */
package udms.core.udbc.client.api;

import java.io.IOException;

import udms.core.repository.api.CDSId;
import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.udbc.server.impl.ParseException;

public interface Statement
{

	public ResultSet executeQuery(String usql)throws NameSpaceNotFoundException, CTSNotFoundException, FeatureNameNotFoundException, BlobException, IllegalFeatureValueException, InvalidCDSException, FeatureTypeNotFoundException, TypeException, CDSException, CDSLockedException, IOException, ParseException, Exception;
	
	/**
	 * Execute insert, update and delete operations
	 */
	
	public int executeUpdate(String usql)throws BlobException, IOException, Exception;
	public String executeShow(String usql)throws ParseException, Exception;
	
	public int getFectchSize();

	public void setFectchSize(int rows);


	public CDSId getCDSId();	
}
