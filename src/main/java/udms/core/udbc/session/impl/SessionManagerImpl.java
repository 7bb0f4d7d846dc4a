/*
 * Tracks live sessions in a concurrent map keyed by random UUIDs. newSession registers a session
 * whose timer starts at the timeout, and getSession resets that timer on every lookup. When a
 * non-zero timeout is given, a daemon thread sweeps the map every interval, subtracting the
 * interval from each timer and closing sessions whose timer goes negative. Their ids go into
 * expiredSessions, so the next lookup throws SessionExpiredException once and later lookups throw
 * SessionNotFoundException. Timer updates and the expired set are touched only under lock.
 */
package udms.core.udbc.session.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import udms.core.process.manager.api.TaskManager;
import udms.core.repository.api.Repository;
import udms.core.search.api.SearchEngine;
import udms.core.udbc.session.api.Session;
import udms.core.udbc.session.api.SessionManager;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;

public class SessionManagerImpl implements SessionManager {

	private Logger logger = Logger.getLogger(getClass());

	private final ConcurrentHashMap<UUID, Session> sessionMap;
	/**
	 * A HashSet, read and written only inside synchronized(lock).
	 */
	private final Set<UUID> expiredSessions;

	private TimerThread timerThread;
	private final Repository repository;
	private final TaskManager taskManager;
	private final SearchEngine searchEngine;

	/**
	 * Defaults to 1000 * 60 * 20 = 1,200,000 ms, or 20 minutes, and is used only when the
	 * constructor receives 0.
	 */
	private long sessionTimout = 1000 * 60 * 20;
	/**
	 * This is both the sleep between sweeps and the amount subtracted from every timer per sweep.
	 */
	private long inteval = 5000;
	/**
	 * Makes a lookup's timer reset and a sweep's read-decrement-write exclusive, so a reset is
	 * never overwritten by a stale decrement.
	 */
	private Object lock = new Object();

	public SessionManagerImpl(Repository repository, TaskManager taskManager,
			SearchEngine searchEngine, int sessionTimeout) {
		this.sessionMap = new ConcurrentHashMap<UUID, Session>();
		this.expiredSessions = new HashSet<UUID>();
		// With 0 no sweeper starts, so sessions never expire and are removed only by
		// destorySession.
		if (sessionTimeout != 0) {
			this.sessionTimout = sessionTimeout;
			this.timerThread = new TimerThread();
			this.timerThread.setDaemon(true);
			this.timerThread.start();
		}
		this.repository = repository;
		this.taskManager = taskManager;
		this.searchEngine = searchEngine;

	}

	@Override
	public String getUserName(UUID sessionId)
			throws SessionExpiredException, SessionNotFoundException {
		Session session = this.getSession(sessionId);
		return session.getUserName();
	}

	@Override
	public UUID newSession(String userName) {
		UUID sessionId = UUID.randomUUID();
		Session session = new SessionImpl(sessionId, userName, this.repository,
				this.taskManager, this.searchEngine, this.sessionTimout);
		this.sessionMap.put(sessionId, session);
		return sessionId;
	}

	/**
	 * 
	 * 
	 * @throws SessionNotFoundException
	 *             SessionExpiredException 현재존재하지 않는 SessionId인 경우
	 */
	public Session getSession(UUID sessionId) throws SessionExpiredException,
			SessionNotFoundException {
		synchronized (this.lock) {
			Session session = this.sessionMap.get(sessionId);
			if (session == null) {
				// The id is removed when reported, so expiry is signalled once per expired
				// session.
				if (this.expiredSessions.contains(sessionId)) {
					this.expiredSessions.remove(sessionId);
					throw new SessionExpiredException(sessionId);
				} else {
					throw new SessionNotFoundException(sessionId);
				}
			}
			// Any successful lookup restarts the full countdown.
			session.setTimer(this.sessionTimout);
			return session;
		}
	}

	@Override
	public int getSessionNumber() {
		return this.sessionMap.size();
	}

	@Override
	public void destorySession(UUID sessionId) {
		// Removing first makes the sweeper's conditional remove fail for this session. The id is
		// not added to expiredSessions, so later lookups throw not found.
		Session session = this.sessionMap.remove(sessionId);
		if (session == null) return;
		session.close();
	}

	private class TimerThread extends Thread {
		public void run() {
			while (true) {
				// The ConcurrentHashMap iterator tolerates sessions being added or removed during
				// the sweep without throwing.
				Iterator<Map.Entry<UUID, Session>> iter = SessionManagerImpl.this.sessionMap.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<UUID, Session> timer = iter.next();
					UUID i = timer.getKey();
					Session s = timer.getValue();
					synchronized (SessionManagerImpl.this.lock) {
						long time = s.getTimer();
						time -= SessionManagerImpl.this.inteval;
						// Example with a timeout of 10000 and an interval of 5000: the timer goes
						// 5000, then 0, and both are kept, and the third pass gives -5000 and
						// expires the session.
						if (time >= 0) {
							s.setTimer(time);
							// Puts back the same object whose timer was already updated.
							SessionManagerImpl.this.sessionMap.replace(i, s);
						} else if (SessionManagerImpl.this.sessionMap.remove(i, s)) {
							s.close();
							SessionManagerImpl.this.expiredSessions.add(i);
						}
					}
				}
				// The sleep follows each full pass. An interrupt is logged and ends the thread.
				try {
					sleep(SessionManagerImpl.this.inteval);
				} catch (InterruptedException e) {
					SessionManagerImpl.this.logger.info(e.getMessage());
					return;
				}
			}
		}
	}

}
