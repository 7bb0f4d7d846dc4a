/*
 * Stub session manager for the monitor tests. getSessionNumber always returns 7, so a collector's
 * sessionNum is predictable. Session lookup, user lookup and session creation return null, and
 * destroying a session does nothing.
 */
package udms.core.monitor;

import java.util.UUID;

import udms.core.udbc.session.api.Session;
import udms.core.udbc.session.api.SessionManager;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

public class FakeSessionManagerImpl implements SessionManager {

	@Override
	public void destorySession(UUID sessionId) {
		
	}

	@Override
	public Session getSession(UUID sessionId) throws SessionExpiredException,
			SessionNotFoundException {
		
		return null;
	}

	@Override
	public int getSessionNumber() {
		
		return 7;
	}

	@Override
	public String getUserName(UUID sessionId) throws SessionExpiredException,
			SessionNotFoundException {
		
		return null;
	}

	@Override
	public UUID newSession(String userName) {
		
		return null;
	}

}
