/*
 * Keeps one session's open cursors in a map keyed by random UUIDs and returns each new id to the
 * caller. Cursors are built in one of two ways: from bytes read off a stream and wrapped in a
 * CursorImpl, or handed in already built and then given the manager's repository, search engine
 * and session. Cursors are closed on delete or on close. After close, the map and repository are
 * null, so later calls on this manager find a null map.
 */
package udms.core.udbc.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

import udms.core.repository.api.CTS;
import udms.core.repository.api.Repository;
import udms.core.security.accesscontrol.AccessControlManager;
import udms.core.security.accesscontrol.OperationTypes;
import udms.core.security.accesscontrol.exception.NoPermissionException;
import udms.core.server.ServerBeansContainer;
import udms.core.udbc.server.api.Cursor;
import udms.core.udbc.server.api.CursorManager;
import udms.core.udbc.server.exception.CursorNotFoundException;
import udms.core.udbc.session.exception.SessionExpiredException;
import udms.core.udbc.session.exception.SessionNotFoundException;
import udms.core.utils.ByteStreamConverter;

public class CursorManagerImpl implements CursorManager {

	static Logger logger = Logger.getLogger(CursorManagerImpl.class);
	Map<UUID, Cursor> tables = new HashMap<UUID,Cursor>(); // cursors of the current session, by cursor id
	Repository repository;
	/**
	 * Null until setTransactionId is called; only the stream-based addCursor reads it.
	 */
	String transactionId;
	UUID sessionId;
	private AccessControlManager accessControlManager;

	
	/**
	 * The access control manager is taken from the server container here; the no-argument
	 * constructor leaves it null, which addCursor(Cursor) needs.
	 */
	public CursorManagerImpl(Repository repository, UUID sessionId) {
		super();
		this.repository = repository;
		this.sessionId=sessionId;
		this.accessControlManager = ServerBeansContainer.getAccessControlManager();
	}

	public CursorManagerImpl() {
		super();
	}
	
	public void setTransactionId(String transactionId){
		this.transactionId=transactionId;
		logger.debug("-----------tid changed to "+transactionId);
	}

	public UUID addCursor(InputStream is, CTS cts,List<String> featureNames) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		UUID cursorID = UUID.randomUUID();
		
		byte[] data=null;
		try {
			// The stream is read until its end; if reading throws, the error is logged and
			// rethrown and no cursor is created.
			data = ByteStreamConverter.toBytes(is);
		} catch (IOException e) {
			logger.error("Input stream is null!");
			throw e;
		}
		// The cursor gets the transaction id current at this moment, so setTransactionId must come
		// first and later changes do not reach it.
		Cursor cursor = new CursorImpl(transactionId,cursorID,data, repository,cts,sessionId);
		tables.put(cursorID, cursor);
		
		return cursorID;
	}

	/**
	 * Each cursor is closed before the map is emptied and dropped.
	 */
	public void close(){
		
		for (Cursor cursor : tables.values()) {
			cursor.close();
		}
		tables.clear();
		repository=null;
		tables=null;
	}
	
	/**
	 * An unknown id throws before anything is closed; a known one is closed, then removed.
	 */
	public void deleteCursor(UUID cursorID) throws CursorNotFoundException {
		if(!tables.containsKey(cursorID)) throw new CursorNotFoundException(cursorID);
		
		Cursor cursor=tables.get(cursorID);
		cursor.close();
		
		tables.remove(cursorID);
	}

	/**
	 * Returns null for an unknown or already deleted id rather than throwing.
	 */
	public Cursor getCursor(UUID cursorID) {
		return tables.get(cursorID);
	}

	public UUID addCursor(Cursor cursor) throws IOException, SessionExpiredException, SessionNotFoundException, NoPermissionException {
		UUID cursorId=UUID.randomUUID();
		cursor.setCursorId(cursorId);
		cursor.setRepository(this.repository);
		cursor.setSearchEngine(ServerBeansContainer.getSearchEngine());
		cursor.setSessionId(this.sessionId);
		// The check runs after the cursor has been given its id and dependencies, so if it throws
		// NoPermissionException the cursor is left changed but not registered.
		accessControlManager.hasCTSPrivilege(sessionId, cursor.getCTS().getCTSName().toString(), OperationTypes.CtsOp.SELECT);
		tables.put(cursorId, cursor);
		return cursorId;
	}



}
