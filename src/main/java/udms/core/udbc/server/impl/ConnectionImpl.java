/*
 * Singleton connection service that logs users in and creates, checks and closes their sessions,
 * using the session and access-control managers taken from ServerBeansContainer when the enum is
 * initialised. open issues the session id that close and beat later act on.
 */
package udms.core.udbc.server.impl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import udms.core.security.accesscontrol.AccessControlManager;
import udms.core.security.accesscontrol.exception.LoginException;
import udms.core.security.accesscontrol.exception.RoleNotExistException;
import udms.core.security.encryption.EncryptUtils;
import udms.core.server.ServerBeansContainer;
import udms.core.udbc.server.api.Connection;
import udms.core.udbc.session.api.SessionManager;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

public  enum ConnectionImpl implements Connection {
	instance;

	SessionManager sm = ServerBeansContainer.getSessionManager();
	AccessControlManager acm = ServerBeansContainer.getAccessControlManager();
	Set<UUID> session = new HashSet<UUID>();
	

	@Override
	public void close(UUID sessionId) {
		sm.destorySession(sessionId);
	}


	@Override
	public void beat(UUID sessionId) {
		try {
			// Looks the session up; an expired or unknown session is only printed, never reported
			// to the caller.
			sm.getSession(sessionId);
		} catch (SessionExpiredException e) {
			e.printStackTrace();
		} catch (SessionNotFoundException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void decay(UUID sessionId) {
	}


	@Override
	public UUID open(String username, String password) throws IOException,
			RoleNotExistException, LoginException {
		// Login must pass before a session exists, so a failed login throws without creating one;
		// the role cache is keyed by the new id and so has to follow newSession.
		acm.login(username,EncryptUtils.encryptPwd(password));
		UUID id = sm.newSession(username);
		acm.setRoleCache(id, username);
		return id;
	}
}
