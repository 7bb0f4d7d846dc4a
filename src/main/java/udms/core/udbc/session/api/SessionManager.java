/*
 * Creates sessions under random UUIDs, looks them up by id, counts them and destroys them. Lookup
 * can report an expired session apart from an unknown one.
 */
package udms.core.udbc.session.api;

import java.util.UUID;

import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

public interface SessionManager {
	
	public String getUserName(UUID sessionId) throws SessionExpiredException, SessionNotFoundException;
	
	public UUID newSession(String userName);
	
	/**
	 * Expired is distinct from not found only in how SessionManagerImpl reports a session its
	 * sweeper removed.
	 */
	public Session getSession(UUID sessionId) throws SessionExpiredException, SessionNotFoundException;
	
	public int getSessionNumber();
	
	public void destorySession(UUID sessionId);
	
}
