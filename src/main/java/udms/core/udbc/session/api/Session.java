/*
 * Declares a user session: identity and user name, a transaction id and collection counter id,
 * string variants by name, a remaining-time timer, a cursor manager and parser, and close.
 */
package udms.core.udbc.session.api;

import java.util.UUID;

import udms.core.udbc.server.api.CursorManager;
import udms.core.udbc.server.api.ULParser;

public interface Session {

	public UUID getSessionId();

	public String getUserName();

	public void setTransactionId(String tid);

	public String getTransactionId();
	
	public void setVariant(String key, String value);
	
	public String getVariant(String key);
	
	/**
	 * In SessionManagerImpl this value is the remaining lifetime in milliseconds, which is reset
	 * on each lookup and counted down by the sweeper.
	 */
	public void setTimer(long milliSecond);
	
	public long getTimer();
	
	public CursorManager getCursorManager();
	
	public ULParser getULParser();
	
	public void setCollectionCounterId(String collectionCounterId);
	
	public String getCollectionCounterId();
	
	public void close();
}
