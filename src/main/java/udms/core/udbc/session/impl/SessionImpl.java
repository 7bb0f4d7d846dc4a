/*
 * Holds one session's state and the per-session helpers built for it. The constructor creates a
 * cursor manager from the repository and a parser, both keyed by the same session id, and keeps
 * them for the session's life. Setting the transaction id updates this object and the cursor
 * manager together, so both see the same id. The timer is a countdown that SessionManagerImpl
 * resets and decrements, and close releases the session by closing its cursor manager.
 */
package udms.core.udbc.session.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import udms.core.process.manager.api.TaskManager;
import udms.core.repository.api.Repository;
import udms.core.search.api.SearchEngine;
import udms.core.udbc.server.api.CursorManager;
import udms.core.udbc.server.api.ULParser;
import udms.core.udbc.server.impl.CursorManagerImpl;
import udms.core.udbc.server.impl.ULParserImpl;
import udms.core.udbc.session.api.Session;

public class SessionImpl implements Session {
	private UUID sessionId;
	private String userName;
	private String transactionId;
	private String collectionCounterId;
	/**
	 * A plain HashMap, so setting an existing name replaces its value, and reading a name never
	 * set returns null.
	 */
	private Map<String, String> variants;
	private final CursorManager cursorManager;
	private final ULParser ulParser;
	/**
	 * Starts at the time passed to the constructor, which SessionManagerImpl sets to its timeout.
	 */
	private long timer;

	public SessionImpl(UUID sessionId, String userName,
			Repository repository, TaskManager taskManager, SearchEngine searchEngine, long time) {
		this.sessionId = sessionId;
		this.userName = userName;
		this.variants = new HashMap<String, String>();
		this.cursorManager = new CursorManagerImpl(repository, sessionId);
		this.ulParser = new ULParserImpl(sessionId);
		this.timer = time;
	}

	@Override
	public UUID getSessionId() {
		return this.sessionId;
	}

	@Override
	public String getUserName() {
		return this.userName;
	}

	@Override
	public void setTransactionId(String tid) {
		this.transactionId = tid;
		// Forwarded so cursors opened after this call run under the same transaction the session
		// reports.
		this.cursorManager.setTransactionId(tid);
	}

	@Override
	public String getTransactionId() {
		return this.transactionId;
	}

	@Override
	public void setCollectionCounterId(String tid) {
		this.collectionCounterId = tid;
	}

	@Override
	public String getCollectionCounterId() {
		return this.collectionCounterId;
	}

	@Override
	public void setVariant(String name, String value) {
		this.variants.put(name, value);
	}

	@Override
	public String getVariant(String name) {
		return this.variants.get(name);
	}

	@Override
	public CursorManager getCursorManager() {
		return this.cursorManager;
	}

	@Override
	public void setTimer(long millis) {
		this.timer = millis;
	}

	@Override
	public long getTimer() {
		return this.timer;
	}

	@Override
	public ULParser getULParser() {
		return this.ulParser;
	}

	@Override
	public void close() {
		// Only the cursor manager is closed; the variants and ids stay readable afterwards.
		this.cursorManager.close();
	}
}
